/*
 * Yields the view itself if it is a TextView, then recurses through controller.depthFirstTextViews
 * for each child in index order, so a parent TextView comes before its descendants' results.
 */
package com.quanebex.visink.ui.settings

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

private suspend fun SequenceScope<TextView>.yieldDepthFirstTextViews(
    view: View,
    controller: SettingsScreenController,
) {
    if (view is TextView) {
        yield(view)
    }
    if (view is ViewGroup) {
        for (index in 0 until view.childCount) {
            yieldAll(controller.depthFirstTextViews(view.getChildAt(index)))
        }
    }
}
