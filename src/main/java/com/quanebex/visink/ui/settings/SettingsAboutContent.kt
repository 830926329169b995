/*
 * Builds the About section's text: a version label, and a plain-text notices summary read from a
 * bundled JSON asset. loadBundledNotices reads the inventory asset and passes its text to
 * composeInventory. composeInventory writes a name/license/blank-line block for each named runtime
 * group, then a Fonts list. licenseLabel and fontLabel turn asset file names into readable labels,
 * and composeNotices uses fontLabel as the heading for each full license text.
 */
package com.quanebex.visink.ui.settings

import android.content.Context
import com.google.gson.JsonParser
import com.quanebex.visink.core.settings.SettingsAboutInfo
import java.util.Locale

object SettingsAboutContent {
    const val LICENSES_DIRECTORY = "licenses"
    const val INVENTORY_ASSET = "$LICENSES_DIRECTORY/third_party_inventory.json"

    fun getCurrentInfo(): SettingsAboutInfo = SettingsAboutInfo.make(
        "1.0.3",
        "6",
    )

    fun displayText(info: SettingsAboutInfo): String = "v${info.version}"

    /**
     * A missing asset makes open throw; use closes the reader once the text is read.
     */
    fun loadBundledNotices(context: Context): String =
        composeInventory(context.assets.open(INVENTORY_ASSET).bufferedReader().use { it.readText() })

    internal fun composeInventory(json: String): String {
        val inventory = JsonParser.parseString(json).asJsonObject
        val lines = mutableListOf<String>()
        inventory.getAsJsonArray("runtimeGroups")?.forEach { item ->
            val group = item.asJsonObject
            val name = group.get("name")?.asString.orEmpty()
            // Groups with a missing or blank name are skipped entirely, license included.
            if (name.isBlank()) {
                return@forEach
            }
            // An explicit license string wins; otherwise the label comes from licenseAsset, e.g.
            // "licenses/MIT.txt" becomes "MIT License".
            val license = group.get("license")?.asString.orEmpty().ifBlank {
                licenseLabel(group.get("licenseAsset")?.asString.orEmpty())
            }
            lines += name
            lines += license
            lines += ""
        }
        inventory.getAsJsonArray("fontLicenses")?.takeIf { it.size() > 0 }?.let { fonts ->
            lines += "Fonts"
            fonts.forEach { element ->
                val asset = element.asString.substringAfterLast('/')
                lines += "${fontLabel(asset)} — ${licenseLabel(asset)}"
            }
        }
        // trim drops the blank separator left after the last group, and one newline is appended,
        // so an inventory with no entries yields just "\n".
        return "${lines.joinToString("\n").trim()}\n"
    }

    /**
     * Each section is the label, a blank line, then the asset text with NUL characters removed and
     * trimmed; sections are separated by a blank line.
     */
    internal fun composeNotices(assetNames: List<String>, readAsset: (String) -> String): String =
        assetNames.joinToString("\n\n") { asset ->
            "${fontLabel(asset)}\n\n${readAsset(asset).replace("\u0000", "").trim()}"
        }

    /**
     * Checks are substring matches on the lowercased file name, tried in order, so the first match
     * wins; unmatched names fall back to the name without extension, e.g. "licenses/BSD.txt"
     * becomes "bsd".
     */
    internal fun licenseLabel(assetPath: String): String {
        val name = assetPath.substringAfterLast('/').lowercase(Locale.ROOT)
        return when {
            "apache" in name -> "Apache License 2.0"
            "lgpl" in name -> "GNU Lesser General Public License 2.1"
            "mit" in name -> "MIT License"
            "ofl" in name -> "SIL Open Font License"
            "harmonyos" in name -> "HarmonyOS Sans Fonts License"
            else -> name.substringBeforeLast('.')
        }
    }

    /**
     * Example: "roboto_mono_license.txt" becomes "roboto_mono", then "roboto mono", then "Roboto
     * Mono"; only the first letter of each word changes, so existing capitals are kept.
     */
    internal fun fontLabel(fileName: String): String =
        fileName.substringBeforeLast('.')
            .replace(Regex("(?i)_license$"), "")
            .replace(Regex("(?i)_ofl$"), "")
            .replace('_', ' ')
            .replace('-', ' ')
            .split(Regex("\\s+"))
            .filter { it.isNotBlank() }
            .joinToString(" ") { part ->
                part.replaceFirstChar { char ->
                    if (char.isLowerCase()) char.titlecase(Locale.ROOT) else char.toString()
                }
            }
}
