package com.quanebex.visink.ui.search

import com.quanebex.visink.core.search.SearchServerAccessRequest

internal class SearchActivityBindViewsCancelServerAccess(
    private val activity: SearchActivity,
    private val request: SearchServerAccessRequest,
) {
    suspend operator fun invoke() {
        // Cancellation goes through the activity's flow state, not the activity itself.
        activity.flowState.cancelServerAccess(request)
    }
}
