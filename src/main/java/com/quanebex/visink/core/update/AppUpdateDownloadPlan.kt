/*
 * Describes an update to fetch: version, ABI, APK name, URL, size and SHA-256 digest.
 */
package com.quanebex.visink.core.update

data class AppUpdateDownloadPlan(
    val versionName: String,
    val abi: String,
    val apkName: String,
    val apkUrl: String,
    val apkSize: Long,
    val sha256: String,
)
