/*
 * Draws a large blurred pill-shaped halo behind a focused button, from a separate view, so the
 * glow can spread past the button's own bounds. showFor measures the button on a posted runnable,
 * stores a target rect 4% larger plus the button's scale, and invalidates. onDraw then reuses or
 * builds a bitmap keyed by size and scale, and draws it centred on that target. Bitmaps sit in an
 * LRU map capped at 4 MiB and are recycled on detach. Nothing is drawn while the window lacks
 * focus, so a focus change forces a redraw.
 */
package com.quanebex.visink.ui.detail

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import kotlin.math.ceil
import kotlin.math.roundToInt

/** Draws the large focus halo around a button from a separate view, outside the button bounds. */
class ItemDetailFocusHaloView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Shared by all three drawShadow passes; its mask filter is replaced for each pass and cleared
     * afterwards.
     */
    private val rasterPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }
    private val blitPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val target = RectF()
    private var visibleTarget = false
    private var effectScale = 1f
    // Access-ordered, so eviction drops the least recently used texture first.
    private val textureCache = LinkedHashMap<TextureKey, HaloTexture>(8, 0.75f, true)
    /**
     * Running total of allocationByteCount for the cached bitmaps, kept in step with textureCache
     * by textureFor, trimTextureCacheFor and recycleTextures.
     */
    private var retainedTextureBytes = 0

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!hasWindowFocus() || !visibleTarget || target.isEmpty) return

        // Rounds to whole pixels, at least 1, and stores scale in thousandths so near-equal floats
        // share a texture; e.g. a 200.4×48.6 target at scale 1.05 gives key (200, 49, 1050).
        val key = TextureKey(
            width = target.width().roundToInt().coerceAtLeast(1),
            height = target.height().roundToInt().coerceAtLeast(1),
            scaleMilli = (effectScale * 1000f).roundToInt()
        )
        val texture = textureFor(key)
        // The bitmap has padding on every side of the halo, so its top-left is the target centre
        // minus half the key size minus that padding.
        canvas.drawBitmap(
            texture.bitmap,
            target.centerX() - key.width / 2f - texture.padding,
            target.centerY() - key.height / 2f - texture.padding,
            blitPaint
        )
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        invalidate()
    }

    override fun onDetachedFromWindow() {
        recycleTextures()
        super.onDetachedFromWindow()
    }

    fun showFor(button: View) {
        // Posting defers the measurement until after pending layout, so both global rects reflect
        // current positions.
        post {
            val source = Rect()
            val origin = Rect()
            if (!button.isShown || !button.getGlobalVisibleRect(source) || source.isEmpty || !getGlobalVisibleRect(origin)) {
                hide()
                return@post
            }
            // Scales below 1 are raised to 1, so a shrunken button never gets a smaller blur or
            // padding than the base.
            val liveScale = button.scaleX.coerceAtLeast(1f)
            // Converts the button centre from window-global to this view's local coordinates by
            // subtracting this view's global origin.
            val centerX = (source.left + source.right) / 2f - origin.left
            val centerY = (source.top + source.bottom) / 2f - origin.top
            // E.g. a 100×40 button gives a 104×41.6 halo rect.
            val width = source.width() * FOCUS_SCALE
            val height = source.height() * FOCUS_SCALE
            val nextTarget = RectF(
                centerX - width / 2f,
                centerY - height / 2f,
                centerX + width / 2f,
                centerY + height / 2f
            )
            // An identical target and scale skip invalidation, so repeated calls for the same
            // button cause no redraw.
            if (visibleTarget && target == nextTarget && effectScale == liveScale) return@post
            effectScale = liveScale
            target.set(nextTarget)
            visibleTarget = true
            invalidate()
        }
    }

    fun hide() {
        if (!visibleTarget) return
        visibleTarget = false
        invalidate()
    }

    internal fun cachedTextureCountForTesting(): Int = textureCache.size

    internal fun cachedTextureBytesForTesting(): Int = retainedTextureBytes

    private fun textureFor(key: TextureKey): HaloTexture {
        // A hit also moves the entry to the most recent end of the access-ordered map.
        textureCache[key]?.let { return it }

        val scale = key.scaleMilli / 1000f
        // Leaves room for the widest blur plus the largest downward offset at this scale, plus a 2
        // px guard; e.g. density 2 and scale 1 give ceil(28 × 2) + 2 = 58.
        val padding = ceil((MAX_BLUR_DP + MAX_SHADOW_DY_DP) * resources.displayMetrics.density * scale).toInt() + TEXTURE_GUARD_PX
        val bitmap = Bitmap.createBitmap(
            key.width + padding * 2,
            key.height + padding * 2,
            Bitmap.Config.ARGB_8888
        )
        val haloRect = RectF(
            padding.toFloat(),
            padding.toFloat(),
            padding + key.width.toFloat(),
            padding + key.height.toFloat()
        )
        // Half the height as corner radius gives fully rounded ends.
        val radius = haloRect.height() / 2f
        Canvas(bitmap).apply {
            // Three passes: a dark shadow shifted down, a softer white glow shifted less, and a
            // tight white rim with no shift.
            drawShadow(this, haloRect, Color.argb(140, 0, 0, 0), dp(MAX_BLUR_DP) * scale, dp(MAX_SHADOW_DY_DP) * scale, radius)
            drawShadow(this, haloRect, Color.argb(41, 255, 255, 255), dp(12) * scale, dp(4.5f) * scale, radius)
            drawShadow(this, haloRect, Color.argb(51, 255, 255, 255), dp(4) * scale, 0f, radius)
        }
        val texture = HaloTexture(bitmap, padding.toFloat())
        // Trimming before insertion means the new bitmap is never the one evicted; one larger than
        // the cap is still stored once the map is empty.
        trimTextureCacheFor(bitmap.allocationByteCount)
        textureCache[key] = texture
        retainedTextureBytes += bitmap.allocationByteCount
        return texture
    }

    private fun trimTextureCacheFor(incomingBytes: Int) {
        val iterator = textureCache.entries.iterator()
        // Iteration starts at the least recently used entry and stops once the new bitmap fits.
        while (retainedTextureBytes + incomingBytes > MAX_TEXTURE_CACHE_BYTES && iterator.hasNext()) {
            val evicted = iterator.next()
            retainedTextureBytes -= evicted.value.bitmap.allocationByteCount
            evicted.value.bitmap.recycle()
            iterator.remove()
        }
    }

    private fun recycleTextures() {
        textureCache.values.forEach { it.bitmap.recycle() }
        textureCache.clear()
        retainedTextureBytes = 0
    }

    private fun drawShadow(
        canvas: Canvas,
        rect: RectF,
        color: Int,
        blur: Float,
        dy: Float,
        radius: Float
    ) {
        rasterPaint.color = color
        rasterPaint.maskFilter = BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL)
        canvas.save()
        // save and restore confine the dy shift to this pass, so later passes start from an
        // unshifted canvas.
        canvas.translate(0f, dy)
        canvas.drawRoundRect(rect, radius, radius, rasterPaint)
        canvas.restore()
        // Leaves rasterPaint without a blur between calls.
        rasterPaint.maskFilter = null
    }

    private fun dp(value: Int): Float = value * resources.displayMetrics.density
    private fun dp(value: Float): Float = value * resources.displayMetrics.density

    private companion object {
        const val FOCUS_SCALE = 1.04f
        const val TEXTURE_GUARD_PX = 2
        const val MAX_TEXTURE_CACHE_BYTES = 4 * 1024 * 1024
        const val MAX_SHADOW_DY_DP = 8f
        const val MAX_BLUR_DP = 20f
    }

    private data class HaloTexture(val bitmap: Bitmap, val padding: Float)

    private data class TextureKey(val width: Int, val height: Int, val scaleMilli: Int)
}
