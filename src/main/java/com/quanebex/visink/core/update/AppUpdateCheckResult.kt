/*
 * Result of an update check: a download plan, already current with its version name, or a failure
 * reason.
 */
package com.quanebex.visink.core.update

sealed class AppUpdateCheckResult {
    data class UpdateAvailable(val plan: AppUpdateDownloadPlan) : AppUpdateCheckResult()
    data class UpToDate(val currentVersionName: String) : AppUpdateCheckResult()
    data class Failed(val reason: AppUpdateFailure) : AppUpdateCheckResult()
}
