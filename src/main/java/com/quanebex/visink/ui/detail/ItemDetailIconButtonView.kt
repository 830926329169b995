/*
 * Text view that, when its text is empty and it has a compound drawable, skips normal text drawing
 * and paints that one drawable centred in its padded area; otherwise it draws as a plain text
 * view. Placement comes from centeredItemDetailIconBounds.
 */
package com.quanebex.visink.ui.detail

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** Draws only the centered compound icon when the view has no text. */
class ItemDetailIconButtonView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    override fun onDraw(canvas: Canvas) {
        val icon = visibleCompoundIcon()
        if (text.isNotEmpty() || icon == null) {
            super.onDraw(canvas)
            return
        }

        // Copies the view's drawable state so the icon's pressed or focused variants match the
        // button.
        icon.state = drawableState
        val bounds = centeredItemDetailIconBounds(
            viewWidth = width,
            viewHeight = height,
            paddingLeft = paddingLeft,
            paddingTop = paddingTop,
            paddingRight = paddingRight,
            paddingBottom = paddingBottom,
            iconWidth = icon.intrinsicWidth,
            iconHeight = icon.intrinsicHeight
        )
        icon.setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom)
        icon.draw(canvas)
    }

    /**
     * Relative drawables are checked before absolute ones, taking the first non-null in start,
     * top, end, bottom order.
     */
    private fun visibleCompoundIcon(): Drawable? =
        compoundDrawablesRelative.firstOrNull { it != null }
            ?: compoundDrawables.firstOrNull { it != null }
}
