/*
 * Measures itself wider than its parent offers by the page's horizontal margin, so the text row
 * can reach the right edge past that margin.
 */
package com.quanebex.visink.ui.mine

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

import com.quanebex.visink.R

/** 消息行全宽出血：测量宽度额外加上页面水平边距，右侧延伸到 View 边缘 */
class MineBleedingMessageTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle,
) : AppCompatTextView(context, attrs, defStyleAttr) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The dimension is read again on every measure pass.
        val bleed = resources.getDimensionPixelSize(R.dimen.mine_page_margin_horizontal)
        // The width spec is always EXACTLY. For example, 300px offered plus a 16px margin measures
        // to exactly 316px, whatever the incoming mode.
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) + bleed, MeasureSpec.EXACTLY),
            heightMeasureSpec,
        )
    }
}
