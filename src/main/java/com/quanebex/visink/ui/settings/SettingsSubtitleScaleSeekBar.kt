/*
 * Draws a slim custom slider. init clears the platform background, progress drawable and thumb, so
 * onDraw alone paints the control. onDraw draws a full-width rounded track, a filled part up to
 * the thumb, and a shadowed circular thumb. All sizes are in dp, scaled by the display density.
 */
package com.quanebex.visink.ui.settings

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import android.widget.SeekBar
import com.quanebex.visink.R

internal class SettingsSubtitleScaleSeekBar(
    context: Context,
) : SeekBar(context) {
    private val density = resources.displayMetrics.density
    private val idleTrackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.settings_slider_track_idle)
        style = Paint.Style.FILL
    }
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.settings_focus)
        style = Paint.Style.FILL
    }
    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.settings_focus)
        style = Paint.Style.FILL
        // Shadow with a 2 dp blur, offset 1 dp downward.
        setShadowLayer(
            2f * density,
            0f,
            1f * density,
            context.getColor(R.color.settings_slider_thumb_shadow),
        )
    }

    init {
        // Software layer so the thumb shadow is rendered.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        background = null
        progressDrawable = null
        thumb = null
        splitTrack = false
        minimumHeight = 0
        // With zero padding and zero minimum height, onDraw's geometry uses the whole view bounds.
        setPadding(0, 0, 0, 0)
    }

    override fun onDraw(canvas: Canvas) {
        val trackHeight = 3f * density
        val thumbRadius = 4.5f * density
        val centerY = height / 2f
        val top = centerY - trackHeight / 2f
        val bottom = centerY + trackHeight / 2f
        // A max of zero or less gives a fraction of 0 instead of dividing by zero.
        val fraction = if (max <= 0) 0f else progress.toFloat() / max
        // Keeps the thumb inside the view, e.g. at width 100 px, density 1 and progress 50 of 100,
        // the thumb center is at 4.5 + 91 × 0.5 = 50 px.
        val thumbX = thumbRadius + ((width - thumbRadius * 2f).coerceAtLeast(0f) * fraction)

        canvas.drawRoundRect(
            0f,
            top,
            width.toFloat(),
            bottom,
            trackHeight / 2f,
            trackHeight / 2f,
            idleTrackPaint,
        )
        canvas.drawRoundRect(
            0f,
            top,
            thumbX.coerceAtLeast(trackHeight),
            bottom,
            trackHeight / 2f,
            trackHeight / 2f,
            progressPaint,
        )
        canvas.drawCircle(thumbX, centerY, thumbRadius, thumbPaint)
    }
}
