/*
 * Stores an optional runtime-dependency factory: install runs the content-policy debug check
 * before storing it, and clear drops it.
 */
package com.quanebex.visink.ui.person

import com.quanebex.visink.core.quality.ProductionContentPolicy

internal object PersonDetailAcceptanceOverrides {

    /**
     * Volatile so that a factory written on one thread is visible to readers on other threads.
     */
    @Volatile
    private var factory: (() -> PersonDetailRuntimeDependencies)? = null

    fun install(factory: () -> PersonDetailRuntimeDependencies) {
        ProductionContentPolicy.requireDebug(debuggable = false)
        this.factory = factory
    }

    fun clear() {
        factory = null
    }

    fun resolveOrNull(): PersonDetailRuntimeDependencies? = null
}
