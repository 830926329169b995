/*
 * Draws a run of text as an outlined, rounded tag within a line. getSize and draw both go through
 * styledPaint and compute the same width, so the stroked box fills exactly the space reported.
 * ItemDetailRatingTagGeometry places that box within the line.
 */
package com.quanebex.visink.ui.detail

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.style.ReplacementSpan
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.quanebex.visink.R
import kotlin.math.roundToInt

internal class ItemDetailRatingSpan(
    context: Context,
) : ReplacementSpan() {
    private val horizontalPadding = context.resources.getDimension(R.dimen.item_detail_rating_tag_padding_horizontal)
    private val verticalPadding = context.resources.getDimension(R.dimen.item_detail_rating_tag_padding_vertical)
    private val radius = context.resources.getDimension(R.dimen.item_detail_rating_tag_radius)
    private val strokeWidth = context.resources.getDimension(R.dimen.item_detail_rating_tag_stroke)
    private val textSize = context.resources.getDimension(R.dimen.item_detail_rating_tag_text_size)
    private val metaTextSize = context.resources.getDimension(R.dimen.item_detail_meta_text_size)
    private val typeface = ResourcesCompat.getFont(context, R.font.inter_semibold)
    private val strokeColor = ContextCompat.getColor(context, R.color.item_detail_rating_stroke)
    private val textColor = ContextCompat.getColor(context, R.color.item_detail_fg1)

    override fun getSize(
        paint: Paint,
        text: CharSequence,
        start: Int,
        end: Int,
        fm: Paint.FontMetricsInt?,
    ): Int {
        // Copying the host paint's metrics, not the styled paint's, keeps the tag from changing
        // the line height even when its text is larger.
        val metrics = paint.fontMetricsInt
        fm?.apply {
            top = metrics.top
            ascent = metrics.ascent
            descent = metrics.descent
            bottom = metrics.bottom
            leading = metrics.leading
        }
        // The width is the text width, plus padding on both sides, plus one full stroke (half on
        // each edge). draw repeats this sum, so the two must change together.
        return (styledPaint(paint).measureText(text, start, end) + horizontalPadding * 2f + strokeWidth)
            .roundToInt()
    }

    override fun draw(
        canvas: Canvas,
        text: CharSequence,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint,
    ) {
        val textPaint = styledPaint(paint)
        val textWidth = textPaint.measureText(text, start, end)
        val width = textWidth + horizontalPadding * 2f + strokeWidth
        // Example: ascent -20, descent 5, vertical padding 4 and stroke 2 give 25 + 8 + 2 = 35.
        // The geometry then clamps this to the line height.
        val height = textPaint.descent() - textPaint.ascent() + verticalPadding * 2f + strokeWidth
        // Example: with a line from 0 to 40, a height of 35 and a stroke of 2, the box spans 3.5
        // to 36.5.
        val box = ItemDetailRatingTagGeometry.box(
            x = x,
            lineTop = top.toFloat(),
            lineBottom = bottom.toFloat(),
            width = width,
            strokeWidth = strokeWidth,
            desiredHeight = height,
        )
        val rect = RectF(box.left, box.top, box.right, box.bottom)
        val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = strokeColor
            style = Paint.Style.STROKE
            this.strokeWidth = this@ItemDetailRatingSpan.strokeWidth
        }
        canvas.drawRoundRect(rect, radius, radius, strokePaint)
        // Ascent is negative, so subtracting half of ascent plus descent centers the glyphs. With
        // ascent -20 and descent 5, the baseline sits 7.5 below the center.
        val baseline = rect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f
        // The text starts after the half-stroke inset plus padding, matching the box's left edge.
        canvas.drawText(text, start, end, x + horizontalPadding + strokeWidth / 2f, baseline, textPaint)
    }

    private fun styledPaint(source: Paint): Paint {
        // Example: a host size of 28 with a meta size of 14 gives scale 2. A meta size of zero or
        // less keeps scale at 1 instead of dividing by it.
        val scale = if (metaTextSize > 0f) source.textSize / metaTextSize else 1f
        return Paint(source).apply {
            this.textSize = this@ItemDetailRatingSpan.textSize * scale
            // getFont may return null; the host paint's typeface is kept then.
            this.typeface = this@ItemDetailRatingSpan.typeface ?: source.typeface
            color = textColor
            style = Paint.Style.FILL
            strokeWidth = 0f
            isAntiAlias = true
            isFakeBoldText = false
        }
    }
}
