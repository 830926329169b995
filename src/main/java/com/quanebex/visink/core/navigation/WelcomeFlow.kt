/*
 * Stateless decisions for the welcome screen. It maps the session state to an action label and a
 * destination, and decides whether to skip straight to home. It also parses loosely typed override
 * strings for session, focus and clock. The session and focus parsers share one normalization step
 * (trim, root-locale lowercase, blank becomes null), and all three parsers return null for
 * anything they don't recognize.
 */
package com.quanebex.visink.core.navigation

import java.util.Locale

object WelcomeFlow {
    fun presentation(session: RootSessionState): WelcomePresentation {
        return when (session) {
            RootSessionState.SignedOut -> WelcomePresentation(
                actionCopy = WelcomeActionCopy.Login,
                destination = RootDestination.Login,
            )
            RootSessionState.SignedIn -> WelcomePresentation(
                actionCopy = WelcomeActionCopy.Enter,
                destination = RootDestination.Home,
            )
        }
    }

    fun shouldAutoOpenHome(
        session: RootSessionState,
        hasDebugSessionOverride: Boolean,
    ): Boolean {
        // Auto-open needs both a signed-in session and no debug override, so any override
        // suppresses it even when signed in.
        return session == RootSessionState.SignedIn && !hasDebugSessionOverride
    }

    fun parseSessionOverride(value: String?): RootSessionState? {
        return when (value.normalized()) {
            "signed_in", "signedin", "authenticated", "home" -> RootSessionState.SignedIn
            "signed_out", "signedout", "guest", "login" -> RootSessionState.SignedOut
            else -> null
        }
    }

    fun parseFocusOverride(value: String?): WelcomeInitialFocusState? {
        return when (value.normalized()) {
            "primary", "cta", "focused-primary" -> WelcomeInitialFocusState.PrimaryAction
            "idle", "none", "unfocused" -> WelcomeInitialFocusState.Idle
            else -> null
        }
    }

    /**
     * True only while the primary action does not hold focus.
     */
    fun shouldFocusPrimary(hasPrimaryFocus: Boolean): Boolean = !hasPrimaryFocus

    fun normalizeClockOverride(value: String?): String? {
        val match = CLOCK_OVERRIDE.matchEntire(value?.trim().orEmpty()) ?: return null
        val hour = match.groupValues[1].toIntOrNull() ?: return null
        val minute = match.groupValues[2].toIntOrNull() ?: return null
        // For example, " 7:05" is trimmed and becomes "07:05"; "24:00" and "9:60" match the
        // pattern but fail this range check and give null; "9:5" fails the pattern.
        if (hour !in 0..23 || minute !in 0..59) return null
        return String.format(Locale.ROOT, "%02d:%02d", hour, minute)
    }

    private val CLOCK_OVERRIDE = Regex("^(\\d{1,2}):(\\d{2})$")

    private fun String?.normalized(): String? = this
        ?.trim()
        ?.lowercase(Locale.ROOT)
        ?.takeIf { it.isNotEmpty() }
}
