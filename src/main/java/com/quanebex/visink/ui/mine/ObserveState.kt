/*
 * Renders every coordinator state, and tells the coordinator a pending route is consumed before
 * that route is handled.
 */
package com.quanebex.visink.ui.mine

internal suspend fun MineActivity.observeState() {
    coordinator.state.collect { state ->
        render(state)
        state.routeRequest?.let {
            coordinator.consumeRoute()
            handleRoute(it)
        }
    }
}
