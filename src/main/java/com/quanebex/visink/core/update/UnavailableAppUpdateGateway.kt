/*
 * An AppUpdateGateway that can never update: it reports no installed native library ABIs, and
 * every check, download and install start returns a Failed result carrying
 * AppUpdateFailure.Unavailable.
 */
package com.quanebex.visink.core.update

object UnavailableAppUpdateGateway : AppUpdateGateway {
    override fun installedNativeLibraryAbis(): Set<String> = emptySet()

    override suspend fun check(current: AppUpdateCurrentPackage): AppUpdateCheckResult {
        return AppUpdateCheckResult.Failed(AppUpdateFailure.Unavailable)
    }

    /**
     * onProgress is never called, so callers get the failure with no progress updates before it.
     */
    override suspend fun download(
        current: AppUpdateCurrentPackage,
        plan: AppUpdateDownloadPlan,
        onProgress: (downloadedBytes: Long, totalBytes: Long) -> Unit,
    ): AppUpdateDownloadResult {
        return AppUpdateDownloadResult.Failed(AppUpdateFailure.Unavailable)
    }

    override fun startInstall(apkPath: String): AppUpdateInstallStart {
        return AppUpdateInstallStart.Failed(AppUpdateFailure.Unavailable)
    }
}
