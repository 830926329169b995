/*
 * Applies the app's bundled typefaces and the interface text scale to every view in a window's
 * view tree, on API 29 and up only. install stores the application context, and the first applyTo
 * lazily builds five cached Typeface objects from font resources, each with two custom fallback
 * families. attach tags a root once and registers a global-layout listener, so every later layout
 * pass walks the tree again through applyToNode. For each view,
 * TypographyApplicationPolicy.shouldApply is asked, using the stored generation and id tags,
 * whether to re-apply. setInterfaceScale bumps an atomic generation counter so that those stamps
 * no longer match. Per-view state such as base size, target size, applied size, weight key and
 * resource name lives in view tags.
 */
package com.quanebex.visink.ui.typography

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.res.Resources
import android.graphics.Typeface
import android.graphics.fonts.Font
import android.graphics.fonts.FontFamily
import android.graphics.fonts.FontStyle
import android.os.Build
import android.text.TextPaint
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.quanebex.visink.R
import com.quanebex.visink.ui.BrandLockupView
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs

/**
 * 应用字体系统（Android）。
 *
 *  - 主字体 = Inter，按字重构建（regular / medium / semibold / bold / display bold）
 *  - 字体 fallback：Inter → HarmonyOS Sans SC → Noto Sans CJK SC → 系统默认
 *  - 等宽文本（`Typeface.MONOSPACE`、tag=app_mono、地址栏等）保持原有字体
 *
 * Android TextView 通过 `textView.setTypeface(...)` 应用。
 */
object AppTypography {

    /** 字重与字形倾斜常量。 */
    private const val REGULAR_WEIGHT = 400
    private const val MEDIUM_WEIGHT = 500
    /**
     * Slant 0 is the upright value in FontStyle terms and is passed to every Font.Builder and
     * FontStyle below.
     */
    private const val SLANT_NORMAL = 0

    /** 由 [install] 注入的 application context。 */
    private var appContext: android.content.Context? = null

    /**
     * Volatile so a scale stored on one thread is seen by others; it always holds a value already
     * passed through InterfaceLayoutMetrics.clampScale.
     */
    @Volatile private var interfaceScale: Float = 1.0f
    /**
     * Stamped into each processed view's generation tag; incrementing it makes every earlier stamp
     * differ from the current value.
     */
    private val typographyGeneration = AtomicInteger(1)

    /** 保存 application context，供构建字体时使用。 */
    fun install(context: android.content.Context) {
        // Only the application context is kept, so the singleton holds no Activity; until this
        // runs, buildTypefaces returns null.
        appContext = context.applicationContext
    }

    fun attach(activity: Activity) {
        attach(activity.window.decorView)
    }

    fun attach(dialog: Dialog) {
        // A dialog without a window or decor view is silently skipped.
        dialog.window?.decorView?.let(::attach)
    }

    fun setInterfaceScale(scale: Float) {
        val normalized = InterfaceLayoutMetrics.clampScale(scale)
        // Example: if the current scale is 1.0 and the clamped value is 1.00005, the difference is
        // within SCALE_EPSILON and nothing changes, so no tree is re-walked.
        if (abs(interfaceScale - normalized) <= SCALE_EPSILON) return
        interfaceScale = normalized
        // Attached roots pick up the new generation on their next global layout, because the
        // stamps in their views are now stale.
        typographyGeneration.incrementAndGet()
    }

    fun currentInterfaceScale(): Float = interfaceScale

    fun attach(root: View) {
        // Typeface.CustomFallbackBuilder needs API 29, so below that the whole system is a no-op.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        val attached = root.getTag(R.id.tag_app_typography_attached) == true
        val generation = typographyGeneration.get()
        val appliedGeneration = root.getTag(R.id.tag_app_typography_generation) as? Int
        if (attached && appliedGeneration == generation) return
        // The attached tag ensures one listener per root; the listener re-runs applyTo on every
        // global layout, so views added later are styled too.
        if (!attached) {
            root.setTag(R.id.tag_app_typography_attached, true)
            root.viewTreeObserver.addOnGlobalLayoutListener { applyTo(root) }
        }
        // Applies right away as well, instead of waiting for the first layout callback.
        applyTo(root)
    }

