/*
 * Boundary the update flow calls for platform work: the device's native ABIs, a release check,
 * downloading a plan (such as one a check returned) with progress reports, and starting
 * installation of a downloaded APK.
 */
package com.quanebex.visink.core.update

interface AppUpdateGateway {
    fun installedNativeLibraryAbis(): Set<String>

    suspend fun check(current: AppUpdateCurrentPackage): AppUpdateCheckResult

    suspend fun download(
        current: AppUpdateCurrentPackage,
        plan: AppUpdateDownloadPlan,
        onProgress: (Long, Long) -> Unit,
    ): AppUpdateDownloadResult

    fun startInstall(apkPath: String): AppUpdateInstallStart
}
