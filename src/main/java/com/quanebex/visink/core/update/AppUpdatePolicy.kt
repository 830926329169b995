/*
 * Pure rules that turn published release data into an update decision. selectLatestProduction
 * keeps non-draft, non-prerelease releases whose names are plain x.y.z and picks the highest by
 * AppVersion ordering. decide compares that release with the installed version, maps the device's
 * native ABIs to a published APK variant, finds the asset named for it, and takes its hash from a
 * map built by parseSha256Sums. The object holds no state; checksums are matched only by exact
 * artifact file name.
 */
package com.quanebex.visink.core.update

import kotlin.collections.setOf
import kotlin.text.Regex

object AppUpdatePolicy {
    const val ARTIFACT_PREFIX = "VisInk-"
    const val CHECKSUMS_NAME = "SHA256SUMS.txt"
    const val ABI_UNIVERSAL = "universal"

    private const val ABI_ARM64_V8A = "arm64-v8a"
    private const val ABI_ARMEABI_V7A = "armeabi-v7a"
    private val KNOWN_NATIVE_ABIS = setOf(ABI_ARMEABI_V7A, ABI_ARM64_V8A, "x86", "x86_64")

    /**
     * PRODUCTION_VERSION allows an optional leading v and exactly three numeric parts with no
     * suffix; ANY_VERSION also accepts a trailing -beta.N.
     */
    private val PRODUCTION_VERSION = Regex("""^v?(\d+)\.(\d+)\.(\d+)$""")
    private val ANY_VERSION = Regex("""^v?(\d+)\.(\d+)\.(\d+)(?:-beta\.(\d+))?$""")
    /**
     * A line matches when it holds 64 hex digits, then whitespace, then an optional '*' and the
     * file name.
     */
    private val SHA_LINE = Regex("""^([0-9a-fA-F]{64})\s+\*?(.+)$""")

    fun parseVersion(raw: String): AppVersion? {
        val match = ANY_VERSION.matchEntire(raw.trim()) ?: return null
        // Group 4 is empty when there is no beta suffix, so beta becomes null; "v1.2.3-beta.4"
        // gives 1.2.3 with beta 4, while "1.2" gives null.
        return AppVersion(
            major = match.groupValues[1].toInt(),
            minor = match.groupValues[2].toInt(),
            patch = match.groupValues[3].toInt(),
            beta = match.groupValues[4].ifEmpty { null }?.toInt(),
        )
    }

    fun productionVersionName(raw: String): String? {
        // For example, " v2.0.1 " gives "2.0.1", and any beta name gives null.
        val match = PRODUCTION_VERSION.matchEntire(raw.trim()) ?: return null
        return "${match.groupValues[1]}.${match.groupValues[2]}.${match.groupValues[3]}"
    }

    fun artifactName(versionName: String, abi: String): String {
        // For example, "2.0.1" with "arm64-v8a" gives "VisInk-2.0.1-arm64-v8a.apk".
        return "$ARTIFACT_PREFIX$versionName-$abi.apk"
    }

    fun resolvePublishedAbi(nativeLibraryAbis: Set<String>): String? {
        // Unknown ABIs are dropped first. A split APK is chosen only when exactly one ARM ABI
        // remains: {arm64-v8a, armeabi-v7a} or {x86} give universal, and {} gives null.
        val supported = nativeLibraryAbis.intersect(KNOWN_NATIVE_ABIS)
        return when {
            supported.isEmpty() -> null
            supported == setOf(ABI_ARMEABI_V7A) -> ABI_ARMEABI_V7A
            supported == setOf(ABI_ARM64_V8A) -> ABI_ARM64_V8A
            else -> ABI_UNIVERSAL
        }
    }

    /**
     * Each key is a file name and each value is a lowercased hash. Blank, '#' and non-matching
     * lines are skipped, and a repeated name keeps its last hash.
     */
    fun parseSha256Sums(text: String): Map<String, String> = buildMap {
        text.lineSequence().forEach { rawLine ->
            val line = rawLine.trim()
            if (line.isEmpty() || line.startsWith("#")) return@forEach
            val match = SHA_LINE.matchEntire(line) ?: return@forEach
            put(match.groupValues[2].trim(), match.groupValues[1].lowercase())
        }
    }

    fun selectLatestProduction(releases: List<AppUpdateRelease>): AppUpdateRelease? {
        return releases
            .filter { !it.draft && !it.prerelease }
            .mapNotNull { release ->
                val normalized = productionVersionName(release.versionName) ?: return@mapNotNull null
                // The !! cannot fail, because a normalized x.y.z name always matches ANY_VERSION.
                val version = parseVersion(normalized)!!
                // The stored name loses any leading v, so artifactName later builds names like the
                // published ones.
                release.copy(versionName = normalized) to version
            }
            .maxByOrNull { it.second }
            ?.first
    }

    fun decide(
        current: AppUpdateCurrentPackage,
        latest: AppUpdateRelease?,
        checksums: Map<String, String>,
    ): AppUpdateCheckResult {
        // The installed build may be a beta; only an unparseable name is treated as unsupported.
        val currentVersion = parseVersion(current.versionName)
            ?: return AppUpdateCheckResult.Failed(AppUpdateFailure.UnsupportedPackage)
        val latestVersion = latest?.let { parseVersion(it.versionName) }
        // For example, installed 1.2.3-beta.1 with a latest of 1.2.3 counts as newer, so an update
        // is offered.
        if (latest == null || latestVersion == null || latestVersion <= currentVersion) {
            return AppUpdateCheckResult.UpToDate(current.versionName)
        }

        // A device with no known ABI is reported as a missing asset, not as unsupported.
        val abi = resolvePublishedAbi(current.nativeLibraryAbis)
            ?: return AppUpdateCheckResult.Failed(AppUpdateFailure.MissingAsset)
        val name = artifactName(latest.versionName, abi)
        val asset = latest.assets.firstOrNull { it.name == name }
            ?: return AppUpdateCheckResult.Failed(AppUpdateFailure.MissingAsset)
        val sha256 = checksums[name]
            ?: return AppUpdateCheckResult.Failed(AppUpdateFailure.MissingChecksum)
        return AppUpdateCheckResult.UpdateAvailable(
            AppUpdateDownloadPlan(
                versionName = latest.versionName,
                abi = abi,
                apkName = name,
                apkUrl = asset.url,
                apkSize = asset.size,
                sha256 = sha256,
            )
        )
    }
}
