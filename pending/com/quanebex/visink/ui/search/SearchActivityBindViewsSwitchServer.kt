package com.quanebex.visink.ui.search

import com.quanebex.visink.core.search.SearchDetailTarget
import com.quanebex.visink.core.search.SearchResultItem
import com.quanebex.visink.core.search.SearchServerAccessRequest

internal class SearchActivityBindViewsSwitchServer(
    private val activity: SearchActivity,
    private val request: SearchServerAccessRequest,
    private val target: SearchDetailTarget,
    private val item: SearchResultItem,
) {
    /**
     * Holds the request, target and item so the activity can switch servers later without extra
     * arguments.
     */
    suspend operator fun invoke() {
        activity.activateSwitchedServer(request, target, item)
    }
}
