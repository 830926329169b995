package com.quanebex.visink.ui.account

import com.quanebex.visink.core.account.AccountRouteRequest

// Runs from the sign-out button: closes the menu and reports only once sign-out succeeded.
internal suspend fun AccountMenuOverlayView.confirmSignOut(clear: Boolean) {
    val route = dataSource.confirmSignOut()
    // Any other route keeps the menu open and never calls onConfirmSignOut.
    if (route == AccountRouteRequest.SignedOut) {
        dismiss()
        onConfirmSignOut?.invoke(clear)
    }
}
