/*
 * Pairs the session state with a destination stack that starts on Welcome.
 */
package com.quanebex.visink.core.navigation

data class RootState(
    val session: RootSessionState,
    val stack: List<RootDestination> = listOf(RootDestination.Welcome),
    val prefill: LoginPrefill? = null,
) {
    /**
     * Throws NoSuchElementException if the stack is empty.
     */
    val current: RootDestination get() = stack.last()
}
