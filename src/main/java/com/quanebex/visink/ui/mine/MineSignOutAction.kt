/*
 * Exposes the activity's signOut as a function value taking one Boolean.
 */
package com.quanebex.visink.ui.mine

internal val MineActivity.mineSignOutAction: (Boolean) -> Unit
    get() = this::signOut
