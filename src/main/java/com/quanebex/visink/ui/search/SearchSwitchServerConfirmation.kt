package com.quanebex.visink.ui.search

import android.app.Activity
import android.view.View
import com.quanebex.visink.R
import com.quanebex.visink.core.search.SearchDetailTarget
import com.quanebex.visink.core.search.SearchResultItem
import com.quanebex.visink.core.search.SearchServerAccessRequest
import com.quanebex.visink.ui.common.ConfirmActionOverlay

/** Asks before opening a result that lives on another saved server; confirming switches to it. */
class SearchSwitchServerConfirmation(
    private val overlay: ConfirmActionOverlay,
    private val onConfirm: (SearchServerAccessRequest, SearchDetailTarget, SearchResultItem) -> Unit,
    private val onCancel: (SearchServerAccessRequest) -> Unit,
) {
    private var pending: Triple<SearchServerAccessRequest, SearchDetailTarget, SearchResultItem>? = null
    private var returnFocus: View? = null

    init {
        overlay.primary.setOnClickListener {
            val (request, target, item) = pending ?: return@setOnClickListener
            dismiss(cancel = false)
            onConfirm(request, target, item)
        }
        overlay.secondary.setOnClickListener { dismiss(cancel = true) }
    }

    fun show(
        activity: Activity,
        request: SearchServerAccessRequest,
        target: SearchDetailTarget,
        routingItem: SearchResultItem,
    ) {
        pending = Triple(request, target, routingItem)
        returnFocus = activity.currentFocus
        overlay.show(
            titleText = activity.getString(R.string.search_switch_server_title),
            messageText = activity.getString(R.string.search_switch_server_message, request.displayName),
            primaryText = activity.getString(R.string.search_switch_server_confirm),
            secondaryText = activity.getString(R.string.search_switch_server_cancel),
        )
    }

    /** Hides the overlay and returns true if it was showing; with [cancel] the pending request is cancelled. */
    fun dismiss(cancel: Boolean): Boolean {
        if (!overlay.isVisible) return false
        val request = pending?.first
        pending = null
        overlay.hide()
        returnFocus?.requestFocus()
        returnFocus = null
        if (cancel && request != null) onCancel(request)
        return true
    }
}
