/*
 * Immutable value grouping a list of AccountServerLine entries with identifying fields.
 */
package com.quanebex.visink.core.account

data class AccountServerGroup(
    val id: String,
    val name: String,
    val username: String,
    val isCurrent: Boolean,
    val lines: List<AccountServerLine>,
)
