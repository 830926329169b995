/*
 * Immutable value for one line, whose equality compares all nine fields.
 */
package com.quanebex.visink.core.account

data class AccountServerLine(
    val id: String,
    val recentId: String,
    val typeLabel: String,
    val displayName: String,
    val url: String,
    val lastOK: Boolean,
    val lastPingMs: Int?,
    val isActive: Boolean,
    val isCurrentSessionLine: Boolean,
)
