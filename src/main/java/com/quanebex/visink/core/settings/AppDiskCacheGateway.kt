/*
 * Reports how many bytes the disk cache uses and clears it; the Unavailable instance reports zero
 * bytes, and every clear on it returns Failed.
 */
package com.quanebex.visink.core.settings

interface AppDiskCacheGateway {
    fun usageBytes(): Long
    fun clear(): AppDiskCacheClearResult

    companion object {
        val Unavailable: AppDiskCacheGateway = object : AppDiskCacheGateway {
            override fun usageBytes(): Long = 0
            override fun clear(): AppDiskCacheClearResult {
                return AppDiskCacheClearResult.Failed("unavailable")
            }
        }
    }
}
