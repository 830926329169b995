/*
 * Outcome of downloading an update: a ready APK path with version code, or a failure reason.
 */
package com.quanebex.visink.core.update

sealed class AppUpdateDownloadResult {
    data class Ready(val apkPath: String, val versionCode: Int) : AppUpdateDownloadResult()

    data class Failed(val reason: AppUpdateFailure) : AppUpdateDownloadResult()
}
