/*
 * Thickens badge glyphs by painting text with FILL_AND_STROKE and a thin stroke. The same paint
 * settings are applied at construction and again after every typeface change.
 */
package com.quanebex.visink.ui.mine

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

/** 我的页角标专用：通过细描边加粗字形 */
class MineBadgeTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : AppCompatTextView(context, attrs, defStyleAttr) {

    init {
        applyBadgeStroke()
    }

    override fun setTypeface(tf: Typeface?) {
        super.setTypeface(tf)
        applyBadgeStroke()
    }

    private fun applyBadgeStroke() {
        paint.style = Paint.Style.FILL_AND_STROKE
        // The stroke is centered on each outline, so a 0.5px stroke widens each glyph edge by
        // about 0.25px per side.
        paint.strokeWidth = STROKE_PX
    }

    private companion object {
        /** 角标描边宽度（px） */
        const val STROKE_PX = 0.5f
    }
}
