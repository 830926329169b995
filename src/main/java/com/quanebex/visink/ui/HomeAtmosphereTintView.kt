/*
 * Paints a translucent tint over its own bounds in one of two modes. In artwork mode (the default)
 * it draws two gradients, one tinted by the theme color. Otherwise it stacks screen-blended and
 * normal-blended gradients, a vignette and two elliptical glows. The shaders depend on the view
 * size, theme color and mode, so they are rebuilt whenever any of these changes, and onDraw only
 * picks which ones to apply. Changes to mode and to aggregated visibility also decide whether
 * promoteDrawnLayer or releaseDrawnLayer is called.
 */
package com.quanebex.visink.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import androidx.core.graphics.ColorUtils

class HomeAtmosphereTintView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    /**
     * One paint is shared by every pass, and each pass swaps its shader and xfermode, so whatever
     * xfermode the last pass leaves set carries into the next frame.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val screenXfermode = PorterDuffXfermode(PorterDuff.Mode.SCREEN)

    /**
     * Starts true, so until setArtworkMode(false) is called only the two artwork gradients are
     * drawn.
     */
    private var artworkMode = true
    /**
     * Starts equal to the deepInk color used in rebuildShaders, and it only feeds the artwork
     * diagonal gradient.
     */
    private var themeColor = Color.rgb(14, 16, 22)

    /**
     * All shaders stay null until a positive size is known and are set back to null when the size
     * drops to zero.
     */
    private var artworkDiagonalShader: Shader? = null
    private var artworkVerticalShader: Shader? = null
    private var defaultScreenShader: Shader? = null
    private var defaultOverlayShader: Shader? = null
    private var defaultVignetteShader: Shader? = null
    private var defaultGlowShader: Shader? = null
    private var defaultLowerGlowShader: Shader? = null
    private var defaultTopHighlightShader: Shader? = null
    private var aggregatedVisible = false

    /**
     * Glow geometry is kept in fields because onDraw needs it to scale the canvas, not only to
     * build the shaders.
     */
    private var glowCenterX = 0f
    private var glowCenterY = 0f
    private var glowRadius = 0f
    private var glowVerticalRadius = 0f
    private var lowerGlowCenterX = 0f
    private var lowerGlowCenterY = 0f
    private var lowerGlowRadius = 0f
    private var lowerGlowVerticalRadius = 0f

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        rebuildShaders(w, h)
    }

    /**
     * Returns early for an unchanged mode, which skips the rebuild, the layer call and the redraw.
     */
    fun setArtworkMode(enabled: Boolean) {
        if (artworkMode == enabled) return
        artworkMode = enabled
        // The default pass ends with paint.xfermode still set to SCREEN, so it must be cleared
        // here or the artwork gradients would be screen-blended.
        if (enabled) {
            paint.xfermode = null
        }
        rebuildShaders(width, height)
        updateDrawnLayerOwnership()
        invalidate()
    }

    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        aggregatedVisible = isVisible
        updateDrawnLayerOwnership()
    }

    /**
     * promoteDrawnLayer is called only when the view is visible and in default mode; any other
     * combination calls releaseDrawnLayer.
     */
    private fun updateDrawnLayerOwnership() {
        if (aggregatedVisible && !artworkMode) {
            promoteDrawnLayer()
        } else {
            releaseDrawnLayer()
        }
    }

    override fun onDetachedFromWindow() {
        // The flag is cleared before releasing so the view does not still count as visible once it
        // leaves the window.
        aggregatedVisible = false
        releaseDrawnLayer()
        super.onDetachedFromWindow()
    }

    fun setThemeColor(color: Int) {
        if (themeColor == color) return
        themeColor = color
        // Every shader is rebuilt, although only artworkDiagonalShader uses themeColor.
        rebuildShaders(width, height)
        invalidate()
    }

    private fun rebuildShaders(w: Int, h: Int) {
        // A zero or negative size leaves nothing to draw, and onDraw returns before it reads the
        // null shaders.
        if (w <= 0 || h <= 0) {
            artworkDiagonalShader = null
            artworkVerticalShader = null
            defaultScreenShader = null
            defaultOverlayShader = null
            defaultVignetteShader = null
            defaultGlowShader = null
            defaultLowerGlowShader = null
            defaultTopHighlightShader = null
            return
        }

        val width = w.toFloat()
        val height = h.toFloat()
        val deepInk = Color.rgb(14, 16, 22)

        // Runs corner to corner: theme color at alpha 112 at the top left, fading to alpha 61 just
        // before the middle, then to dark ink at alpha 102 at the bottom right.
        artworkDiagonalShader = LinearGradient(
            0f,
            0f,
            width,
            height,
            intArrayOf(
                ColorUtils.setAlphaComponent(themeColor, 112),
                ColorUtils.setAlphaComponent(themeColor, 61),
                ColorUtils.setAlphaComponent(deepInk, 102)
            ),
            floatArrayOf(0f, 0.48f, 1f),
            Shader.TileMode.CLAMP
        )

        // Dark ink that grows from alpha 26 at the top to alpha 71 at the bottom, darkening the
        // lower part over the diagonal tint.
        artworkVerticalShader = LinearGradient(
            0f,
            0f,
            0f,
            height,
            intArrayOf(
                ColorUtils.setAlphaComponent(deepInk, 26),
                ColorUtils.setAlphaComponent(deepInk, 46),
                ColorUtils.setAlphaComponent(deepInk, 71)
            ),
            floatArrayOf(0f, 0.70f, 1f),
            Shader.TileMode.CLAMP
        )

        defaultScreenShader = LinearGradient(
            0f,
            0f,
            0f,
            height,
            intArrayOf(
                ColorUtils.setAlphaComponent(Color.rgb(182, 222, 246), 46),
                ColorUtils.setAlphaComponent(Color.rgb(91, 164, 214), 36),
                ColorUtils.setAlphaComponent(Color.rgb(112, 184, 226), 15)
            ),
            floatArrayOf(0f, 0.44f, 1f),
            Shader.TileMode.CLAMP
        )

        defaultOverlayShader = LinearGradient(
            0f,
            0f,
            0f,
            height,
            intArrayOf(
                ColorUtils.setAlphaComponent(Color.rgb(210, 229, 238), 20),
                ColorUtils.setAlphaComponent(Color.rgb(96, 139, 174), 13),
                ColorUtils.setAlphaComponent(Color.rgb(5, 10, 18), 102)
            ),
            floatArrayOf(0f, 0.46f, 1f),
            Shader.TileMode.CLAMP
        )

        // Clear for the inner 0.3256 of a radius of 0.86 × height, then darkening to alpha 102. At
        // a height of 1080 the radius is 928.8 px and the clear core is about 302 px.
        defaultVignetteShader = RadialGradient(
            width * 0.5f,
            height * 0.5f,
            height * 0.86f,
            intArrayOf(
                Color.TRANSPARENT,
                Color.TRANSPARENT,
                Color.argb(102, 0, 0, 0)
            ),
            floatArrayOf(0f, 0.3256f, 1f),
            Shader.TileMode.CLAMP
        )

        // At 1920×1080 the glow is centered at (1060, 450), with a horizontal radius of 900 and a
        // vertical radius of 625.
        glowCenterX = width * 0.5520833f
        glowCenterY = height * 0.4166667f
        glowRadius = width * 0.46875f
        glowVerticalRadius = height * 0.5787037f
        defaultGlowShader = RadialGradient(
            glowCenterX,
            glowCenterY,
            glowRadius,
            ColorUtils.setAlphaComponent(Color.rgb(182, 222, 246), 36),
            Color.TRANSPARENT,
            Shader.TileMode.CLAMP
        )

        lowerGlowCenterX = width * 0.5208333f
        lowerGlowCenterY = height * 0.537037f
        lowerGlowRadius = width * 0.3385417f
        lowerGlowVerticalRadius = height * 0.3703704f
        defaultLowerGlowShader = RadialGradient(
            lowerGlowCenterX,
            lowerGlowCenterY,
            lowerGlowRadius,
            ColorUtils.setAlphaComponent(Color.rgb(182, 222, 246), 44),
            Color.TRANSPARENT,
            Shader.TileMode.CLAMP
        )

        // The gradient ends at about 30% of the height, and CLAMP makes the rest of the full-size
        // rect transparent.
        defaultTopHighlightShader = LinearGradient(
            0f,
            0f,
            0f,
            height * 0.2962963f,
            intArrayOf(
                ColorUtils.setAlphaComponent(Color.WHITE, 4),
                ColorUtils.setAlphaComponent(Color.WHITE, 2),
                Color.TRANSPARENT
            ),
            floatArrayOf(0f, 0.45f, 1f),
            Shader.TileMode.CLAMP
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val width = width.toFloat()
        val height = height.toFloat()
        // The size is checked again here because the shaders are null when either side is zero.
        if (width <= 0f || height <= 0f) return

        if (artworkMode) {
            drawArtworkTint(canvas, width, height)
        } else {
            drawDefaultInkTint(canvas, width, height)
        }
    }

    private fun drawArtworkTint(canvas: Canvas, width: Float, height: Float) {
        paint.shader = artworkDiagonalShader
        canvas.drawRect(0f, 0f, width, height, paint)

        paint.shader = artworkVerticalShader
        canvas.drawRect(0f, 0f, width, height, paint)
    }

    private fun drawDefaultInkTint(canvas: Canvas, width: Float, height: Float) {
        paint.xfermode = screenXfermode
        paint.shader = defaultScreenShader
        canvas.drawRect(0f, 0f, width, height, paint)
        // The overlay and the vignette are drawn with normal source-over blending.
        paint.xfermode = null

        paint.shader = defaultOverlayShader
        canvas.drawRect(0f, 0f, width, height, paint)

        paint.shader = defaultVignetteShader
        canvas.drawRect(0f, 0f, width, height, paint)

        val glowSaveCount = canvas.save()
        // RadialGradient only makes circles, so scaling Y about the center squashes the circle
        // into an ellipse. For 900 and 625 the scale is about 0.694.
        val glowScaleY = glowVerticalRadius / glowRadius
        canvas.scale(1f, glowScaleY, glowCenterX, glowCenterY)
        paint.xfermode = screenXfermode
        paint.shader = defaultGlowShader
        canvas.drawCircle(glowCenterX, glowCenterY, glowRadius, paint)
        canvas.restoreToCount(glowSaveCount)

        // The xfermode is still SCREEN from the upper glow, so the lower glow is screen-blended
        // too.
        val lowerGlowSaveCount = canvas.save()
        val lowerGlowScaleY = lowerGlowVerticalRadius / lowerGlowRadius
        canvas.scale(1f, lowerGlowScaleY, lowerGlowCenterX, lowerGlowCenterY)
        paint.shader = defaultLowerGlowShader
        canvas.drawCircle(lowerGlowCenterX, lowerGlowCenterY, lowerGlowRadius, paint)
        canvas.restoreToCount(lowerGlowSaveCount)

        // SCREEN stays set on the paint after this draw, which is why setArtworkMode clears it.
        paint.xfermode = screenXfermode
        paint.shader = defaultTopHighlightShader
        canvas.drawRect(0f, 0f, width, height, paint)
    }
}
