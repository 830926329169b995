/*
 * Holds one stored address of a recent server, with its last status.
 */
package com.quanebex.visink.core.provider

data class RecentServerAddress(
    val id: String,
    val url: String,
    val label: String = "",
    val lastOK: Boolean = false,
    val lastPingMs: Int? = null,
)
