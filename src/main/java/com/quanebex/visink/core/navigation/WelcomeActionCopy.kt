/*
 * Labels for the welcome screen's main action; WelcomeFlow chooses Login when signed out and Enter
 * when signed in.
 */
package com.quanebex.visink.core.navigation

enum class WelcomeActionCopy {
    Login,
    Enter,
}
