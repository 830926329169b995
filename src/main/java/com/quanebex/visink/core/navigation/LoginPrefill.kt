/*
 * Carries the recent and backup ids used to prefill login.
 */
package com.quanebex.visink.core.navigation

data class LoginPrefill(
    val recentId: String,
    val backupId: String
)
