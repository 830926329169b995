/*
 * Turns a JSON array of release objects into update releases, skipping any entry that is not an
 * object or whose tag yields no version.
 */
package com.quanebex.visink.data

import com.google.gson.JsonParser
import com.quanebex.visink.core.update.AppUpdateAsset
import com.quanebex.visink.core.update.AppUpdatePolicy
import com.quanebex.visink.core.update.AppUpdateRelease

internal object GitHubReleaseCatalog {
    fun parseReleases(json: String): List<AppUpdateRelease> {
        val array = JsonParser.parseString(json)
        // Any non-array top-level JSON, such as an error object, gives an empty list.
        if (!array.isJsonArray) return emptyList()

        return array.asJsonArray.mapNotNull { element ->
            if (!element.isJsonObject) return@mapNotNull null
            val obj = element.asJsonObject
            val tag = obj.get("tag_name")?.asString.orEmpty()
            // The production version name is preferred; otherwise the parsed version's string form
            // is used, and a tag with neither drops the release.
            val version = AppUpdatePolicy.productionVersionName(tag)
                ?: AppUpdatePolicy.parseVersion(tag)?.toString()
                ?: return@mapNotNull null

            val assets = obj.getAsJsonArray("assets")?.mapNotNull { assetEl ->
                if (!assetEl.isJsonObject) return@mapNotNull null
                val a = assetEl.asJsonObject
                // A missing size becomes 0, and an asset lacking a name or download URL is
                // dropped; a missing assets array gives no assets.
                AppUpdateAsset(
                    name = a.get("name")?.asString.orEmpty(),
                    url = a.get("browser_download_url")?.asString.orEmpty(),
                    size = a.get("size")?.asLong ?: 0L,
                ).takeIf { it.name.isNotBlank() && it.url.isNotBlank() }
            }.orEmpty()

            AppUpdateRelease(
                versionName = version,
                draft = obj.get("draft")?.asBoolean ?: false,
                prerelease = obj.get("prerelease")?.asBoolean ?: false,
                assets = assets,
            )
        }
    }
}
