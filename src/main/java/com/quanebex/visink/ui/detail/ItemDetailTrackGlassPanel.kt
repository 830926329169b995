/*
 * A popup container: setFrost sets the background drawable, and attachContent moves a view into
 * it. bindHostWindow turns on window background blur, and unbindHostWindow turns it off.
 * hostWindow is the only state, so unbind resets the same window bind changed.
 */
package com.quanebex.visink.ui.detail

import android.content.Context
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources

/**
 * Frosted container of the track popup: the frost drawable sits behind the content, and on
 * Android 12+ the host window blurs what lies behind it while bound.
 */
class ItemDetailTrackGlassPanel(context: Context) : FrameLayout(context) {
    private var hostWindow: Window? = null

    init {
        // Children are clipped to the view's outline, such as the frost drawable's rounded shape.
        clipToOutline = true
    }

    fun setFrost(@DrawableRes drawableRes: Int) {
        background = AppCompatResources.getDrawable(context, drawableRes)
    }

    fun attachContent(content: View) {
        (content.parent as? ViewGroup)?.removeView(content)
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun bindHostWindow(window: Window) {
        hostWindow = window
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Converts dp to pixels; 24 dp at density 2.75 gives 66 px.
            window.setBackgroundBlurRadius((BLUR_RADIUS_DP * resources.displayMetrics.density).toInt())
        }
    }

    fun unbindHostWindow() {
        // Calling unbind without a prior bind does nothing.
        val window = hostWindow ?: return
        hostWindow = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            window.setBackgroundBlurRadius(0)
        }
    }

    private companion object {
        const val BLUR_RADIUS_DP = 24f
    }
}
