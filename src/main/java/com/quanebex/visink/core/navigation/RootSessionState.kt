/*
 * Records whether a user is signed in; RootState holds it.
 */
package com.quanebex.visink.core.navigation

enum class RootSessionState {
    SignedOut,
    SignedIn
}
