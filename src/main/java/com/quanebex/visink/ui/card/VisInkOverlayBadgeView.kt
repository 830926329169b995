/*
 * Turns an optional label into a small pill badge in one of four looks. bind trims the text; if
 * nothing is left, it hides the view and clears its start icon. Otherwise it sets the text,
 * restyles the whole view for the chosen style and shows it. Each style routine resets every
 * property another style may have changed: typeface, size, spacing, padding, minimum height,
 * background, start drawable and paint stroke. That lets one recycled view be rebound to any style
 * in any order. Only the two server styles put a round dot before the text.
 */
package com.quanebex.visink.ui.card

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import com.quanebex.visink.R

/**
 * Server / kind / quality badges shared across portrait cards.
 */
class VisInkOverlayBadgeView
  @JvmOverloads
  constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
  ) : AppCompatTextView(context, attrs, defStyleAttr) {
    // KIND draws its own fill-and-stroke pill. SERVER and SERVER_COMPACT share one routine, and
    // compact picks smaller text, padding and dot. INVERSE uses a fixed text color and its own
    // background drawable.
    enum class Style {
      KIND,
      SERVER,
      SERVER_COMPACT,
      INVERSE,
    }

    // Starts hidden, so an unbound badge takes no space until bind gives it text.
    init {
      includeFontPadding = false
      maxLines = 1
      gravity = Gravity.CENTER
      visibility = GONE
    }

    fun bind(
      text: String?,
      style: Style,
      @ColorInt dotColor: Int = 0,
    ) {
      // Null, empty and whitespace-only text all hide the badge; for example "  " trims to empty.
      // The drawable reset stops a server dot left from an earlier binding from lingering.
      val value = text?.trim().orEmpty()
      if (value.isEmpty()) {
        visibility = GONE
        setCompoundDrawablesRelative(null, null, null, null)
        return
      }
      this.text = value
      when (style) {
        Style.KIND -> applyKind()
        Style.SERVER -> applyServer(dotColor, compact = false)
        Style.SERVER_COMPACT -> applyServer(dotColor, compact = true)
        Style.INVERSE -> applyInverse()
      }
      visibility = VISIBLE
    }

    private fun applyKind() {
      setTextColor(Color.WHITE)
      typeface = ResourcesCompat.getFont(context, R.font.inter_bold)
      setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.visink_kind_badge_text))
      letterSpacing = 0.06f
      val h = resources.getDimensionPixelSize(R.dimen.visink_kind_badge_pad_h)
      setPadding(h, 0, h, 0)
      minHeight = resources.getDimensionPixelSize(R.dimen.visink_kind_badge_height)
      background =
        GradientDrawable().apply {
          setColor(context.getColor(R.color.visink_kind_badge_fill))
          cornerRadius = resources.getDimension(R.dimen.visink_kind_badge_corner)
          setStroke(
            resources.getDimensionPixelSize(R.dimen.visink_tech_badge_stroke),
            context.getColor(R.color.visink_kind_badge_stroke),
          )
        }
      setCompoundDrawablesRelative(null, null, null, null)
      // Undoes the thicker glyph stroke that INVERSE sets on the shared paint.
      paint.style = Paint.Style.FILL
      paint.strokeWidth = 0f
    }

    private fun applyServer(
      @ColorInt dotColor: Int,
      compact: Boolean,
    ) {
      setTextColor(context.getColor(R.color.search_fg_1))
      typeface = ResourcesCompat.getFont(context, R.font.inter_semibold)
      setTextSize(
        TypedValue.COMPLEX_UNIT_PX,
        resources.getDimension(if (compact) R.dimen.visink_server_all_badge_text else R.dimen.visink_server_badge_text),
      )
      letterSpacing = if (compact) 0.02f else 0f
      val h = resources.getDimensionPixelSize(R.dimen.visink_server_badge_pad_h)
      val v =
        resources.getDimensionPixelSize(
          if (compact) R.dimen.visink_server_all_badge_pad_v else R.dimen.visink_server_badge_pad_v,
        )
      setPadding(h, v, h, v)
      // Clears the minimum height KIND may have set, so padding alone sizes this pill.
      minHeight = 0
      setBackgroundResource(
        if (compact) R.drawable.search_all_server_badge_background else R.drawable.search_server_badge_background,
      )
      val dotSize =
        resources.getDimensionPixelSize(
          if (compact) R.dimen.visink_server_all_dot else R.dimen.visink_server_badge_dot,
        )
      val dot =
        GradientDrawable().apply {
          shape = GradientDrawable.OVAL
          // A dotColor of 0, the default, falls back to a fixed color, so fully transparent black
          // can never be used as the dot color.
          setColor(if (dotColor == 0) 0xFF4F9EFF.toInt() else dotColor)
          setSize(dotSize, dotSize)
          // Compound drawables are drawn with the bounds they already have, so without these
          // bounds the dot would have zero size.
          setBounds(0, 0, dotSize, dotSize)
        }
      setCompoundDrawablesRelative(dot, null, null, null)
      compoundDrawablePadding = resources.getDimensionPixelSize(R.dimen.visink_server_badge_dot_gap)
      paint.style = Paint.Style.FILL
      paint.strokeWidth = 0f
    }

    private fun applyInverse() {
      setTextColor(0xFF0A0A0C.toInt())
      typeface = ResourcesCompat.getFont(context, R.font.inter_bold)
      setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.visink_mine_badge_text))
      letterSpacing = 0.04f
      val h = resources.getDimensionPixelSize(R.dimen.visink_mine_badge_pad_h)
      val v = resources.getDimensionPixelSize(R.dimen.visink_mine_badge_pad_v)
      setPadding(h, v, h, v)
      minHeight = 0
      setBackgroundResource(R.drawable.mine_recent_badge_background)
      setCompoundDrawablesRelative(null, null, null, null)
      // FILL_AND_STROKE with a half-pixel stroke thickens the glyph outlines slightly; the other
      // two routines set both values back.
      paint.style = Paint.Style.FILL_AND_STROKE
      paint.strokeWidth = 0.5f
    }
  }
