/*
 * Draws a rounded focus outline over a card only while the view is focused or selected. configure
 * sets the corner radius and an inset from the edges, then redraws. Each drawable-state change
 * recomputes the active flag, and setActive redraws only when that flag flips. The view takes no
 * focus, clicks or accessibility itself; it only reacts to drawable state and selection applied to
 * it.
 */
package com.quanebex.visink.ui.card

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.quanebex.visink.R

/** Reusable inset focus stroke for portrait cards. */
class VisInkPortraitFocusChromeView
  @JvmOverloads
  constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
  ) : View(context, attrs, defStyleAttr) {

    private val strokePaint =
      Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = context.getColor(R.color.focus)
      }
    private val strokeRect = RectF()
    private var cornerRadiusPx = 0f
    private var posterInsetPx = 0f
    private var chromeActive = false

    init {
      importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
      isFocusable = false
      isClickable = false
      strokePaint.strokeWidth =
        resources.getDimension(R.dimen.visink_portrait_focus_stroke)
    }

    fun configure(
      cornerRadiusPx: Float,
      posterInsetPx: Float = 0f,
    ) {
      this.cornerRadiusPx = cornerRadiusPx
      this.posterInsetPx = posterInsetPx
      invalidate()
    }

    fun setActive(active: Boolean) {
      // Skipping unchanged values avoids a redraw on every state change that does not affect the
      // outline.
      if (active == chromeActive) return
      chromeActive = active
      invalidate()
    }

    override fun drawableStateChanged() {
      super.drawableStateChanged()
      // Selection is checked separately, so a selected but unfocused card still shows the outline.
      setActive(drawableState.contains(android.R.attr.state_focused) || isSelected)
    }

    override fun onDraw(canvas: Canvas) {
      super.onDraw(canvas)
      if (!chromeActive || width <= 0 || height <= 0) return
      val insetPx = posterInsetPx
      // A stroke is centred on its path, so insetting by half its width keeps the line inside the
      // view. With width 100, inset 4 and stroke 2, the rect spans 5 to 95, and the outer edge of
      // the line lands at 4.
      val stroke = strokePaint.strokeWidth / 2f
      strokeRect.set(
        insetPx + stroke,
        insetPx + stroke,
        width - insetPx - stroke,
        height - insetPx - stroke,
      )
      canvas.drawRoundRect(strokeRect, cornerRadiusPx, cornerRadiusPx, strokePaint)
    }
  }
