package com.quanebex.visink.ui.account

/**
 * Account-menu presentation model for one line of a server.
 */
data class AccountMenuLine(
    val key: String,
    val serverKey: String,
    val serverName: String,
    val url: String,
    val displayUrl: String,
    val lineLabel: String,
    val statusLabel: String,
    val isWarning: Boolean,
    val isSelected: Boolean,
    val isCurrentSessionLine: Boolean,
    val lastUser: String,
    val lastPassword: String,
    val lastConnectedAt: Long
)
