/*
 * Adapts PersonDetailActivity.signOut into a (Boolean) -> Unit function by delegation.
 */
package com.quanebex.visink.ui.person

internal class AccountOverlaySignOut(
    private val receiver: PersonDetailActivity,
) : (Boolean) -> Unit by receiver::signOut
