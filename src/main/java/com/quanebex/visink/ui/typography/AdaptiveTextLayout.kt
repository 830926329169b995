/*
 * Fits each attached TextView's text size to the space it can actually use, measuring again
 * whenever its layout or text changes. The attach method marks the view through a tag and
 * registers the listeners. It then fits at once, or posts a single pending fit while the view has
 * no size yet. A fit reads the target size in pixels and the minimum scale factor, and derives the
 * usable width and height from the layout params, the parent and the siblings. It then lets
 * AdaptiveTextSizing.largestSize search for the biggest size that measures as fitting. View tags
 * hold the per-view state, and one TextPaint is overwritten by every measurement.
 */
package com.quanebex.visink.ui.typography

import android.text.Editable
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextWatcher
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.quanebex.visink.R
import kotlin.math.ceil

/**
 * Keeps a TextView's text inside its available space. It starts from the
 * target size and shrinks, no further than the view's minimum scale factor,
 * only when the text does not fit.
 */
object AdaptiveTextLayout {
    /**
     * Calling attach again adds no second pair of listeners; it only posts a new fit when
     * forceMeasure is true.
     */
    fun attach(textView: TextView, forceMeasure: Boolean = false) {
        val attached = textView.getTag(R.id.tag_app_typography_fit_listener) == true
        if (attached) {
            if (forceMeasure) schedule(textView)
            return
        }
        textView.setTag(R.id.tag_app_typography_fit_listener, true)
        // Refits after every layout pass, so a change of bounds picks a new size.
        textView.addOnLayoutChangeListener { view, _, _, _, _, _, _, _, _ ->
            fit(view as TextView)
        }
        textView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(editable: Editable?) {
                // A view without width or height yet cannot be measured, so the fit is posted
                // instead of run now.
                if (textView.width > 0 && textView.height > 0) fit(textView)
                else schedule(textView)
            }
        })
        if (textView.width > 0 && textView.height > 0) fit(textView) else schedule(textView)
    }

    /**
     * Cancels any fit still pending for this view before posting a new one, so repeated calls lead
     * to a single fit.
     */
    private fun schedule(textView: TextView) {
        (textView.getTag(R.id.tag_app_typography_fit_runnable) as? Runnable)?.let(textView::removeCallbacks)
        val runnable = Runnable {
            textView.setTag(R.id.tag_app_typography_fit_runnable, null)
            fit(textView)
        }
        textView.setTag(R.id.tag_app_typography_fit_runnable, runnable)
        textView.post(runnable)
    }

    private fun fit(textView: TextView) {
        // Hidden or unmeasured views keep their size; the layout listener fits them once they are
        // laid out.
        if (textView.visibility != View.VISIBLE || textView.width <= 0 || textView.height <= 0) return
        // Native AutoSize takes precedence over this fitting.
        if (hasNativeAutoSize(textView)) return

        // Without a Float target size in pixels, stored under this tag, the view is left
        // unchanged.
        val baseline = textView.getTag(R.id.tag_app_typography_target_size) as? Float ?: return
        val minimumFraction = TvMinimumScaleFactor.of(textView)
        // With a factor of 0.5 and a target of 40px, the search runs from 20px to 40px; a factor
        // above 1 is clamped, so both ends are 40px.
        val appliedSize = if (minimumFraction == null) {
            // No minimum scale factor: keep the target size.
            baseline
        } else {
            val width = availableTextWidth(textView)
            if (width <= 0) return
            val height = availableTextHeight(textView)
            // Int.MAX_VALUE from availableTextHeight means the height is unbounded, so only width
            // and line count are checked.
            val heightConstrained = height != Int.MAX_VALUE
            if (heightConstrained && height <= 0) return
            AdaptiveTextSizing.largestSize(
                maximumSize = baseline,
                minimumSize = baseline * minimumFraction.coerceIn(0f, 1f),
            ) { sizePx ->
                fits(textView, sizePx, width, height, heightConstrained)
            }
        }
        // Differences of a quarter pixel or less are not applied again, so repeated fits do not
        // reset the same size.
        if (kotlin.math.abs(textView.textSize - appliedSize) > SIZE_EPSILON_PX) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, appliedSize)
        }
        // Record the size actually chosen for this view.
        textView.setTag(R.id.tag_app_typography_applied_size, appliedSize)
    }

    private fun fits(
        textView: TextView,
        sizePx: Float,
        availableWidthPx: Int,
        availableHeightPx: Int,
        hasHeightConstraint: Boolean,
    ): Boolean {
        // Empty text is measured with a two-letter sample, so an empty view still gets a size for
        // one line of glyphs.
        val text = textView.text?.takeUnless(CharSequence::isEmpty) ?: "Ag"
        sizingPaint.set(textView.paint)
        sizingPaint.textSize = sizePx
        // A maxLines value below 1 is treated as a single line.
        val maxLines = textView.maxLines.coerceAtLeast(1)
        if (maxLines == 1) {
            val longestLine = Layout.getDesiredWidth(text, 0, text.length, sizingPaint)
            // The half-pixel slack absorbs float rounding in the measured width.
            if (longestLine > availableWidthPx + 0.5f) return false
            if (!hasHeightConstraint) return true
            return singleLineHeight(textView, sizingPaint) <= availableHeightPx
        }
        // Unlimited lines and no ellipsis make lineCount the true number of wrapped lines, rather
        // than one cut at maxLines.
        val layout = StaticLayout.Builder.obtain(text, 0, text.length, sizingPaint, availableWidthPx)
            .setIncludePad(true)
            .setLineSpacing(textView.lineSpacingExtra, textView.lineSpacingMultiplier)
            .setMaxLines(Int.MAX_VALUE)
            .setEllipsize(null)
            .build()
        if (layout.lineCount > maxLines) return false
        return !hasHeightConstraint || layout.height <= availableHeightPx
    }

    private fun singleLineHeight(textView: TextView, paint: TextPaint): Int {
        // Spaced ascent-to-descent height, but never less than the font's full
        // top-to-bottom extent.
        val metrics = paint.fontMetricsInt
        // With ascent -30, descent 8, multiplier 1.2 and extra 2, the result is 38 * 1.2 + 2 =
        // 47.6, above a top-to-bottom of 42, so 48 is returned.
        val natural = metrics.descent - metrics.ascent
        return ceil(
            (natural * textView.lineSpacingMultiplier + textView.lineSpacingExtra)
                .coerceAtLeast((metrics.bottom - metrics.top).toFloat()),
        ).toInt().coerceAtLeast(1)
    }

    /**
     * A wrap-content view inside a fixed parent gets the parent's inner width, minus its own
     * margins and the other children's widths and margins. For example, a parent of 400 with
     * padding 16+16, margins 8+8 and one 100px sibling leaves 252.
     */
    private fun availableTextWidth(textView: TextView): Int {
        val params = textView.layoutParams
            ?: return textView.width
        if (params.width != ViewGroup.LayoutParams.WRAP_CONTENT) {
            return textView.width - textView.compoundPaddingLeft - textView.compoundPaddingRight
        }
        val parent = textView.parent as? ViewGroup
            ?: return textView.width - textView.compoundPaddingLeft - textView.compoundPaddingRight

        // A wrap-content parent grows with its content, so the width is
        // treated as unbounded.
        val parentParams = parent.layoutParams
        // A wrap-content parent grows with its content, so the width does not limit the size.
        if (parentParams?.width == ViewGroup.LayoutParams.WRAP_CONTENT) return UNBOUNDED_WIDTH_PX
        var siblingWidth = parent.width -
            parent.paddingLeft -
            parent.paddingRight -
            ((params as? ViewGroup.MarginLayoutParams)?.let {
                it.leftMargin + it.rightMargin
            } ?: 0)
        if (parent is LinearLayout && parent.orientation == LinearLayout.HORIZONTAL) {
            for (index in 0 until parent.childCount) {
                val child = parent.getChildAt(index)
                // The view itself and GONE children are skipped, while INVISIBLE siblings still
                // take up their width.
                if (child === textView || child.visibility == View.GONE) continue
                val childParams = child.layoutParams as? ViewGroup.MarginLayoutParams
                siblingWidth -= child.width + (childParams?.leftMargin ?: 0) +
                    (childParams?.rightMargin ?: 0)
            }
        }
        // Results below 1 are raised to 1, so the early return in fit for a width of 0 or less can
        // only come from the direct-width branches.
        return (siblingWidth - textView.compoundPaddingLeft - textView.compoundPaddingRight)
            .coerceAtLeast(1)
    }

    /**
     * Works like availableTextWidth on the vertical axis, but returns Int.MAX_VALUE where the
     * height is unbounded.
     */
    private fun availableTextHeight(textView: TextView): Int {
        val params = textView.layoutParams ?: return Int.MAX_VALUE
        if (params.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
            return (textView.height - textView.compoundPaddingTop - textView.compoundPaddingBottom)
                .coerceAtLeast(1)
        }
        val parent = textView.parent as? ViewGroup ?: return Int.MAX_VALUE
        if (parent.layoutParams?.height == ViewGroup.LayoutParams.WRAP_CONTENT) return Int.MAX_VALUE
        var siblingHeight = parent.height -
            parent.paddingTop -
            parent.paddingBottom -
            ((params as? ViewGroup.MarginLayoutParams)?.let {
                it.topMargin + it.bottomMargin
            } ?: 0)
        if (parent is LinearLayout && parent.orientation == LinearLayout.VERTICAL) {
            for (index in 0 until parent.childCount) {
                val child = parent.getChildAt(index)
                if (child === textView || child.visibility == View.GONE) continue
                val childParams = child.layoutParams as? ViewGroup.MarginLayoutParams
                siblingHeight -= child.height + (childParams?.topMargin ?: 0) +
                    (childParams?.bottomMargin ?: 0)
            }
        }
        return (siblingHeight - textView.compoundPaddingTop - textView.compoundPaddingBottom)
            .coerceAtLeast(1)
    }

    private fun hasNativeAutoSize(textView: TextView): Boolean {
        // The API level check comes first, so autoSizeTextType is read only on API 26 and later.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            textView.autoSizeTextType != TextView.AUTO_SIZE_TEXT_TYPE_NONE
    }

    private const val UNBOUNDED_WIDTH_PX = 100_000
    private const val SIZE_EPSILON_PX = 0.25f
    /**
     * Shared by every fits call and overwritten on each one, so its settings never carry over
     * between views.
     */
    private val sizingPaint = TextPaint()
}
