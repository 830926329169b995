/*
 * Immutable value wrapping one Boolean, clearRecents, and compared by value.
 */
package com.quanebex.visink.core.account

data class AccountSignOutEffect(
    val clearRecents: Boolean,
)
