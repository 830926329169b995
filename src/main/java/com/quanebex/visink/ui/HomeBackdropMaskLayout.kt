/*
 * Draws its children with the bottom edge of a banner area faded out, and cuts off everything
 * below that area. The area's height comes from a dimension resource, not from the view's height.
 * Above fadeStart the children are drawn directly with no offscreen layer. Between fadeStart and
 * maskHeight they are drawn a second time into a saved layer, and then a DST_IN gradient scales
 * their alpha.
 */
package com.quanebex.visink.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.util.AttributeSet
import android.widget.FrameLayout
import com.quanebex.visink.R

class HomeBackdropMaskLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * The dimension is read again on each size change, and the shader is rebuilt only when its
     * pixel value differs from the cached height.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val artHeight =
            resources.getDimensionPixelSize(R.dimen.home_backdrop_art_height).toFloat()
        if (artHeight == maskHeight) return
        maskHeight = artHeight
        fadeStart = maskHeight * MASK_FADE_START
        maskShader = createMaskShader(maskHeight)
    }

    /**
     * DST_IN keeps the child pixels already in the layer and multiplies their alpha by the mask's
     * alpha.
     */
    private val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
    }
    private var maskHeight = resources
        .getDimensionPixelSize(R.dimen.home_backdrop_art_height)
        .toFloat()
    private var fadeStart = maskHeight * MASK_FADE_START
    private var maskShader: Shader? = createMaskShader(maskHeight)

    /**
     * For a maskHeight of 500 the gradient stays opaque to 360, is partly transparent at 440 and
     * is clear at 500. It spans the whole height, but only the band from fadeStart down is ever
     * drawn.
     */
    private fun createMaskShader(height: Float): Shader {
        // Keep the banner fully opaque until the fade start, then feather only the
        // lowest edge.
        return LinearGradient(
            0f,
            0f,
            0f,
            height,
            intArrayOf(Color.BLACK, Color.BLACK, 0x94000000.toInt(), Color.TRANSPARENT),
            floatArrayOf(0f, MASK_FADE_START, 0.88f, 1f),
            Shader.TileMode.CLAMP
        )
    }

    override fun dispatchDraw(canvas: Canvas) {
        val topLayer = canvas.save()
        // Clipping to the opaque zone stops the children's lower part from being drawn here
        // unmasked.
        canvas.clipRect(0f, 0f, width.toFloat(), fadeStart)
        super.dispatchDraw(canvas)
        canvas.restoreToCount(topLayer)

        // Only the lowest banner edge participates in offscreen compositing.
        val lowerLayer = canvas.saveLayer(0f, fadeStart, width.toFloat(), maskHeight, null)
        // The clip matches the layer bounds, so the second child pass and the mask both touch only
        // the fading band.
        canvas.clipRect(0f, fadeStart, width.toFloat(), maskHeight)
        super.dispatchDraw(canvas)
        maskPaint.shader = maskShader
        canvas.drawRect(0f, fadeStart, width.toFloat(), maskHeight, maskPaint)
        // The shader is cleared after use, so the paint holds it only during this draw.
        maskPaint.shader = null
        canvas.restoreToCount(lowerLayer)
    }

    private companion object {
        /**
         * Used both as the gradient stop and to derive fadeStart, so the opaque clip ends exactly
         * where the gradient starts fading.
         */
        const val MASK_FADE_START = 0.72f
    }
}
