/*
 * Builds a horizontal row of a square logo image followed by a BrandWordmarkView, with logo size,
 * gap, text, color and optional child ids taken from XML attributes that fall back to dimension,
 * string and color resources. The wordmark's pixel size is never set from the attribute directly:
 * init stores it as a design size, and applyInterfaceScale multiplies it by the clamped app scale.
 * Callers change the wordmark size through that method. init calls it once with AppTypography's
 * current scale, so the first layout already uses the scaled size.
 */
package com.quanebex.visink.ui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.quanebex.visink.R
import com.quanebex.visink.ui.typography.AppTypography
import com.quanebex.visink.ui.typography.InterfaceLayoutMetrics

/**
 * 品牌标志（Logo + 品牌字标）复用控件。
 *
 *  - Logo 来自 drawable/visink_logo_vector，由 [AppCompatImageView] 渲染。
 *  - 字标由自绘 [BrandWordmarkView] 渲染：文字轮廓一次性生成矢量 Path 并缓存。
 *
 * 默认从 R.dimen.brand_logo_size / brand_gap / brand_text_size / welcome_brand_name 读取，
 * 亦可通过 XML 属性 brandLogoSize / brandGap / brandTextSize / brandText 覆盖；
 * 字标字号在运行时按全局缩放（AppTypography）等比换算。
 */
class BrandLockupView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val logoView = AppCompatImageView(context)
    private val wordmark = BrandWordmarkView(context)

    /** 字标设计基准字号（px）；字标渲染字号 = 该值 × 当前全局缩放。 */
    private var designTextSizePx: Float = 0f

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // 关闭基线对齐，子视图按垂直居中排列
        isBaselineAligned = false
        // 不裁切子视图及内边距区域
        clipChildren = false
        clipToPadding = false

        val defaultLogoSize = resources.getDimensionPixelSize(R.dimen.brand_logo_size)
        val defaultGap = resources.getDimensionPixelSize(R.dimen.brand_gap)
        val defaultTextSize = resources.getDimension(R.dimen.brand_text_size)
        val defaultText = resources.getString(R.string.welcome_brand_name)

        // Each attribute falls back to the resource value read just above; for example, a layout
        // without brandGap keeps the gap at R.dimen.brand_gap.
        val a = context.obtainStyledAttributes(attrs, R.styleable.BrandLockupView)
        val logoSize = a.getDimensionPixelSize(
            R.styleable.BrandLockupView_brandLogoSize, defaultLogoSize
        )
        val gap = a.getDimensionPixelSize(R.styleable.BrandLockupView_brandGap, defaultGap)
        val textSize = a.getDimension(R.styleable.BrandLockupView_brandTextSize, defaultTextSize)
        val brandText: String = a.getString(R.styleable.BrandLockupView_brandText) ?: defaultText
        val logoViewId = a.getResourceId(R.styleable.BrandLockupView_brandLogoViewId, View.NO_ID)
        val textViewId = a.getResourceId(R.styleable.BrandLockupView_brandTextViewId, View.NO_ID)
        val textColor = a.getColor(
            R.styleable.BrandLockupView_brandTextColor,
            ContextCompat.getColor(context, R.color.fg_1)
        )
        a.recycle()

        // Ids are assigned only when the attribute names one, so by default the children stay
        // without ids.
        if (logoViewId != View.NO_ID) logoView.id = logoViewId
        // The logo gets a logoSize × logoSize box, and CENTER_INSIDE fits the vector inside it
        // without cropping.
        logoView.layoutParams = LayoutParams(logoSize, logoSize)
        logoView.scaleType = ImageView.ScaleType.CENTER_INSIDE
        logoView.setImageResource(R.drawable.visink_logo_vector)
        // The logo is hidden from accessibility, while the wordmark exposes the brand text through
        // the contentDescription that setWord sets.
        logoView.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        addView(logoView)

        // 记录设计基准字号；实际渲染字号在 applyInterfaceScale() 中随缩放设置。
        designTextSizePx = textSize

        if (textViewId != View.NO_ID) wordmark.id = textViewId
        // The gap is a start margin on the wordmark, so in right-to-left layouts it stays between
        // logo and text.
        wordmark.layoutParams = LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
        ).apply { marginStart = gap }
        wordmark.setWord(brandText)
        wordmark.setTextColor(textColor)
        // 使用内置 Inter SemiBold 字体
        wordmark.setTypeface(ResourcesCompat.getFont(context, R.font.inter_semibold))
        wordmark.setLetterSpacingEm(-0.02f)
        addView(wordmark)

        // 按当前全局缩放初始设置字号
        applyInterfaceScale(AppTypography.currentInterfaceScale())
    }

    /**
     * 跟随应用级缩放重新设置字号（字重/颜色保持不变）。
     * 字标字号 = designTextSizePx × 限定范围后的缩放值。
     */
    fun applyInterfaceScale(appScale: Float) {
        // With designTextSizePx 20 and a clamped scale of 1.2, the wordmark renders at 24 px;
        // setTextSizePx ignores differences within 0.001, so repeating the same scale does not
        // rebuild the path.
        val scale = InterfaceLayoutMetrics.clampScale(appScale)
        wordmark.setTextSizePx(designTextSizePx * scale)
        // 字距固定为 -0.02em，不随缩放变化
        wordmark.setLetterSpacingEm(-0.02f)
    }
}
