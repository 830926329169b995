/*
 * Whether handing an APK to the installer began, or why not.
 */
package com.quanebex.visink.core.update

sealed class AppUpdateInstallStart {
    data object Started : AppUpdateInstallStart()

    data class Failed(val reason: AppUpdateFailure) : AppUpdateInstallStart()
}
