/*
 * One published release, with flags that selectLatestProduction filters on.
 */
package com.quanebex.visink.core.update

data class AppUpdateRelease(
    val versionName: String,
    val draft: Boolean,
    val prerelease: Boolean,
    val assets: List<AppUpdateAsset>,
)
