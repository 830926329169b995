/*
 * Widens its measured width by the page's horizontal margin so a horizontal track's viewport
 * extends past the right margin.
 */
package com.quanebex.visink.ui.mine

import android.content.Context
import android.util.AttributeSet

import androidx.recyclerview.widget.RecyclerView

import com.quanebex.visink.R

/** 横向出血轨道：测量宽度额外加上页面水平边距，使视口延伸到右侧 */
class MineBleedingRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : RecyclerView(context, attrs, defStyleAttr) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val bleed = resources.getDimensionPixelSize(R.dimen.mine_page_margin_horizontal)
        // The mode is forced to EXACTLY. For example, an offered 320px plus a 16px margin makes
        // the list exactly 336px wide.
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) + bleed, MeasureSpec.EXACTLY),
            heightMeasureSpec,
        )
    }
}
