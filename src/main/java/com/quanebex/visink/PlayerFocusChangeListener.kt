/*
 * Binds one panel row's views and disclosure state to a focus listener, handing every focus gain
 * or loss to the activity with all it needs to restyle that row.
 */
package com.quanebex.visink

import android.view.View
import android.widget.ImageView
import android.widget.TextView

internal class PlayerFocusChangeListener(
    private val arrowIcon: ImageView,
    private val expanded: Boolean,
    private val activity: PlayerActivity,
    private val disclosure: PlayerActivity.PanelRowDisclosure,
    private val rowIcon: ImageView,
    private val titleView: TextView,
    private val subtitleView: TextView,
    private val valueView: TextView,
) : View.OnFocusChangeListener {
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        activity.handlePanelRowFocus(
            arrowIcon = arrowIcon,
            expanded = expanded,
            disclosure = disclosure,
            rowIcon = rowIcon,
            titleView = titleView,
            subtitleView = subtitleView,
            valueView = valueView,
            row = view,
            hasFocus = hasFocus,
        )
    }
}
