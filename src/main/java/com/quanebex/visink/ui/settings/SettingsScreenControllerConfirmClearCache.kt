/*
 * Suspends while the controller's disk cache clears, and returns its result unchanged.
 */
package com.quanebex.visink.ui.settings

import com.quanebex.visink.core.settings.AppDiskCacheClearResult

internal suspend fun SettingsScreenController.clearDiskCacheResult(): AppDiskCacheClearResult {
    return diskCache.clear()
}
