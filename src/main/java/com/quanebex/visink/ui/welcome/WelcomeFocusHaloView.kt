package com.quanebex.visink.ui.welcome

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import com.quanebex.visink.R

/**
 * Focus ring drawn around the welcome button. It sits over the button in the layout and draws
 * the button's box, grown by an outset, while the button has focus.
 */
class WelcomeFocusHaloView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = resources.getDimension(R.dimen.welcome_cta_halo_stroke)
        color = context.getColor(R.color.welcome_cta_halo)
    }
    private val ring = RectF()
    private val outset = resources.getDimension(R.dimen.welcome_cta_halo_outset)

    init {
        alpha = 0f
    }

    /** Places the ring around [button], both taken in window coordinates. */
    fun syncToButton(button: View) {
        val own = IntArray(2).also(::getLocationInWindow)
        val target = IntArray(2).also(button::getLocationInWindow)
        val left = (target[0] - own[0]).toFloat()
        val top = (target[1] - own[1]).toFloat()
        ring.set(left, top, left + button.width, top + button.height)
        ring.inset(-outset, -outset)
        invalidate()
    }

    fun setFocusedState(focused: Boolean, animate: Boolean) {
        val target = if (focused) 1f else 0f
        animate().cancel()
        if (!animate) {
            alpha = target
            return
        }
        animate()
            .alpha(target)
            .setDuration(if (focused) 220L else 180L)
            .setInterpolator(DecelerateInterpolator())
            .start()
    }

    override fun onDraw(canvas: Canvas) {
        if (ring.isEmpty) return
        val radius = ring.height() / 2f
        canvas.drawRoundRect(ring, radius, radius, paint)
    }
}
