/*
 * Draws a blurred, vertically offset stroke of the vector path in GEAR_PATH_DATA behind the normal
 * image content. Colour, blur radius and offset switch on whether the view has focus.
 * onSizeChanged scales the path from its 24-unit viewport into the padded content box and caches
 * the result in shadowPath and pathScale. onDraw strokes that cached path with a blur filter for
 * the current state, and super.onDraw then paints the drawable on top. drawableStateChanged
 * invalidates so each state change redraws the shadow.
 */
package com.quanebex.visink.ui.login

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.graphics.PathParser

import com.quanebex.visink.R

import kotlin.math.min

class LoginSettingsButtonView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : AppCompatImageView(context, attrs, defStyleAttr) {

    /**
     * Parsed once and never modified; each resize writes a transformed copy into shadowPath.
     */
    private val sourcePath = PathParser.createPathFromPathData(GEAR_PATH_DATA)
    private val shadowPath = Path()
    private val pathMatrix = Matrix()
    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    /**
     * Viewport-to-pixel factor, shared by the path transform and the stroke width.
     */
    private var pathScale = 1f

    init {
        // A software layer is used because BlurMaskFilter is not applied under hardware
        // acceleration.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        rebuildShadowPath()
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // The path is empty when the content area has zero width or height, and then only the
        // image is drawn.
        if (!shadowPath.isEmpty) {
            val focused = hasFocus()
            // The stroke width scales with the path. With 48px of content, pathScale is 2 and the
            // stroke is 3.6px.
            shadowPaint.strokeWidth = VECTOR_STROKE_WIDTH * pathScale
            shadowPaint.color = context.getColor(
                if (focused) {
                    R.color.login_settings_shadow_focused
                } else {
                    R.color.login_settings_shadow_idle
                }
            )
            shadowPaint.maskFilter = BlurMaskFilter(
                resources.getDimension(
                    if (focused) {
                        R.dimen.login_settings_shadow_focused_radius
                    } else {
                        R.dimen.login_settings_shadow_idle_radius
                    }
                ),
                BlurMaskFilter.Blur.NORMAL,
            )

            val shadowOffset = resources.getDimension(
                if (focused) {
                    R.dimen.login_settings_shadow_focused_y
                } else {
                    R.dimen.login_settings_shadow_idle_y
                }
            )

            // save and restore limit the offset to the shadow, so the image drawn by super is not
            // shifted.
            canvas.save()
            canvas.translate(0f, shadowOffset)
            canvas.drawPath(shadowPath, shadowPaint)
            canvas.restore()
            // The filter is cleared after drawing; a new one is built on every draw.
            shadowPaint.maskFilter = null
        }

        super.onDraw(canvas)
    }

    private fun rebuildShadowPath() {
        // coerceAtLeast turns padding wider than the view into a zero-size area instead of a
        // negative one.
        val contentWidth = (width - paddingLeft - paddingRight).coerceAtLeast(0).toFloat()
        val contentHeight = (height - paddingTop - paddingBottom).coerceAtLeast(0).toFloat()
        if (contentWidth == 0f || contentHeight == 0f) {
            shadowPath.reset()
            return
        }

        // Fits the square viewport inside the content box and centres it. For 60x48 content, the
        // scale is min(2.5, 2) = 2, the path is 48px square, translateX = paddingLeft + 6 and
        // translateY = paddingTop.
        pathScale = min(contentWidth / VIEWPORT_SIZE, contentHeight / VIEWPORT_SIZE)
        val translateX = paddingLeft + (contentWidth - VIEWPORT_SIZE * pathScale) / 2f
        val translateY = paddingTop + (contentHeight - VIEWPORT_SIZE * pathScale) / 2f

        pathMatrix.reset()
        // Scaling comes first and the translation is post-applied, so the offsets are in pixels,
        // not viewport units.
        pathMatrix.setScale(pathScale, pathScale)
        pathMatrix.postTranslate(translateX, translateY)

        sourcePath.transform(pathMatrix, shadowPath)
    }

    companion object {
        private const val VIEWPORT_SIZE = 24f
        /**
         * Stroke width in viewport units, multiplied by pathScale when drawing.
         */
        private const val VECTOR_STROKE_WIDTH = 1.8f
        private const val GEAR_PATH_DATA =
            "M10.343,3.94C10.433,3.398 10.903,3 11.453,3H12.546C13.096,3 13.566,3.398 13.656,3.94L13.805,4.834C13.875,5.258 14.189,5.598 14.585,5.764C14.983,5.928 15.44,5.906 15.79,5.656L16.527,5.129C16.974,4.809 17.587,4.86 17.977,5.249L18.75,6.023C19.14,6.412 19.19,7.025 18.87,7.473L18.343,8.21C18.093,8.56 18.071,9.016 18.236,9.414C18.401,9.811 18.741,10.124 19.166,10.194L20.059,10.344C20.602,10.434 21,10.903 21,11.453V12.547C21,13.097 20.603,13.567 20.06,13.657L19.166,13.806C18.742,13.876 18.402,14.189 18.237,14.586C18.072,14.984 18.094,15.44 18.344,15.79L18.871,16.528C19.191,16.975 19.14,17.588 18.751,17.978L17.977,18.751C17.588,19.141 16.975,19.191 16.528,18.871L15.79,18.344C15.44,18.094 14.984,18.072 14.587,18.237C14.189,18.402 13.877,18.742 13.806,19.166L13.657,20.06C13.567,20.602 13.107,21 12.557,21H11.463C10.913,21 10.444,20.602 10.353,20.06L10.205,19.166C10.134,18.742 9.821,18.402 9.424,18.236C9.026,18.072 8.57,18.094 8.22,18.344L7.482,18.871C7.035,19.191 6.422,19.14 6.032,18.751L5.259,17.977C4.869,17.588 4.819,16.975 5.139,16.527L5.666,15.79C5.916,15.44 5.938,14.984 5.774,14.586C5.609,14.189 5.268,13.876 4.844,13.806L3.95,13.656C3.408,13.566 3.01,13.106 3.01,12.547V11.453C3.01,10.903 3.408,10.433 3.95,10.343L4.844,10.194C5.268,10.124 5.609,9.811 5.774,9.414C5.939,9.016 5.917,8.56 5.666,8.21L5.14,7.472C4.82,7.025 4.871,6.412 5.26,6.022L6.033,5.249C6.423,4.859 7.036,4.809 7.483,5.129L8.22,5.656C8.57,5.906 9.027,5.928 9.424,5.763C9.821,5.598 10.134,5.258 10.204,4.834L10.343,3.94ZM15,12A3,3 0,1 1 9,12A3,3 0,0 1 15,12Z"
    }
}
