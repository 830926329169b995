package com.quanebex.visink.data

/**
 * Every field defaults to null, so any subset of values builds an instance.
 */
data class PublicSystemInfo(
    val ServerName: String? = null
)
