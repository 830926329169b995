/*
 * Draws one string as a cached filled Path rather than drawing text each frame. The shape setters
 * (word, typeface, size, letter spacing) return early on an unchanged value and otherwise call
 * rebuildPath. rebuildPath regenerates wordPath, recomputes wordInkBounds and requests layout and
 * redraw, while a color change only invalidates. onMeasure sizes the view from wordInkBounds, and
 * onDraw shifts the canvas so the bounds' top-left corner lands at the view origin. Path
 * coordinates put the baseline at y = 0, so the top of the bounds is negative.
 */
package com.quanebex.visink.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * 品牌字标：把整串文字的矢量轮廓一次性生成为 [Path] 并缓存。
 *
 * 在文字、字体、字号或字距变化时重新生成 Path，
 * 之后 [onDraw] 只做 drawPath，颜色切换不会重新生成轮廓。
 *
 * 字符间距通过 [Paint.setLetterSpacing] 设置（getTextPath 生成的轮廓已包含字距）。
 * 布局包框取轮廓边界、字体度量与 measureText 宽度的并集，再向外留出 INK_GUARD_PX。
 */
class BrandWordmarkView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /** 文本内容；默认为空。修改会触发重新生成轮廓。 */
    private var word: String = ""

    fun setWord(value: String) {
        if (word == value) return
        word = value
        // The word doubles as contentDescription so screen readers can announce text that is only
        // drawn as a path.
        contentDescription = value
        rebuildPath()
    }

    fun setTypeface(typeface: Typeface?) {
        if (textPaint.typeface == typeface) return
        textPaint.typeface = typeface
        rebuildPath()
    }

    fun setTextColor(color: Int) {
        if (textPaint.color == color) return
        textPaint.color = color
        invalidate()
    }

    /** 渲染字号（px），同时用于 getTextPath。 */
    fun setTextSizePx(size: Float) {
        // A tolerance compare is used, so a new size of 24.0004 against a current 24 counts as
        // unchanged and skips the rebuild.
        if (kotlin.math.abs(textPaint.textSize - size) <= FLOAT_EPSILON) return
        textPaint.textSize = size
        rebuildPath()
    }

    /** 字距（em 单位）。 */
    fun setLetterSpacingEm(value: Float) {
        if (kotlin.math.abs(textPaint.letterSpacing - value) <= FLOAT_EPSILON) return
        textPaint.letterSpacing = value
        rebuildPath()
    }

    /** 整串 [word] 轮廓的原始边界（computeBounds 结果）。 */
    private val glyphBounds = RectF()

    /** 布局与绘制用的包框，用于 onMeasure 与 onDraw 的平移。 */
    private val wordInkBounds = RectF()

    /** 整串 [word] 轮廓 [Path]：一次性生成，变色不重新生成。 */
    private val wordPath = Path()

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
        // Linear text with hinting off keeps outlines from snapping to the pixel grid, so the path
        // changes smoothly with fractional sizes.
        isLinearText = true
        // 关闭 hinting
        hinting = Paint.HINTING_OFF
        // 仅填充
        style = Paint.Style.FILL
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Rebuilds when the cached path is empty, such as before any shape setter has produced an
        // outline.
        if (wordPath.isEmpty) rebuildPath()
        // 包框尺寸向上取整，最小 1px
        val w = ceil(wordInkBounds.width()).toInt().coerceAtLeast(1)
        val h = ceil(wordInkBounds.height()).toInt().coerceAtLeast(1)
        setMeasuredDimension(
            resolveSize(w, widthMeasureSpec),
            resolveSize(h, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        if (wordPath.isEmpty) rebuildPath()
        // Path 坐标基于 (x, baseline) = (0, 0) 坐标系；平移至 (-bounds.left, -bounds.top) 让包框左上角落到画布原点
        canvas.save()
        canvas.translate(-wordInkBounds.left, -wordInkBounds.top)
        canvas.drawPath(wordPath, textPaint)
        canvas.restore()
    }

    /**
     * 重新生成轮廓：
     *  - [Paint.getTextPath] 把整串文字写入 wordPath；
     *  - 根据轮廓边界与字体度量更新 wordInkBounds。
     * 文本为空或字号不大于 0 时使用 1×1 的占位包框。
     */
    private fun rebuildPath() {
        wordPath.reset()
        if (word.isEmpty() || textPaint.textSize <= 0f) {
            glyphBounds.set(0f, 0f, 1f, 1f)
            wordInkBounds.set(glyphBounds)
            requestLayout()
            invalidate()
            return
        }
        // Drawing at origin (0, 0) puts the pen start at x = 0 and the baseline at y = 0, which
        // the translate in onDraw relies on.
        textPaint.getTextPath(word, 0, word.length, 0f, 0f, wordPath)

        wordPath.computeBounds(glyphBounds, true)
        // 左边界不大于 0、上下边界覆盖字体度量、右边界不小于 measureText 宽度，四周再外扩 INK_GUARD_PX。
        val fm = textPaint.fontMetrics
        // Example with a 1 px guard: glyph bounds (0.5, -18, 80, 5), font metrics top -22 and
        // bottom 6, and measureText 81 give ink bounds (-1, -23, 82, 7), an 83 × 30 box.
        val left = min(0f, glyphBounds.left) - INK_GUARD_PX
        val top = min(fm.top, glyphBounds.top) - INK_GUARD_PX
        val right = max(textPaint.measureText(word), glyphBounds.right) + INK_GUARD_PX
        val bottom = max(fm.bottom, glyphBounds.bottom) + INK_GUARD_PX
        wordInkBounds.set(left, top, right, bottom)
        requestLayout()
        invalidate()
    }

    private companion object {
        /** 浮点比较容差 —— 字号/字距差大于该值才视为有变化，避免无意义的重新生成。 */
        const val FLOAT_EPSILON = 0.001f
        /** 包框四周额外留白（px），防止边缘抗锯齿像素被裁切。 */
        const val INK_GUARD_PX = 1f
    }
}
