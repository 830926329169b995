/*
 * Immutable pair of ids with the same fields as LineSwitched and OpenLoginPrefilled.
 */
package com.quanebex.visink.core.account

data class AccountSwitchingTarget(
    val recentId: String,
    val addressId: String,
)
