/*
 * Draws a focusable filter chip made of a bold label and a dimmed count side by side. setContent
 * updates both texts and the spoken description and raises the minimum width, and it skips all of
 * this when the label and count are unchanged. onMeasure and neededWidth together keep the chip at
 * least as wide as its padding, both text widths, the gap, the count's shift and a small slack.
 * Text color follows focus and the activated state through drawableStateChanged and setActivated.
 */
package com.quanebex.visink.ui.mine

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.quanebex.visink.R
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

internal class MineFilterChipView
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {
    // The last label and count passed to setContent; both start null, so the first call always
    // renders.
    private var renderedCount: Int? = null
    private var renderedLabel: String? = null

    private lateinit var labelView: AppCompatTextView
    private lateinit var countView: AppCompatTextView

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        isClickable = true
        isFocusable = true
        // Clears any theme-supplied minimums; setContent later sets minimumWidth from neededWidth.
        minimumWidth = 0
        minimumHeight = 0
        background = AppCompatResources.getDrawable(context, R.drawable.mine_filter_background)
        setPadding(
            resources.getDimensionPixelSize(R.dimen.mine_filter_padding_horizontal),
            0,
            resources.getDimensionPixelSize(R.dimen.mine_filter_padding_end),
            0,
        )
        labelView =
            textChild(R.font.inter_medium, R.dimen.mine_filter_label_text_size, Typeface.BOLD).apply {
                textScaleX = LABEL_SCALE_X
                translationX = 0f
            }
        addView(labelView)
        countView =
            textChild(R.font.inter_regular, R.dimen.mine_filter_count_text_size, Typeface.NORMAL).apply {
                alpha = COUNT_ALPHA
                // Tabular figures give every digit the same advance, so counts with the same
                // number of digits keep the same width.
                setFontFeatureSettings("tnum")
                textScaleX = COUNT_SCALE_X
                // Shifts the count right by one density-independent pixel; neededWidth adds this
                // shift back, so density 2.75 adds ceil(2.75) = 3 px.
                translationX = resources.displayMetrics.density
            }
        addView(
            countView,
            LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
            ).apply {
                marginStart = resources.getDimensionPixelSize(R.dimen.mine_filter_content_gap)
            },
        )
        // Sets the first colors directly, because the state callbacks skip recoloring until both
        // children exist.
        updateTextColors()
    }

    fun setContent(
        label: CharSequence,
        count: Int,
    ) {
        val renderedLabel = label.toString()
        // An unchanged label and count return early, which avoids a relayout on every repeated
        // call.
        if (this.renderedLabel == renderedLabel && this.renderedCount == count) return
        this.renderedLabel = renderedLabel
        renderedCount = count
        labelView.text = renderedLabel
        countView.text = count.toString()
        contentDescription = "$renderedLabel $count"
        minimumWidth = neededWidth()
        requestLayout()
    }

    override fun onMeasure(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int,
    ) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val specifiedWidth = MeasureSpec.getSize(widthMeasureSpec)
        val needed = neededWidth()
        // In AT_MOST and UNSPECIFIED modes the result is exactly needed: AT_MOST 80 with needed 96
        // gives min 80, then max 96, so the chip can exceed its parent's limit; EXACTLY passes
        // through and is corrected after measuring.
        val measuredWidthSpec =
            if (widthMode == MeasureSpec.EXACTLY) {
                widthMeasureSpec
            } else {
                val requestedWidth =
                    when (widthMode) {
                        MeasureSpec.AT_MOST -> min(needed, specifiedWidth)
                        else -> needed
                    }
                MeasureSpec.makeMeasureSpec(max(requestedWidth, needed), MeasureSpec.EXACTLY)
            }
        super.onMeasure(measuredWidthSpec, heightMeasureSpec)
        if (measuredWidth < needed) {
            // Never report a width narrower than the label and count need.
            setMeasuredDimension(needed, measuredHeight)
        }
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        // The LinearLayout constructor can refresh drawable state before this class's init assigns
        // the lateinit children, so recoloring waits until both are set.
        if (::labelView.isInitialized && ::countView.isInitialized) {
            updateTextColors()
        }
    }

    override fun setActivated(activated: Boolean) {
        super.setActivated(activated)
        if (::labelView.isInitialized && ::countView.isInitialized) {
            updateTextColors()
        }
    }

    private fun neededWidth(): Int {
        val labelWidth = ceil(labelView.paint.measureText(labelView.text?.toString().orEmpty())).toInt()
        val countWidth = ceil(countView.paint.measureText(countView.text?.toString().orEmpty())).toInt()
        val countMargin =
            (countView.layoutParams as? MarginLayoutParams)?.marginStart
                ?: resources.getDimensionPixelSize(R.dimen.mine_filter_content_gap)
        val countTranslation = ceil(countView.translationX).toInt().coerceAtLeast(0)
        // Two pixels of slack per whole unit of density, with a minimum of 2: density 2.75 gives 4
        // and density 0.75 gives 2.
        val hairline = resources.displayMetrics.density.toInt().coerceAtLeast(1) * 2
        return paddingStart + paddingEnd + labelWidth + countMargin + countWidth + countTranslation + hairline
    }

    private fun textChild(
        fontRes: Int,
        textSizeRes: Int,
        fallbackStyle: Int,
    ): AppCompatTextView =
        AppCompatTextView(context).apply {
            includeFontPadding = false
            gravity = Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(textSizeRes))
            typeface =
                ResourcesCompat.getFont(context, fontRes)
                    ?: Typeface.create(Typeface.DEFAULT, fallbackStyle)
            layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            // The children take no focus, clicks or accessibility, so the chip itself receives
            // them and its label-and-count description is the one announced.
            isClickable = false
            isFocusable = false
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }

    private fun updateTextColors() {
        val colorRes =
            when {
                // Focus takes precedence over activated, so a chip that is both focused and
                // activated uses the focus color.
                isFocused -> R.color.focus_fg
                isActivated -> R.color.fg_1
                else -> R.color.fg_2
            }
        val color = ContextCompat.getColor(context, colorRes)
        labelView.setTextColor(color)
        countView.setTextColor(color)
    }

    private companion object {
        const val LABEL_SCALE_X = 0.97f
        const val COUNT_SCALE_X = 0.93f
        const val COUNT_ALPHA = 0.60f
    }
}
