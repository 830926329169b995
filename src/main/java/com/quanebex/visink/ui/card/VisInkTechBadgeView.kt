/*
 * Builds a horizontal badge entirely in code: a rounded, stroked background holding a fixed-height
 * icon TextView followed by a single-line label TextView. The badge starts hidden, and setLabel is
 * the only member that shows it. setLabel trims the text, hides the whole badge when nothing is
 * left, and otherwise asks MediaTechnicalDisplay.dolbyOverlayIcon for optional icon text. That
 * result decides whether the icon slot is shown, what it says and how wide it is, before the label
 * is set and the badge made visible.
 */
package com.quanebex.visink.ui.card

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.quanebex.visink.R
import com.quanebex.visink.core.media.MediaTechnicalDisplay

/** Card technical badge: an optional Dolby icon in front of a single-line label. */
class VisInkTechBadgeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    /**
     * Added before labelView, so the icon always sits to the left of the label; its LayoutParams
     * width is rewritten by setLabel on each call.
     */
    private val iconView = TextView(context)
    private val labelView = TextView(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // Padding is horizontal only; the vertical size comes from minimumHeight together with
        // CENTER_VERTICAL gravity.
        val padH = resources.getDimensionPixelSize(R.dimen.visink_tech_badge_pad_h)
        setPadding(padH, 0, padH, 0)
        minimumHeight = resources.getDimensionPixelSize(R.dimen.visink_tech_badge_height)
        background = GradientDrawable().apply {
            setColor(context.getColor(R.color.person_film_quality_badge_fill))
            cornerRadius = resources.getDimension(R.dimen.visink_tech_badge_corner)
            setStroke(
                resources.getDimensionPixelSize(R.dimen.visink_tech_badge_stroke),
                context.getColor(R.color.person_film_quality_badge_stroke)
            )
        }
        val iconHeight = resources.getDimensionPixelSize(R.dimen.visink_tech_badge_icon_height)
        val iconWidth = resources.getDimensionPixelSize(R.dimen.visink_tech_badge_icon_width)
        iconView.gravity = Gravity.CENTER
        iconView.includeFontPadding = false
        iconView.setTextColor(0xE0000000.toInt())
        iconView.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            resources.getDimension(R.dimen.visink_tech_badge_icon_text)
        )
        iconView.typeface = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD)
        iconView.background = GradientDrawable().apply {
            setColor(0xEBFFFFFF.toInt())
            // The icon's corner radius is derived from the stroke dimension times three, not from
            // the badge's corner dimension, so it follows changes to the stroke size.
            cornerRadius =
                resources.getDimension(R.dimen.visink_tech_badge_stroke) * 3
        }
        // The width given here is only the starting value; setLabel replaces it every time it
        // shows the badge.
        addView(
            iconView,
            LayoutParams(iconWidth, iconHeight).apply {
                marginEnd = resources.getDimensionPixelSize(R.dimen.visink_tech_badge_icon_gap)
            }
        )
        labelView.includeFontPadding = false
        labelView.maxLines = 1
        labelView.setTextColor(context.getColor(R.color.person_film_quality_badge_text))
        labelView.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            resources.getDimension(R.dimen.visink_tech_badge_text)
        )
        labelView.typeface = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD)
        addView(labelView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        // Hidden until setLabel receives non-blank text.
        visibility = GONE
    }

    fun setLabel(label: String?) {
        // A null, empty or whitespace-only label all become "" here and hide the badge, e.g. "  "
        // → GONE. This early return leaves the children's previous text untouched.
        val value = label?.trim().orEmpty()
        if (value.isEmpty()) {
            visibility = GONE
            return
        }
        val icon = MediaTechnicalDisplay.dolbyOverlayIcon(value)
        // A null icon hides the slot and clears its text, so a label without an icon does not keep
        // a stale icon from an earlier call.
        iconView.visibility = if (icon != null) VISIBLE else GONE
        iconView.text = icon.orEmpty()
        // Only the exact icon text "D" selects the separate width dimension; every other icon, and
        // null, uses the default icon width.
        val iconWidth = resources.getDimensionPixelSize(
            if (icon == "D") {
                R.dimen.visink_tech_badge_icon_d_width
            } else {
                R.dimen.visink_tech_badge_icon_width
            }
        )
        // The cast holds because the icon was added with LinearLayout.LayoutParams; assigning
        // layoutParams back makes the view request a new layout with the new width.
        val params = iconView.layoutParams as LayoutParams
        params.width = iconWidth
        iconView.layoutParams = params
        labelView.text = value
        visibility = VISIBLE
    }
}
