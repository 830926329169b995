package com.quanebex.visink.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.util.AttributeSet
import android.view.View

/**
 * Opaque base view drawn behind the Home atmosphere layers. It fills with the Home base color in
 * artwork mode and with the default ink color otherwise.
 */
internal class HomeAtmosphereBaseView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {
    private var artworkMode = false

    fun setArtworkMode(enabled: Boolean) {
        // Same mode needs no redraw, so repeated calls skip invalidate.
        if (artworkMode == enabled) return
        artworkMode = enabled
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Skip drawing until the view has a size.
        if (width > 0 && height > 0) canvas.drawColor(if (artworkMode) HOME_BASE_COLOR else DEFAULT_INK_BASE_COLOR)
    }

    private companion object {
        val HOME_BASE_COLOR: Int = Color.rgb(14, 16, 22)
        val DEFAULT_INK_BASE_COLOR: Int = Color.rgb(0x1E, 0x2A, 0x3E)
    }

    /**
     * Reported opaque because onDraw covers the whole view with a fully opaque color once it has a
     * size.
     */
    override fun isOpaque(): Boolean = true
}
