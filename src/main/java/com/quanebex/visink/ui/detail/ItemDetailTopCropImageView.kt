/*
 * An image view that scales its drawable to cover the whole view, centred horizontally and aligned
 * to the top. The matrix is recomputed whenever the drawable or the view size changes.
 */
package com.quanebex.visink.ui.detail

import android.content.Context
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView
import kotlin.math.max

class ItemDetailTopCropImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatImageView(context, attrs) {

    private val topCropMatrix = Matrix()

    init {
        scaleType = ImageView.ScaleType.MATRIX
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        updateTopCropMatrix(drawable)
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        updateTopCropMatrix(drawable)
    }

    fun refreshTopCrop() {
        // Reapplies MATRIX in case the scale type was changed after construction.
        scaleType = ImageView.ScaleType.MATRIX
        updateTopCropMatrix(drawable)
        invalidate()
    }

    private fun updateTopCropMatrix(drawable: Drawable?) {
        // Does nothing until the view is laid out and the drawable reports a positive intrinsic
        // size; the last matrix stays in place.
        if (drawable == null || width == 0 || height == 0) return
        val drawableWidth = drawable.intrinsicWidth
        val drawableHeight = drawable.intrinsicHeight
        if (drawableWidth <= 0 || drawableHeight <= 0) return

        val scale = max(
            width.toFloat() / drawableWidth.toFloat(),
            height.toFloat() / drawableHeight.toFloat(),
        )
        // Example: a 1000×500 drawable in a 400×400 view gets scale max(0.4, 0.8) = 0.8, so it is
        // drawn 800×400 with translateX = (400 − 800) / 2 = −200. A taller image keeps its top
        // edge and loses its bottom instead.
        val translateX = (width - drawableWidth * scale) / 2f
        topCropMatrix.reset()
        topCropMatrix.setScale(scale, scale)
        topCropMatrix.postTranslate(translateX, 0f)
        imageMatrix = topCropMatrix
    }
}
