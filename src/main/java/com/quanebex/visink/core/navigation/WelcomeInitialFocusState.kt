/*
 * Initial focus target on the welcome screen; parseFocusOverride maps override strings onto these
 * values.
 */
package com.quanebex.visink.core.navigation

enum class WelcomeInitialFocusState {
    Idle,
    PrimaryAction,
}
