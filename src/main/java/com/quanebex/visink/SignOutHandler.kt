package com.quanebex.visink

/**
 * Function object that forwards its clearSession flag to MainActivity.signOut.
 */
internal class SignOutHandler(
    private val activity: MainActivity,
) : (Boolean) -> Unit {
    override fun invoke(clearSession: Boolean) {
        activity.signOut(clearSession)
    }
}
