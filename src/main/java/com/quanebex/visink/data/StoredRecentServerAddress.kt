/*
 * Describes one stored server address; every field is nullable and defaults to null.
 */
package com.quanebex.visink.data

internal data class StoredRecentServerAddress(
    val id: String? = null,
    val url: String? = null,
    val label: String? = null,
    val lastOK: Boolean? = null,
    val lastPingMs: Int? = null,
)
