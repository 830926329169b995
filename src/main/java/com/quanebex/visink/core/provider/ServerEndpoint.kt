/*
 * Holds one server address with a label, its last status and its ping time.
 */
package com.quanebex.visink.core.provider

data class ServerEndpoint(
    val id: String,
    val url: String,
    val label: String = "",
    val lastOk: Boolean = false,
    val lastPingMs: Int? = null,
)
