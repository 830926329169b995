/*
 * Shows a short success message as a full-size, non-focusable overlay on an Activity's content
 * root. display sets the text, slides and fades the panel in, and schedules dismissAction, which
 * slides it out and removes the overlay, so a later show builds a new one. putInto and
 * consumeIntent carry a message through Intent extras so the next Activity can show it.
 */
package com.quanebex.visink.ui.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.isVisible
import com.quanebex.visink.R
import com.quanebex.visink.ui.typography.AppTypography

/**
 * A transient, non-focusable success message shown over the current Activity's content root.
 */
class TransientSuccessOverlay private constructor(context: Context) : FrameLayout(context) {
    private val panel: ViewGroup
    private val titleView: TextView
    private val detailView: TextView
    private val travel = resources.getDimension(R.dimen.success_toast_top)
    /**
     * Exits upward by travel, the same offset the panel enters from.
     */
    private val dismissAction = Runnable {
        panel
            .animate()
            .alpha(0f)
            .translationY(-travel)
            .setDuration(ANIMATION_MS)
            .withEndAction { (parent as? ViewGroup)?.removeView(this) }
            .start()
    }

    init {
        id = R.id.transient_success_overlay
        isFocusable = false
        isClickable = false
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        accessibilityLiveRegion = ACCESSIBILITY_LIVE_REGION_POLITE
        elevation = resources.getDimension(R.dimen.success_toast_elevation)
        inflate(context, R.layout.view_transient_success_overlay, this)
        panel = findViewById(R.id.success_toast_panel)
        titleView = findViewById(R.id.success_toast_title)
        detailView = findViewById(R.id.success_toast_detail)
    }

    private fun display(title: String, detail: String?) {
        // Showing again while visible restarts the timer and stops any running slide, so an exit
        // fade under way cannot remove the overlay being reused.
        removeCallbacks(dismissAction)
        panel.animate().withEndAction(null).cancel()
        titleView.text = title
        // A blank detail such as "  " becomes null, which hides the detail line and leaves the
        // description as the title alone.
        val safeDetail = detail?.trim()?.takeIf { it.isNotEmpty() }
        detailView.text = safeDetail
        detailView.isVisible = safeDetail != null
        // Joined into one description so the polite live region announces title and detail
        // together.
        contentDescription = listOfNotNull(title, safeDetail).joinToString(" ")
        AppTypography.applyTo(this)
        // Keeps the overlay above views added to the content root after it.
        bringToFront()
        panel.alpha = 0f
        panel.translationY = -travel
        panel.animate().alpha(1f).translationY(0f).setDuration(ANIMATION_MS).setInterpolator(DecelerateInterpolator()).start()
        postDelayed(dismissAction, DISPLAY_MS)
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(dismissAction)
        panel.animate().withEndAction(null).cancel()
        super.onDetachedFromWindow()
    }

    companion object {
        private const val ANIMATION_MS = 180L
        private const val DISPLAY_MS = 3_000L
        private const val EXTRA_TITLE = "com.quanebex.visink.success.title"
        private const val EXTRA_DETAIL = "com.quanebex.visink.success.detail"

        fun show(activity: Activity, title: String, detail: String? = null) {
            if (activity.isFinishing || activity.isDestroyed) return
            val root = activity.findViewById<ViewGroup>(android.R.id.content)
            // At most one overlay per content root: an existing one is reused, otherwise a new one
            // is added filling the root.
            val overlay = root.findViewById<TransientSuccessOverlay>(R.id.transient_success_overlay)
                ?: TransientSuccessOverlay(activity).also { root.addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }
            overlay.display(title, detail)
        }

        fun putInto(intent: Intent, title: String, detail: String?) {
            intent.putExtra(EXTRA_TITLE, title)
            intent.putExtra(EXTRA_DETAIL, detail)
        }

        fun consumeIntent(activity: Activity) {
            // Without a title extra nothing happens; otherwise both extras are removed before
            // showing, so a later call on the same Intent shows nothing.
            val source = activity.intent ?: return
            val title = source.getStringExtra(EXTRA_TITLE) ?: return
            val detail = source.getStringExtra(EXTRA_DETAIL)
            source.removeExtra(EXTRA_TITLE)
            source.removeExtra(EXTRA_DETAIL)
            show(activity, title, detail)
        }
    }
}
