/*
 * Wraps an existing overlay view holding a title, a message, a primary button and an optional
 * secondary button. While the overlay is hidden, descendant focus is blocked so its buttons cannot
 * take focus. show fills in the texts, shows or hides the secondary button and its gap, and wires
 * the D-pad neighbors so focus moves only between the overlay's own buttons. It then unblocks
 * focus, brings the overlay to the front and posts a focus request. hide blocks focus again and
 * sets the overlay to GONE, and bind throws when the activity layout lacks the overlay.
 */
package com.quanebex.visink.ui.common

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.quanebex.visink.R

/** Modal confirmation overlay that keeps focus on its own buttons while shown. */
class ConfirmActionOverlay(private val overlay: View) {
    /**
     * Runs before the findViewById properties below; blocking focus does not affect the lookups,
     * and it keeps the buttons unfocusable until show.
     */
    init {
        (overlay as? ViewGroup)?.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
    }

    val title: TextView = overlay.findViewById(R.id.confirm_action_title)
    val message: TextView = overlay.findViewById(R.id.confirm_action_message)
    val primary: TextView = overlay.findViewById(R.id.confirm_action_primary)
    val secondary: TextView = overlay.findViewById(R.id.confirm_action_secondary)
    private val secondaryGap: View = overlay.findViewById(R.id.confirm_action_secondary_gap)

    val isVisible: Boolean
        get() = overlay.visibility == View.VISIBLE

    fun show(
        titleText: CharSequence,
        messageText: CharSequence,
        primaryText: CharSequence,
        secondaryText: CharSequence? = null,
        focusSecondary: Boolean = false,
        destructiveSecondary: Boolean = false
    ) {
        title.text = titleText
        message.text = messageText
        primary.text = primaryText

        // An empty string counts the same as null: there is no secondary button and no gap.
        val hasSecondary = !secondaryText.isNullOrEmpty()
        secondary.visibility = if (hasSecondary) View.VISIBLE else View.GONE
        secondaryGap.visibility = if (hasSecondary) View.VISIBLE else View.GONE
        if (hasSecondary) {
            secondary.text = secondaryText
            // The text color is set on every show, so the color from an earlier destructive call
            // does not carry over.
            secondary.setTextColor(
                ContextCompat.getColorStateList(
                    overlay.context,
                    if (destructiveSecondary) {
                        R.color.login_backup_delete_text
                    } else {
                        R.color.secondary_button_text
                    }
                )
            )
        }
        trapFocus(hasSecondary)
        (overlay as? ViewGroup)?.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        overlay.visibility = View.VISIBLE
        overlay.bringToFront()
        // focusSecondary has no effect when there is no secondary button; focus then goes to
        // primary.
        val firstFocus = if (hasSecondary && focusSecondary) secondary else primary
        // Posted so that the request runs after this visibility change has been handled.
        firstFocus.post { firstFocus.requestFocus() }
    }

    fun hide() {
        (overlay as? ViewGroup)?.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        overlay.visibility = View.GONE
    }

    private fun trapFocus(hasSecondary: Boolean) {
        if (hasSecondary) {
            // Primary moves right to secondary and secondary moves left back to primary; every
            // other direction points a button at itself, so focus stays inside the overlay.
            primary.nextFocusLeftId = primary.id
            primary.nextFocusRightId = secondary.id
            primary.nextFocusUpId = primary.id
            primary.nextFocusDownId = primary.id
            secondary.nextFocusLeftId = primary.id
            secondary.nextFocusRightId = secondary.id
            secondary.nextFocusUpId = secondary.id
            secondary.nextFocusDownId = secondary.id
        } else {
            primary.nextFocusLeftId = primary.id
            primary.nextFocusRightId = primary.id
            primary.nextFocusUpId = primary.id
            primary.nextFocusDownId = primary.id
        }
    }

    companion object {
        fun bind(activity: Activity): ConfirmActionOverlay {
            val overlay = activity.findViewById<View>(R.id.confirm_action_overlay)
                ?: error("confirm_action_overlay is missing from ${activity::class.java.simpleName}")
            return ConfirmActionOverlay(overlay)
        }
    }
}
