/*
 * Outcome of clearing the disk cache: bytes freed, or a failure reason.
 */
package com.quanebex.visink.core.settings

sealed class AppDiskCacheClearResult {
    data class Cleared(val freedBytes: Long) : AppDiskCacheClearResult()
    data class Failed(val reason: String) : AppDiskCacheClearResult()
}
