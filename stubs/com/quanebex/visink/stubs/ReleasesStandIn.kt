// Stands in for the GitHub releases listing the app's update check reads, and for its APK and SHA256SUMS.txt downloads.
package com.quanebex.visink.stubs

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Lists release v[VERSION] (one APK per published ABI plus SHA256SUMS.txt) and a prerelease, GitHub-shaped, at
 * [releasesUrl] (any path ending in /releases). Every APK asset is stubs/visink-update.apk (package
 * com.quanebex.visink, versionCode 2, versionName 1.1.0). With [wrongChecksum] the sums file lists a hash that
 * does not match the APK.
 */
class ReleasesStandIn(@Volatile var wrongChecksum: Boolean = false) : StandInServer() {
    private val apk = StandInFiles.bytes("visink-update.apk")
    private val apkModified = DateTimeFormatter.RFC_1123_DATE_TIME
        .format(Instant.ofEpochMilli(StandInFiles.file("visink-update.apk").lastModified()).atZone(ZoneOffset.UTC))

    /** The APK's real SHA-256 (lower-case hex). */
    val apkSha256 = digest("SHA-256", apk)
    val releasesUrl get() = "$baseUrl/repos/quanebex/visink/releases"

    private fun apkNames(tag: String) = when (tag) {
        "v$VERSION" -> ABIS.map { "VisInk-$VERSION-$it.apk" }
        "v$BETA" -> listOf("VisInk-$BETA-universal.apk")
        else -> emptyList()
    }

    private fun sums(tag: String): String {
        val hash = if (wrongChecksum) digest("SHA-256", apk + 0.toByte()) else apkSha256
        return apkNames(tag).joinToString("") { "$hash  $it\n" }
    }

    private fun release(tag: String, prerelease: Boolean, published: String) = obj(
        "tag_name" to tag, "name" to tag, "draft" to false, "prerelease" to prerelease, "published_at" to published,
        "assets" to array(apkNames(tag).map { name ->
            obj("name" to name, "size" to apk.size, "content_type" to "application/vnd.android.package-archive",
                "browser_download_url" to "$baseUrl/download/$tag/$name")
        } + obj("name" to SUMS, "size" to sums(tag).toByteArray().size, "content_type" to "text/plain",
            "browser_download_url" to "$baseUrl/download/$tag/$SUMS")),
    )

    init {
        route("GET", ".*/releases") { call ->
            call.json(array(listOf(
                release("v$BETA", prerelease = true, published = "2024-06-10T09:00:00Z"),
                release("v$VERSION", prerelease = false, published = "2024-06-01T09:00:00Z"),
            )))
        }
        route("GET", "/download/([^/]+)/([^/]+)") { call ->
            val (tag, name) = call.groups
            when (name) {
                SUMS -> sums(tag).takeIf { apkNames(tag).isNotEmpty() }?.let { call.text(it) }
                in apkNames(tag) -> call.ranged(apk, "application/vnd.android.package-archive", apkSha256.take(16), apkModified)
                else -> null
            } ?: throw HttpError(404, "Not Found")
        }
    }

    companion object {
        const val VERSION = "1.1.0"
        const val BETA = "1.2.0-beta.1"
        const val SUMS = "SHA256SUMS.txt"
        val ABIS = listOf("arm64-v8a", "armeabi-v7a", "universal")
    }
}
