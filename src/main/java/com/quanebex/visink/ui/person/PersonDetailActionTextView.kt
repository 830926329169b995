/*
 * A single-line action label with a fixed-size leading icon, which can share one width with a
 * partner view, centres its label and icon inside that width when drawing, and grows with raised
 * elevation while focused. Width matching posts a runnable that copies the larger laid-out width
 * of the pair into both views' matchedWidthPx, and onMeasure then treats that value as a minimum
 * width. Focus changes reach applyFocusAppearance through drawableStateChanged.
 */
package com.quanebex.visink.ui.person

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.Gravity
import android.view.animation.AnimationUtils
import android.view.animation.Interpolator
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.quanebex.visink.R
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt

/** One horizontal actor-detail action with an explicit drawable size. */
internal class PersonDetailActionTextView : AppCompatTextView {
    /**
     * Icon size and gap are rounded to whole pixels; at density 2.0 they come to 22px and 12px.
     */
    private val iconSizePx = dp(11f).roundToInt()
    private val iconGapPx = dp(6f).roundToInt()
    private val focusedElevationPx = dp(9f)
    private val focusInterpolator: Interpolator by lazy {
        AnimationUtils.loadInterpolator(context, R.interpolator.focus_ease)
    }
    /**
     * Minimum width enforced in onMeasure; 0 means no minimum.
     */
    private var matchedWidthPx = 0

    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = android.R.attr.textViewStyle,
    ) : super(
        context,
        attrs,
        defStyleAttr,
    ) {
        includeFontPadding = false
        maxLines = 1
        gravity = Gravity.START or Gravity.CENTER_VERTICAL
        compoundDrawablePadding = iconGapPx
        setCompoundDrawableTintList(ContextCompat.getColorStateList(context, R.color.person_detail_action_text))
    }

    fun setActionIcon(@DrawableRes resourceId: Int) {
        setCompoundDrawablesRelative(
            AppCompatResources.getDrawable(context, resourceId)?.mutate()?.apply {
                setBounds(0, 0, iconSizePx, iconSizePx)
            },
            null,
            null,
            null,
        )
    }

    fun matchWidthTo(other: PersonDetailActionTextView) {
        // Resetting both minimums lets the next measure report natural widths before the shared
        // maximum is worked out again.
        matchedWidthPx = 0
        other.matchedWidthPx = 0
        val update = Runnable {
            val shared = max(width, other.width)
            if (
                shared > 0 &&
                (
                    matchedWidthPx != shared ||
                        other.matchedWidthPx != shared
                    )
            ) {
                matchedWidthPx = shared
                other.matchedWidthPx = shared
                requestLayout()
                other.requestLayout()
            }
        }
        // Posted twice so the second run sees widths from any layout the first one requested; the
        // inequality check makes a run with no change a no-op. Example: widths 120px and 96px make
        // both 120px.
        post(update)
        post(update)
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        applyFocusAppearance(isFocused)
    }

    fun applyFocusAppearance(hasFocus: Boolean) {
        val scale = if (hasFocus) 1.04f else 1.0f
        val elevation = if (hasFocus) focusedElevationPx else 0f
        // Cancelling first stops a running animation from overwriting the new target; a view not
        // yet laid out gets the values directly because there is nothing to animate.
        animate().cancel()
        if (isLaidOut) {
            animate()
                .scaleX(scale)
                .scaleY(scale)
                .translationZ(elevation)
                .setDuration(180L)
                .setInterpolator(focusInterpolator)
                .start()
        } else {
            scaleX = scale
            scaleY = scale
            translationZ = elevation
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val sharedWidth = matchedWidthPx
        // Only widens: a natural 96px with a 120px minimum measures 120px, while a wider natural
        // size is kept.
        if (sharedWidth > measuredWidth) setMeasuredDimension(sharedWidth, measuredHeight)
    }

    override fun onDraw(canvas: Canvas) {
        // Centres the content: a 120px view with 96px of content shifts drawing right by 12px;
        // content wider than the view gets no shift.
        val horizontalOffset = ((width - contentWidthPx()).coerceAtLeast(0)) / 2f
        if (horizontalOffset == 0f) {
            super.onDraw(canvas)
            return
        }
        val restoreCount = canvas.save()
        canvas.translate(horizontalOffset, 0f)
        super.onDraw(canvas)
        canvas.restoreToCount(restoreCount)
    }

    private fun contentWidthPx(): Int {
        // Falls back to the hint when the text is empty, so an empty field is centred on the hint
        // it shows.
        val label = (text?.toString().orEmpty().ifEmpty { hint?.toString().orEmpty() })
        val labelWidth = if (label.isEmpty()) 0 else ceil(paint.measureText(label)).toInt()
        // compoundPaddingStart already includes the start padding, the icon width and the icon
        // gap.
        return compoundPaddingStart + labelWidth + compoundPaddingEnd
    }

    private fun dp(value: Float): Float = value * resources.displayMetrics.density
}
