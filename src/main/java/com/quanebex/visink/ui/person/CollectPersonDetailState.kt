/*
 * Renders every state the view model emits, and for a state carrying a route request, consumes it
 * in the view model before handing it to the activity.
 */
package com.quanebex.visink.ui.person

internal suspend fun collectPersonDetailState(activity: PersonDetailActivity) {
    activity.viewModel.state.collect { state ->
        activity.render(state)
        state.routeRequest?.let { route ->
            activity.viewModel.consumeRoute()
            activity.handleRoute(route)
        }
    }
}