    fun applyTo(root: View): Int {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return 0
        val generation = typographyGeneration.get()
        // If install never ran, this stays null; only scale and layout work then happens, and the
        // build is retried on each call.
        val typefaces = typefaces ?: buildTypefaces()
        val applied = applyToNode(root, typefaces, generation)
        // The recycler inset is reset only when at least one view was touched, so idle layout
        // passes cost just the tree walk.
        if (applied > 0) {
            HomeTypographyLayout.restoreStackedInset(root)
        }
        return applied
    }

    /** 已构建的字体缓存。 */
    private var typefaces: AppTypefaces? = null

    private fun buildTypefaces(): AppTypefaces? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        val ctx = appContext ?: return null
        // 每个字重的 fallback 链：
        //   1) Inter（首字体）
        //   2) HarmonyOS Sans SC
        //   3) Noto Sans CJK SC
        //   4) 系统默认
        return AppTypefaces.build(ctx).also {
            // The cache is stored before prewarming, so later calls reuse it.
            typefaces = it
            it.prewarmCjkFallbacks()
        }
    }

    /** 各字重的 Typeface。 */
    private data class AppTypefaces(
        val regular: Typeface,
        val medium: Typeface,
        val semibold: Typeface,
        val bold: Typeface,
        val displayBold: Typeface
    ) {
        /**
         * The three listed ids always get displayBold whatever their weight; otherwise 500, 600
         * and 700 map directly, and 400 or anything else gets regular.
         */
        fun forTextView(textView: TextView, weight: Int): Typeface = when {
            textView.id == R.id.welcome_brand_title ||
                textView.id == R.id.person_detail_name ||
                textView.id == R.id.detail_title -> displayBold
            weight == 500 -> medium
            weight == 600 -> semibold
            weight == 700 -> bold
            else -> regular
        }

        /**
         * 用一段中英文样本测量每个字体，预先加载 CJK fallback 字形。
         */
        fun prewarmCjkFallbacks() {
            val paint = TextPaint().apply { textSize = 64f }
            listOf(regular, medium, semibold, bold, displayBold).forEach { typeface ->
                paint.typeface = typeface
                paint.measureText("中文标题字体预热Ag")
            }
        }

        companion object {
            /**
             * 为每个字重构建 fallback 链：
             * Inter(weight) → HarmonyOS Sans SC → Noto Sans CJK SC。
             */
            fun build(context: android.content.Context): AppTypefaces {
                // HarmonyOS Sans SC fallback（Regular / Medium / Bold）
                val harmonyFallbackBuilder = FontFamily.Builder(
                    Font.Builder(context.resources, R.font.harmonyos_sans_sc_regular)
                        .setWeight(REGULAR_WEIGHT).setSlant(SLANT_NORMAL).build()
                ).addFont(Font.Builder(context.resources, R.font.harmonyos_sans_sc_medium)
                    .setWeight(MEDIUM_WEIGHT).setSlant(SLANT_NORMAL).build())
                    .addFont(Font.Builder(context.resources, R.font.harmonyos_sans_sc_bold)
                        .setWeight(700).setSlant(SLANT_NORMAL).build())
                val harmonyFallback = harmonyFallbackBuilder.build()
                // Noto Sans CJK SC fallback
                val notoFallbackBuilder = FontFamily.Builder(
                    Font.Builder(context.resources, R.font.noto_sans_cjk_sc_regular)
                        .setWeight(REGULAR_WEIGHT).setSlant(SLANT_NORMAL).build()
                )
                val notoFallback = notoFallbackBuilder.build()

                // Each weight gets a one-font primary family; setStyle lets the fallback families
                // pick their closest face, so a 600 request takes the nearest of the harmony faces
                // at 400, 500 and 700.
                fun buildForWeight(resId: Int, weight: Int): Typeface {
                    val fontFamily = FontFamily.Builder(
                        Font.Builder(context.resources, resId)
                            .setWeight(weight).setSlant(SLANT_NORMAL).build()
                    ).build()
                    val style = FontStyle(weight, SLANT_NORMAL)
                    return Typeface.CustomFallbackBuilder(fontFamily)
                        .addCustomFallback(harmonyFallback)
                        .addCustomFallback(notoFallback)
                        .setStyle(style)
                        .build()
                }

                // bold and displayBold share weight 700 but come from different font resources.
                return AppTypefaces(
                    regular = buildForWeight(R.font.inter_regular, REGULAR_WEIGHT),
                    medium = buildForWeight(R.font.inter_medium, MEDIUM_WEIGHT),
                    semibold = buildForWeight(R.font.inter_semibold, 600),
                    bold = buildForWeight(R.font.inter_bold, 700),
                    displayBold = buildForWeight(R.font.inter_display_bold, 700)
                )
            }
        }
    }

    /**
     * Compared with the view's plain tag, not a keyed tag.
     */
    private const val APP_MONO_TAG = "app_mono"

    private const val SCALE_EPSILON = 0.0001f

    /** 递归应用字体与界面缩放，返回本次实际处理的 view 数量。 */
    private fun applyToNode(view: View, typefaces: AppTypefaces?, generation: Int): Int {
        var touched = 0
        val textView = view as? TextView
        val appliedGeneration = view.getTag(R.id.tag_app_typography_generation) as? Int
        val appliedViewId = view.getTag(R.id.tag_app_typography_applied_id) as? Int
        val currentViewId = view.id
        if (TypographyApplicationPolicy.shouldApply(
                appliedGeneration = appliedGeneration,
                currentGeneration = generation,
                appliedId = appliedViewId,
                currentId = currentViewId,
                externalTextSizeChanged = textView?.let(::hasExternalTextSizeChanged) == true
            )
        ) {
            // capture runs before the typeface and size update and apply runs after it.
            InterfaceTypographyLayout.capture(view)
            if (textView != null && typefaces != null) {
                applyToTextView(textView, typefaces)
            }
            InterfaceTypographyLayout.apply(view)
            if (view is BrandLockupView) {
                view.applyInterfaceScale(interfaceScale)
            }
            // Stamping both generation and id lets the next pass tell whether this view is
            // current, or has since been given another id.
            view.setTag(R.id.tag_app_typography_generation, generation)
            view.setTag(R.id.tag_app_typography_applied_id, view.id)
            touched += 1
        }
        // Children are visited even when the parent itself was skipped, so new children under an
        // unchanged container still get styled.
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                touched += applyToNode(view.getChildAt(i), typefaces, generation)
            }
        }
        return touched
    }

    private fun applyToTextView(textView: TextView, typefaces: AppTypefaces) {
        val brandLockup = textView.parent is BrandLockupView
        val original = textView.textSize
        val baseSize = textView.getTag(R.id.tag_app_typography_base_size) as? Float
        val externalChange = hasExternalTextSizeChanged(textView)
        // Example: with no base tag and textSize 42px, the base becomes 42. If effectiveScale
        // returns 1.2, the target is 50.4. If other code later sets 30px, the size is seen as an
        // external change and 30 becomes the new base.
        val fallbackBaseSize = if (baseSize == null || externalChange) original else baseSize
        if (baseSize == null || externalChange) {
            textView.setTag(R.id.tag_app_typography_base_size, original)
        }

        val targetSize = fallbackBaseSize *
            InterfaceTypographyPolicy.effectiveScale(resourceEntryName(textView), interfaceScale)
        val appliedSize = textView.getTag(R.id.tag_app_typography_target_size) as? Float
        // A 0.1px tolerance keeps float rounding from calling setTextSize on every pass.
        val sizeChanged = appliedSize == null || abs(appliedSize - targetSize) > 0.1f
        if (sizeChanged) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetSize)
            // The applied-size tag is written only when the size is really set;
            // hasExternalTextSizeChanged compares the live size against it.
            textView.setTag(R.id.tag_app_typography_applied_size, targetSize)
        }
        textView.setTag(R.id.tag_app_typography_target_size, targetSize)

        // 品牌 lockup 内的文字、MONOSPACE 文本以及 tag=app_mono 等等宽 UI 文本不切 family，
        // 保持原有字面与 baseline。
        if (!brandLockup && textView.typeface != Typeface.MONOSPACE && !isAppMonoText(textView)) {
            // After a typeface from this class is set, its own weight reads back into the same
            // bucket, so later passes pick the same face.
            val weight = resolveWeight(textView)
            // 已应用字体的标记键：weight * 10。
            val key = weight * 10
            val newTypeface = typefaces.forTextView(textView, weight)
            // Example: a medium face is stored with key 5000. It is reassigned only if the key or
            // the typeface instance differs, which avoids redundant setTypeface calls.
            if (textView.getTag(R.id.tag_app_typography_key) != key ||
                textView.typeface != newTypeface
            ) {
                textView.typeface = newTypeface
                textView.setTag(R.id.tag_app_typography_key, key)
            }
        }
        // A forced measure is requested only when this pass changed the text size.
        AdaptiveTextLayout.attach(textView, forceMeasure = sizeChanged)
    }

    private data class ResourceNameCache(val id: Int, val name: String)

    internal fun resourceEntryName(view: View): String {
        val id = view.id
        val cached = view.getTag(R.id.tag_app_typography_resource_name) as? ResourceNameCache
        /**
         * The cached name is reused only while the view id is unchanged; a new id triggers a new
         * lookup.
         */
        if (cached != null && cached.id == id) return cached.name
        val name = if (TypographyApplicationPolicy.shouldResolveResourceName(id)) {
            try {
                // A missing resource yields an empty name, which is also cached so the lookup is
                // not retried for this id.
                view.resources.getResourceEntryName(id)
            } catch (_: Resources.NotFoundException) {
                ""
            }
        } else ""
        view.setTag(R.id.tag_app_typography_resource_name, ResourceNameCache(id, name))
        return name
    }

    private fun hasExternalTextSizeChanged(textView: TextView): Boolean {
        val baseSize = textView.getTag(R.id.tag_app_typography_base_size) as? Float
        val appliedSize = textView.getTag(R.id.tag_app_typography_applied_size) as? Float
        // Example: with an applied size of 50.4 and a current size of 30, the gap is over 0.5px,
        // so this counts as an external change if native autosize is off.
        return baseSize != null &&
            appliedSize != null &&
            abs(textView.textSize - appliedSize) > 0.5f &&
            // 原生 autoSize 已接管 textSize 时，textView.textSize 会波动；
            // 不要把系统自适应结果误判成用户改了字号，否则会把倍增写回 base。
            !hasNativeAutoSize(textView)
    }

    /**
     * Matches either the plain tag string or one of the two address-style ids.
     */
    private fun isAppMonoText(textView: TextView): Boolean =
        textView.tag == APP_MONO_TAG ||
            textView.id == R.id.address_text ||
            textView.id == R.id.recent_url

    /**
     * autoSizeTextType exists only from API 26, so older devices report no native autosize.
     */
    private fun hasNativeAutoSize(textView: TextView): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            textView.autoSizeTextType != TextView.AUTO_SIZE_TEXT_TYPE_NONE

    /**
     * 把现有 textView 的 typeface 映射成最近的字重档位（400 / 500 / 600 / 700）。
     * API 28+ 直接读取 Typeface 的 weight；旧设备退化成 bold 判断。
     */
    private fun resolveWeight(textView: TextView): Int {
        val tf = textView.typeface
        val weight = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // A null typeface counts as regular.
            tf?.weight ?: REGULAR_WEIGHT
        } else if (tf?.isBold == true || textView.paint?.isFakeBoldText == true) {
            700
        } else REGULAR_WEIGHT
        // Example: 550 becomes 600 and 549 becomes 500; 650 or more becomes 700, and below 450
        // becomes 400.
        return when {
            weight >= 650 -> 700
            weight >= 550 -> 600
            weight >= 450 -> 500
            else -> 400
        }
    }
}
