/*
 * Turns font hinting off and enables subpixel text positioning for card titles. Both are set at
 * construction and again after each typeface change, so a new typeface keeps them.
 */
package com.quanebex.visink.ui.mine

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

/**
 * 卡片标题：关闭 hinting 并启用亚像素文本，保持线性轮廓。
 */
class MineCardTitleTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : AppCompatTextView(context, attrs, defStyleAttr) {

    init {
        applyLinearRaster()
    }

    override fun setTypeface(tf: Typeface?) {
        super.setTypeface(tf)
        applyLinearRaster()
    }

    private fun applyLinearRaster() {
        // A value of 0 is the framework's HINTING_OFF.
        paint.hinting = 0
        paint.isSubpixelText = true
    }
}
