package com.quanebex.visink.ui.search

import com.quanebex.visink.core.search.SearchFlowUiState
import com.quanebex.visink.core.search.SearchPresentationState

/** Process-wide slot for the last Search presentation, restored when Search opens without a query. */
object SearchPresentationStore {
    private val lock = Any()
    private var presentation: SearchPresentationState? = null
    // Cleared at session boundaries, so a Search screen torn down afterwards cannot republish.
    private var active = false

    fun markReady() {
        synchronized(lock) { active = true }
    }

    fun peek(): SearchPresentationState? = synchronized(lock) { presentation }

    fun publish(state: SearchFlowUiState) {
        synchronized(lock) { presentation = state.toPresentation() }
    }

    fun publishIfActive(state: SearchFlowUiState) {
        synchronized(lock) { if (active) presentation = state.toPresentation() }
    }

    fun clear() {
        synchronized(lock) {
            presentation = null
            active = false
        }
    }
}
