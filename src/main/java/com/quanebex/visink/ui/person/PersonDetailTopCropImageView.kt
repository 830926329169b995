package com.quanebex.visink.ui.person

import android.content.Context
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import kotlin.math.max

/** Backdrop layer that covers its bounds, pinned to the top, enlarged by a layer scale. */
class PersonDetailTopCropImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatImageView(context, attrs) {
    private val topCropMatrix = Matrix()
    private var layerScale = 1f

    init {
        scaleType = ImageView.ScaleType.MATRIX
    }

    fun setLayerScale(scale: Float) {
        if (layerScale == scale) return
        layerScale = scale
        updateTopCropMatrix(drawable)
        invalidate()
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        updateTopCropMatrix(drawable)
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        updateTopCropMatrix(drawable)
    }

    private fun updateTopCropMatrix(drawable: Drawable?) {
        if (drawable == null || width == 0 || height == 0) return
        val drawableWidth = drawable.intrinsicWidth
        val drawableHeight = drawable.intrinsicHeight
        if (drawableWidth <= 0 || drawableHeight <= 0) return
        // Cover scale times the layer scale; centred horizontally, extra height cut from the bottom.
        val scale = max(width.toFloat() / drawableWidth, height.toFloat() / drawableHeight) * layerScale
        topCropMatrix.reset()
        topCropMatrix.setScale(scale, scale)
        topCropMatrix.postTranslate((width - drawableWidth * scale) / 2f, 0f)
        imageMatrix = topCropMatrix
    }
}
