/*
 * Builds one portrait poster card whose look, sizes and view ids change with a
 * VisInkPortraitCardSurface value. The constructor inflates the layout, caches its children and
 * reads the surface from XML. applySurface then sets the corner clip, the title placement, the
 * per-surface sizes and ids, and the focus ring. Callers fill the card through the bind methods.
 * The meta row and the two tech badges come from ViewStubs and are inflated only when first
 * needed. bindImage skips a Coil request it has already started for the same key, and focus,
 * selection and measure passes all pass through syncFocusChrome and pinFocusChromeToPoster so the
 * ring and the lift follow the poster.
 */
package com.quanebex.visink.ui.card

import android.content.Context
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.res.use
import coil.Coil
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import coil.size.Scale
import coil.size.ViewSizeResolver
import coil.util.CoilUtils
import com.quanebex.visink.R
import com.quanebex.visink.ui.HomeSkeletonView
import java.util.Locale

/** Portrait poster card shared by the home, library, search, person, detail and mine surfaces. */
class VisInkPortraitCardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Picks which lazily inflated tech badge bindTechBadge writes. Each slot has its own ViewStub,
     * so binding one never inflates the other.
     */
    enum class TechSlot { TOP_TRAILING, BOTTOM_TRAILING }

    /**
     * Picks between topLeadingBadge and topTrailingOverlay. Unlike the tech badges, both exist
     * from inflation.
     */
    enum class OverlaySlot { TOP_LEADING, TOP_TRAILING }

    /**
     * Cached once in bindChildren from the inflated layout. Callers can read these views but not
     * replace them, and remapIds may change their ids on every applySurface.
     */
    lateinit var artHost: FrameLayout
        private set
    lateinit var art: FrameLayout
        private set
    lateinit var image: ImageView
        private set
    lateinit var shade: VisInkPortraitArtShadeView
        private set
    lateinit var overlayTitle: TextView
        private set
    lateinit var titleBelow: TextView
        private set
    lateinit var subtitleBelow: TextView
        private set
    lateinit var progress: ProgressBar
        private set

    lateinit var topLeadingBadge: VisInkOverlayBadgeView
        private set
    lateinit var topTrailingOverlay: VisInkOverlayBadgeView
        private set
    lateinit var focusChrome: VisInkPortraitFocusChromeView
        private set

    /**
     * A ViewStub can be inflated only once because it leaves the hierarchy afterwards. The ensure
     * methods therefore check the target property's isInitialized before touching these stubs.
     */
    private lateinit var topTrailingTechStub: ViewStub
    private lateinit var bottomTrailingTechStub: ViewStub
    private lateinit var metaRowStub: ViewStub

    /**
     * Reading any of these before ensureMetaRow throws UninitializedPropertyAccessException.
     * remapIds writes metaRow ids on LIBRARY, LIBRARY_LEGACY and PERSON, and applySurface inflates
     * the row first only when usesBelowImageMetaRow returns true.
     */
    lateinit var metaRow: LinearLayout
        private set
    lateinit var metaText: TextView
        private set
    lateinit var metaSeparator: TextView
        private set
    lateinit var metaStar: ImageView
        private set
    lateinit var metaRating: TextView
        private set
    /**
     * Assigned by ensureTopTrailingTech or ensureBottomTrailingTech on the first non-blank label.
     * Blank labels only clear a badge that already exists.
     */
    lateinit var topTrailingTech: VisInkTechBadgeView
        private set
    lateinit var bottomTrailingTech: VisInkTechBadgeView
        private set

    /**
     * Nullable and reached through safe calls, so the card still works when a child is not found
     * by findViewById.
     */
    var artSkeleton: HomeSkeletonView? = null
        private set
    var titleSkeleton: HomeSkeletonView? = null
        private set
    var subtitleSkeleton: HomeSkeletonView? = null
        private set

    var focusAction: View? = null
        private set
    var focusActionText: TextView? = null
        private set
    var serverStripe: View? = null
        private set
    /** Meta line of the home surface. */
    var homeMeta: TextView? = null
        private set

    /**
     * Read by the bind methods and by onMeasure to choose title placement, poster sizing and
     * library focus scaling.
     */
    var surface: VisInkPortraitCardSurface = VisInkPortraitCardSurface.HOME
        private set

    /**
     * Read by the outline provider each time the outline is computed, so applySurface changing it
     * affects later outlines. It is also passed to focusChrome.configure.
     */
    private var cornerRadiusPx: Float = 0f
    /**
     * Together with imageRequestBound, this lets bindImage skip a load it already started, and
     * lets a failed or cancelled load be retried.
     */
    private var imageRequestKey: String? = null
    private var imageRequestBound: Boolean = false
    /** Poster scale for the library surface; null scales to 1.04 while focused and 1.0 otherwise. */
    var posterScaleOverride: Float? = null

    init {
        // Turning off clipping lets the focus ring, which has negative margins, and the scaled
        // library poster draw past the card's bounds.
        clipChildren = false
        clipToPadding = false
        if (Build.VERSION.SDK_INT >= 26) {
            // Hides the platform focus highlight (API 26+) so only the custom focus chrome shows
            // focus.
            defaultFocusHighlightEnabled = false
        }
        inflate(context, R.layout.view_visink_portrait_card, this)
        // Must run before applySurface, which dereferences art, shade, the titles and focusChrome.
        bindChildren()
        // An unset portraitSurface attribute gives the HOME ordinal. An out-of-range value makes
        // entries[...] throw.
        val surfaceOrdinal = context.obtainStyledAttributes(
            attrs,
            R.styleable.VisInkPortraitCardView,
        ).use { ta ->
            ta.getInt(
                R.styleable.VisInkPortraitCardView_portraitSurface,
                VisInkPortraitCardSurface.HOME.ordinal,
            )
        }
        applySurface(VisInkPortraitCardSurface.entries[surfaceOrdinal])

    }

    private fun bindChildren() {
        artHost = findViewById(R.id.portrait_art_host)
        art = findViewById(R.id.portrait_art)
        image = findViewById(R.id.portrait_image)
        shade = findViewById(R.id.portrait_shade)
        overlayTitle = findViewById(R.id.portrait_overlay_title)
        titleBelow = findViewById(R.id.portrait_title)
        subtitleBelow = findViewById(R.id.portrait_subtitle)
        progress = findViewById(R.id.portrait_progress)
        topLeadingBadge = findViewById(R.id.portrait_top_leading)
        topTrailingTechStub = findViewById(R.id.portrait_top_trailing_tech_stub)
        topTrailingOverlay = findViewById(R.id.portrait_top_trailing_overlay)
        bottomTrailingTechStub = findViewById(R.id.portrait_bottom_trailing_tech_stub)
        metaRowStub = findViewById(R.id.portrait_meta_row_stub)
        focusChrome = findViewById(R.id.portrait_focus_chrome)
        artSkeleton = findViewById(R.id.portrait_art_skeleton)
        titleSkeleton = findViewById(R.id.portrait_title_skeleton)
        subtitleSkeleton = findViewById(R.id.portrait_subtitle_skeleton)
        focusAction = findViewById(R.id.portrait_focus_action)
        focusActionText = findViewById(R.id.portrait_focus_action_text)
        serverStripe = findViewById(R.id.portrait_server_stripe)
        homeMeta = findViewById(R.id.portrait_home_meta)
    }

    /**
     * Safe to call again after construction to switch surfaces. Each call replaces the corner
     * radius, outline, title visibility, ids and focus ring geometry for the new surface.
     */
    fun applySurface(next: VisInkPortraitCardSurface) {
        surface = next
        cornerRadiusPx = resources.getDimension(cornerRes(next))
        // The outline is a rounded rect over the art's current size. With clipToOutline set, the
        // image and shade inside art get rounded corners.
        art.outlineProvider =
            object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    outline.setRoundRect(0, 0, view.width, view.height, cornerRadiusPx)
                }
            }
        art.clipToOutline = true
        // Switching visibility here only sets the defaults for the surface. bindTitle later hides
        // blank titles.
        shade.visibility = if (next.artShade) View.VISIBLE else View.GONE
        overlayTitle.visibility = if (next.titleOnImage) View.VISIBLE else View.GONE
        overlayTitle.maxLines = next.overlayTitleMaxLines
        titleBelow.visibility = if (next.titleOnImage) View.GONE else View.VISIBLE
        // Inflate the meta row up front on surfaces that show it below the image.
        if (VisInkPortraitCardPresentation.usesBelowImageMetaRow(next)) {
            ensureMetaRow()
        }
        // Order matters: applySurfaceChrome sets art's height before configureFocusChrome sizes
        // the ring from it, and remapIds needs the meta row that was inflated above.
        applySurfaceChrome(next)
        remapIds(next)
        configureFocusChrome(next)
    }

    /**
     * Writes to the overlay title or the below-image title depending on surface.titleOnImage, and
     * hides the other. A blank text also hides the target, so no empty gap is left.
     */
    fun bindTitle(text: CharSequence) {
        if (surface.titleOnImage) {
            overlayTitle.text = text
            overlayTitle.visibility = if (text.isNullOrBlank()) View.GONE else View.VISIBLE
            titleBelow.visibility = View.GONE
        } else {
            titleBelow.text = text
            titleBelow.visibility = if (text.isNullOrBlank()) View.GONE else View.VISIBLE
            overlayTitle.visibility = View.GONE
        }
    }

    /**
     * Trims the text before use, so "  2021 " shows as "2021" and all-space input counts as empty.
     * The subtitle stays hidden on surfaces that use the below-image meta row, even when text is
     * present.
     */
    fun bindSubtitle(text: CharSequence?) {
        val shown = text?.toString()?.trim().orEmpty()
        subtitleBelow.text = shown
        subtitleBelow.visibility =
            if (shown.isNotEmpty() &&
                !VisInkPortraitCardPresentation.usesBelowImageMetaRow(surface)
            ) {
                View.VISIBLE
            } else {
                View.GONE
            }
    }

    /**
     * Null, NaN or infinite fractions become 0 and hide the bar. For example, 0.456 shows 45 out
     * of 100, 1.7 is clamped to 100 and -0.2 hides the bar.
     */
    fun bindProgress(fraction: Double?) {
        val safe = fraction?.takeIf { it.isFinite() }?.coerceIn(0.0, 1.0) ?: 0.0
        if (safe > 0.0) {
            progress.visibility = View.VISIBLE
            progress.progress = (safe * 100.0).toInt().coerceIn(0, 100)
        } else {
            progress.visibility = View.GONE
        }
    }

    /**
     * qualityOverlayLabel maps the raw label first. A blank result clears an existing badge
     * without inflating a stub, while a non-blank one inflates the badge on demand.
     */
    fun bindTechBadge(label: String?, slot: TechSlot = TechSlot.TOP_TRAILING) {
        val shown = VisInkPortraitCardPresentation.qualityOverlayLabel(label)
        when (slot) {
            TechSlot.TOP_TRAILING -> {
                if (shown.isNullOrBlank()) {
                    if (::topTrailingTech.isInitialized) {
                        topTrailingTech.setLabel(null)
                    }
                } else {
                    ensureTopTrailingTech().setLabel(shown)
                    // The top-trailing tech badge and topTrailingOverlay share a corner, so
                    // showing the tech badge hides the overlay. bindOverlayBadge does the reverse.
                    topTrailingOverlay.visibility = View.GONE
                }
            }
            TechSlot.BOTTOM_TRAILING -> {
                if (shown.isNullOrBlank()) {
                    if (::bottomTrailingTech.isInitialized) {
                        bottomTrailingTech.setLabel(null)
                    }
                } else {
                    ensureBottomTrailingTech().setLabel(shown)
                }
            }
        }
    }

    /**
     * Both badge slots are inflated from the start, so binding never goes through a stub. The
     * style and the dot colour are passed straight to the badge.
     */
    fun bindOverlayBadge(
        text: String?,
        style: VisInkOverlayBadgeView.Style,
        slot: OverlaySlot = OverlaySlot.TOP_LEADING,
        dotColor: Int = 0,
    ) {
        val badge = when (slot) {
            OverlaySlot.TOP_LEADING -> topLeadingBadge
            OverlaySlot.TOP_TRAILING -> topTrailingOverlay
        }
        badge.bind(text, style, dotColor)
        // The tech badge is hidden only if it was already inflated. A tech label bound later will
        // hide the overlay again.
        if (slot == OverlaySlot.TOP_TRAILING && !text.isNullOrBlank() && ::topTrailingTech.isInitialized) {
            topTrailingTech.visibility = View.GONE
        }
    }

    /**
     * Inflates the meta row on first use on any surface. Example: leading "2019" with rating 8.46
     * shows the text, the separator, the star and "8.5". Leading null with rating 0 hides the
     * whole row.
     */
    fun bindMeta(leading: String?, rating: Double?) {
        ensureMetaRow()
        val hasLeading = !leading.isNullOrBlank()
        // Null, zero and negative ratings all count as absent.
        val hasRating = (rating ?: 0.0) > 0.0
        metaText.text = leading.orEmpty()
        metaText.visibility = if (hasLeading) View.VISIBLE else View.GONE
        metaSeparator.visibility = if (hasLeading && hasRating) View.VISIBLE else View.GONE
        metaStar.visibility = if (hasRating) View.VISIBLE else View.GONE
        metaRating.visibility = if (hasRating) View.VISIBLE else View.GONE
        if (hasRating) {
            // Locale.US keeps the decimal point as a dot whatever the device locale. The !! holds
            // because hasRating is false for null.
            metaRating.text = String.format(Locale.US, "%.1f", rating!!)
        }
        metaRow.visibility = if (!hasLeading && !hasRating) View.GONE else View.VISIBLE
    }

    fun bindServerStripe(color: Int?) {
        // Does nothing when the layout has no stripe view. A null colour hides the stripe, and any
        // other value shows it in that colour.
        val stripe = serverStripe ?: return
        if (color == null) {
            stripe.visibility = View.GONE
        } else {
            stripe.setBackgroundColor(color)
            stripe.visibility = View.VISIBLE
        }
    }

    fun bindImage(url: String?, fallback: Drawable, crossfadeMs: Int = 180) {
        image.background = fallback
        val trimmed = url?.trim()?.takeIf { it.isNotEmpty() }
        val requestKey = trimmed?.let { "$it|$crossfadeMs" }
        // A null URL gives a null key, so a second null bind also returns here.
        if (imageRequestBound && imageRequestKey == requestKey) {
            return
        }
        imageRequestKey = requestKey
        imageRequestBound = true
        if (trimmed == null) {
            // Cancels any in-flight Coil request aimed at this ImageView so a late result cannot
            // overwrite the cleared image.
            CoilUtils.dispose(image)
            image.setImageDrawable(null)
            return
        }
        val loader = Coil.imageLoader(image.context)
        // The size comes from ViewSizeResolver(art), which waits for the poster container to be
        // measured so the decode matches its size. Scale.FILL crops to fill that size.
        val request = ImageRequest.Builder(image.context)
            .data(trimmed)
            .target(image)
            .size(ViewSizeResolver(art))
            .scale(Scale.FILL)
            .crossfade(crossfadeMs)
            .placeholder(fallback)
            .error(fallback)
            .listener(
                object : ImageRequest.Listener {
                    override fun onStart(request: ImageRequest) = Unit

                    override fun onSuccess(
                        request: ImageRequest,
                        result: SuccessResult,
                    ) = Unit

                    override fun onError(
                        request: ImageRequest,
                        result: ErrorResult,
                    ) {
                        // Compared against the current key because a request for an earlier URL
                        // can fail after a newer bind. Only the matching request clears the flag
                        // so the next bind retries.
                        if (imageRequestKey == requestKey) {
                            imageRequestBound = false
                        }
                    }

                    override fun onCancel(request: ImageRequest) {
                        if (imageRequestKey == requestKey) {
                            imageRequestBound = false
                        }
                    }
                },
            )
            .build()
        loader.enqueue(request)
    }

    /**
     * The skeletons replace the art on every surface, but the title and subtitle skeletons appear
     * only where titles sit below the image.
     */
    fun setPlaceholder(placeholder: Boolean) {
        artSkeleton?.visibility = if (placeholder) View.VISIBLE else View.GONE
        titleSkeleton?.visibility =
            if (placeholder && !surface.titleOnImage) View.VISIBLE else View.GONE
        subtitleSkeleton?.visibility =
            if (placeholder && !surface.titleOnImage) View.VISIBLE else View.GONE
        if (placeholder) {
            image.visibility = View.GONE
            overlayTitle.visibility = View.GONE
            titleBelow.visibility = View.GONE
            subtitleBelow.visibility = View.GONE
            progress.visibility = View.GONE
            focusAction?.visibility = View.GONE
        } else {
            // Leaving placeholder mode only brings back the image. Titles, subtitle, progress and
            // the focus action come back through their bind calls.
            image.visibility = View.VISIBLE
        }
    }

    /**
     * Selection from this call is stored on focusChrome and art, not on the card. syncFocusChrome
     * treats focusChrome.isSelected like focus.
     */
    fun setPersonFocusSelected(selected: Boolean) {
        focusChrome.isSelected = selected
        art.isSelected = selected
        syncFocusChrome()
    }

    /**
     * On matchWidthArt surfaces the poster keeps a 2:3 ratio from the available width. For
     * example, 200 px of content width gives a 300 px tall art. The height is set before
     * super.onMeasure so this same pass measures children with it.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (surface.matchWidthArt) {
            val w = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
            if (w > 0) {
                val h = (w * 1.5f).toInt()
                val lp = art.layoutParams
                // Layout params are reassigned only when the height changes, because assigning
                // them requests another layout.
                if (lp.height != h) {
                    lp.height = h
                    art.layoutParams = lp
                }
            }
        }
        // Runs before super.onMeasure so the ring's new height and margins apply in this pass.
        pinFocusChromeToPoster()
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Pressed, selected and other state changes can start or end the focus look, so the chrome is
     * synced on every change.
     */
    override fun drawableStateChanged() {
        super.drawableStateChanged()
        syncFocusChrome()
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        syncFocusChrome()
    }

    /** Lights the focus ring and lifts the card while it is focused or selected. */
    private fun syncFocusChrome() {
        // Returns early because state callbacks can arrive before bindChildren has cached
        // focusChrome.
        if (!::focusChrome.isInitialized) return
        // Any of focus, the card's own selection or the person-style selection on focusChrome
        // makes the card active.
        val active = isFocused || isSelected || focusChrome.isSelected
        focusChrome.setActive(active)
        // Raising translationZ lets the active card draw above its neighbours and cast a larger
        // shadow.
        translationZ = if (active) {
            resources.getDimension(R.dimen.visink_portrait_focus_elevation)
        } else {
            0f
        }
        if (surface == VisInkPortraitCardSurface.LIBRARY) {
            applyLibraryPosterFocus(active)
        }
    }

    /**
     * The target scale is the override if set, otherwise 1.04 when active and 1.0 when not. For
     * example, an override of 1.1 keeps the poster at 1.1 even when it loses focus.
     */
    private fun applyLibraryPosterFocus(active: Boolean) {
        val target = posterScaleOverride ?: if (active) LIBRARY_POSTER_FOCUS_SCALE else 1f
        val liftZ = if (active) resources.getDimension(R.dimen.visink_portrait_focus_elevation) else 0f
        // A running poster animation is cancelled first so it cannot overwrite the scale set here.
        // Nothing changes when the scale already matches.
        if (artHost.scaleX != target) {
            artHost.animate().cancel()
            artHost.scaleX = target
            artHost.scaleY = target
        }
        artHost.translationZ = liftZ
        // Only the poster scales; the card itself stays at 1x.
        scaleX = 1f
        scaleY = 1f
    }

    /**
     * Pins the ring with the new surface's bleed and then configures it. Configuring again even
     * when the pin returned early keeps the ring in step with a changed corner radius.
     */
    private fun configureFocusChrome(next: VisInkPortraitCardSurface) {
        pinFocusChromeToPoster(next)
        focusChrome.configure(cornerRadiusPx, focusChromeBleedPx(next).toFloat())
    }

    /**
     * Pins the focus ring to the poster; its height is the poster height plus 2×[focusChromeBleedPx].
     */
    private fun pinFocusChromeToPoster(next: VisInkPortraitCardSurface = surface) {
        // Also reached from onMeasure, so it returns early until both views are cached.
        if (!::focusChrome.isInitialized || !::art.isInitialized) return
        val posterHeight = posterHeightPx()
        // Without a known poster height there is nothing to pin to, so the next measure pass tries
        // again.
        if (posterHeight <= 0) return
        val bleedPx = focusChromeBleedPx(next)
        val lp = focusChrome.layoutParams as FrameLayout.LayoutParams
        // Example: a 300 px poster with a 6 px bleed gives a 312 px ring with -6 px margins on
        // each side, so the ring extends 6 px past every edge.
        val desiredHeight = posterHeight + bleedPx * 2
        // Returning when nothing changed avoids reassigning layout params inside onMeasure, which
        // would request another layout.
        if (lp.height == desiredHeight &&
            lp.gravity == Gravity.TOP &&
            lp.topMargin == -bleedPx &&
            lp.bottomMargin == -bleedPx &&
            lp.leftMargin == -bleedPx &&
            lp.rightMargin == -bleedPx
        ) {
            return
        }
        lp.width = FrameLayout.LayoutParams.MATCH_PARENT
        lp.height = desiredHeight
        lp.gravity = Gravity.TOP
        lp.setMargins(-bleedPx, -bleedPx, -bleedPx, -bleedPx)
        focusChrome.layoutParams = lp
        focusChrome.configure(cornerRadiusPx, bleedPx.toFloat())
    }

    /**
     * Uses the measured height first, then the laid-out height, then a positive layout-param
     * height. MATCH_PARENT (-1) and WRAP_CONTENT (-2) are not positive, so they give 0.
     */
    private fun posterHeightPx(): Int =
        when {
            art.measuredHeight > 0 -> art.measuredHeight
            art.height > 0 -> art.height
            else ->
                art.layoutParams?.height?.takeIf { it > 0 }
                    ?: 0
        }

    /**
     * The per-surface bleed comes from VisInkPortraitCardPresentation, which gets the search ring
     * bleed and the focus stroke width in pixels.
     */
    private fun focusChromeBleedPx(next: VisInkPortraitCardSurface): Int =
        VisInkPortraitCardPresentation.focusChromeBleedPx(
            next,
            resources.getDimensionPixelSize(R.dimen.search_result_focus_ring_bleed),
            resources.getDimensionPixelSize(R.dimen.visink_portrait_focus_stroke),
        )

    /**
     * The foreground is cleared on every surface, but sizes, backgrounds and typefaces are set
     * only for the surface being applied.
     */
    private fun applySurfaceChrome(next: VisInkPortraitCardSurface) {
        art.foreground = null
        when (next) {
            VisInkPortraitCardSurface.HOME -> {
                art.layoutParams =
                    art.layoutParams.apply {
                        width = LayoutParams.MATCH_PARENT
                        height = resources.getDimensionPixelSize(R.dimen.home_portrait_card_height)
                    }
                art.setBackgroundResource(R.drawable.home_portrait_art_plate)
                titleBelow.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.home_portrait_title_text_size),
                )
            }
            VisInkPortraitCardSurface.MINE -> {
                art.layoutParams =
                    art.layoutParams.apply {
                        height = resources.getDimensionPixelSize(R.dimen.mine_recent_image_height)
                    }
                art.setBackgroundResource(R.drawable.mine_recent_art_clip_background)
                // MINE uses very small fixed sp sizes. Hinting is off and subpixel text is on for
                // both titles so glyphs place smoothly at those sizes.
                titleBelow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9.5f)
                subtitleBelow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 7.5f)
                titleBelow.paint.hinting = Paint.HINTING_OFF
                titleBelow.paint.isSubpixelText = true
                subtitleBelow.paint.hinting = Paint.HINTING_OFF
                subtitleBelow.paint.isSubpixelText = true
            }
            VisInkPortraitCardSurface.SEARCH -> {
                overlayTitle.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.search_art_title_text_size),
                )
                subtitleBelow.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.search_card_sub_text_size),
                )
            }
            VisInkPortraitCardSurface.SEARCH_ALL -> {
                overlayTitle.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.search_all_art_title_text_size),
                )
                subtitleBelow.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.search_all_card_meta_text_size),
                )
            }
            VisInkPortraitCardSurface.LIBRARY -> {
                art.setBackgroundResource(R.drawable.libcat_card_poster_fallback)
                overlayTitle.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.libcat_card_title_text_size),
                )
                overlayTitle.typeface =
                    Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD)
            }
            VisInkPortraitCardSurface.LIBRARY_LEGACY -> {
                art.setBackgroundResource(R.drawable.library_poster_background)
                overlayTitle.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.library_card_title_text_size),
                )
            }
            VisInkPortraitCardSurface.PERSON -> {
                overlayTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.5f)
                overlayTitle.typeface =
                    Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD)
            }
            VisInkPortraitCardSurface.DETAIL_SIMILAR -> {
                art.layoutParams =
                    art.layoutParams.apply {
                        height =
                            resources.getDimensionPixelSize(R.dimen.item_detail_similar_image_height)
                    }
                art.setBackgroundResource(R.drawable.item_detail_poster_plate)
                // The poster plate on this surface is set with zero padding, so the image fills
                // the art up to the rounded outline.
                art.setPadding(0, 0, 0, 0)
                titleBelow.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.item_detail_similar_title_size),
                )
                subtitleBelow.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.item_detail_similar_support_size),
                )
            }
        }
    }

    /**
     * Gives the shared children the ids each surface uses. For example, on HOME R.id.card_image
     * resolves to image and titleBelow takes R.id.card_overlay_title. Children not named for a
     * surface keep their previous id.
     */
    private fun remapIds(next: VisInkPortraitCardSurface) {
        when (next) {
            VisInkPortraitCardSurface.HOME -> {
                art.id = R.id.card_art
                image.id = R.id.card_image
                progress.id = R.id.card_progress
                titleBelow.id = R.id.card_overlay_title
                subtitleBelow.id = R.id.card_subtitle
                artSkeleton?.id = R.id.card_skeleton
                titleSkeleton?.id = R.id.card_title_skeleton
                subtitleSkeleton?.id = R.id.card_subtitle_skeleton
                focusAction?.id = R.id.card_focus_action
                focusActionText?.id = R.id.card_focus_action_text
                homeMeta?.id = R.id.card_meta
            }
            VisInkPortraitCardSurface.MINE -> {
                art.id = R.id.mine_recent_art
                image.id = R.id.mine_recent_image
                shade.id = R.id.mine_recent_art_shade
                topTrailingOverlay.id = R.id.mine_recent_badge
                titleBelow.id = R.id.mine_recent_title
                subtitleBelow.id = R.id.mine_recent_subtitle
            }
            VisInkPortraitCardSurface.SEARCH -> {
                artHost.id = R.id.search_poster_host
                art.id = R.id.search_poster
                image.id = R.id.search_poster_img
                shade.id = R.id.search_art_shade
                topLeadingBadge.id = R.id.search_server_badge
                overlayTitle.id = R.id.search_art_title_text
                subtitleBelow.id = R.id.search_card_sub
                focusChrome.id = R.id.search_result_focus_ring
            }
            VisInkPortraitCardSurface.SEARCH_ALL -> {
                artHost.id = R.id.search_all_poster_host
                art.id = R.id.search_all_poster
                image.id = R.id.search_all_poster_image
                shade.id = R.id.search_all_art_shade
                serverStripe?.id = R.id.search_all_server_stripe
                topLeadingBadge.id = R.id.search_all_server_badge
                overlayTitle.id = R.id.search_all_art_title
                subtitleBelow.id = R.id.search_all_card_meta
                focusChrome.id = R.id.search_all_card_focus_ring
            }
            VisInkPortraitCardSurface.LIBRARY -> {
                art.id = R.id.libcat_card_poster
                image.id = R.id.libcat_card_image
                overlayTitle.id = R.id.libcat_card_title
                metaRow.id = R.id.libcat_card_meta_container
                metaText.id = R.id.libcat_card_meta
                metaSeparator.id = R.id.libcat_card_meta_separator
                metaStar.id = R.id.libcat_card_star
                metaRating.id = R.id.libcat_card_rating
            }
            VisInkPortraitCardSurface.LIBRARY_LEGACY -> {
                art.id = R.id.library_card_poster_wrap
                image.id = R.id.library_card_image
                overlayTitle.id = R.id.library_card_overlay_title
                metaRow.id = R.id.library_card_meta_row
                metaText.id = R.id.library_card_subtitle
                metaSeparator.id = R.id.library_card_meta_dot
                metaStar.id = R.id.library_card_star
                metaRating.id = R.id.library_card_rating
            }
            VisInkPortraitCardSurface.PERSON -> {
                artHost.id = R.id.person_film_image_container
                image.id = R.id.person_film_image
                overlayTitle.id = R.id.person_film_title
                topLeadingBadge.id = R.id.person_film_kind
                progress.id = R.id.person_film_progress
                metaRow.id = R.id.person_film_meta
                metaText.id = R.id.person_film_year
                metaSeparator.id = R.id.person_film_meta_separator
                metaStar.id = R.id.person_film_star
                metaRating.id = R.id.person_film_rating
                focusChrome.id = R.id.person_film_focus_ring
            }
            VisInkPortraitCardSurface.DETAIL_SIMILAR -> {
                art.id = R.id.item_detail_card_surface
                image.id = R.id.card_image
                shade.id = R.id.item_detail_card_art_shade
                progress.id = R.id.card_progress
                topLeadingBadge.id = R.id.card_badge
                titleBelow.id = R.id.card_title
                subtitleBelow.id = R.id.card_subtitle
            }
        }
        // Tech badges are remapped separately because they may not be inflated yet. The ensure
        // methods call this again once they are.
        remapTechnicalBadgeIds(next)
    }

    /**
     * After the first inflation the new badge gets its id for the current surface right away,
     * because the earlier remap skipped it.
     */
    private fun ensureTopTrailingTech(): VisInkTechBadgeView {
        if (!::topTrailingTech.isInitialized) {
            topTrailingTech = topTrailingTechStub.inflate() as VisInkTechBadgeView
            remapTechnicalBadgeIds(surface)
        }
        return topTrailingTech
    }

    private fun ensureBottomTrailingTech(): VisInkTechBadgeView {
        if (!::bottomTrailingTech.isInitialized) {
            bottomTrailingTech = bottomTrailingTechStub.inflate() as VisInkTechBadgeView
            remapTechnicalBadgeIds(surface)
        }
        return bottomTrailingTech
    }

    /**
     * Safe to call repeatedly: once metaRow is set, the stub is never inflated again.
     */
    private fun ensureMetaRow() {
        if (::metaRow.isInitialized) return
        metaRow = metaRowStub.inflate() as LinearLayout
        metaText = metaRow.findViewById(R.id.portrait_meta)
        metaSeparator = metaRow.findViewById(R.id.portrait_meta_separator)
        metaStar = metaRow.findViewById(R.id.portrait_meta_star)
        metaRating = metaRow.findViewById(R.id.portrait_meta_rating)
    }

    /**
     * Ids apply only to badges that have been inflated. Surfaces not listed fall back to the
     * generic portrait ids.
     */
    private fun remapTechnicalBadgeIds(next: VisInkPortraitCardSurface) {
        if (::topTrailingTech.isInitialized) {
            topTrailingTech.id =
                when (next) {
                    VisInkPortraitCardSurface.LIBRARY -> R.id.libcat_card_hdr_badge
                    VisInkPortraitCardSurface.LIBRARY_LEGACY -> R.id.library_card_badge
                    VisInkPortraitCardSurface.PERSON -> R.id.person_film_quality
                    VisInkPortraitCardSurface.SEARCH_ALL -> R.id.search_all_tech_badge
                    else -> R.id.portrait_top_trailing_tech
                }
        }
        if (::bottomTrailingTech.isInitialized) {
            bottomTrailingTech.id =
                when (next) {
                    VisInkPortraitCardSurface.SEARCH_ALL -> R.id.search_all_tech_badge
                    else -> R.id.portrait_bottom_trailing_tech
                }
        }
    }

    /**
     * Each surface reads its own corner dimension. applySurface resolves it to pixels with
     * getDimension, keeping fractional values.
     */
    private fun cornerRes(next: VisInkPortraitCardSurface): Int =
        when (next) {
            VisInkPortraitCardSurface.HOME -> R.dimen.home_portrait_card_corner
            VisInkPortraitCardSurface.MINE -> R.dimen.mine_recent_art_corner
            VisInkPortraitCardSurface.SEARCH -> R.dimen.search_poster_corner
            VisInkPortraitCardSurface.SEARCH_ALL -> R.dimen.search_all_card_radius
            VisInkPortraitCardSurface.LIBRARY -> R.dimen.libcat_card_radius
            VisInkPortraitCardSurface.LIBRARY_LEGACY -> R.dimen.library_card_corner
            VisInkPortraitCardSurface.PERSON -> R.dimen.person_detail_film_card_corner
            VisInkPortraitCardSurface.DETAIL_SIMILAR -> R.dimen.item_detail_similar_corner
        }

    private companion object {
        /**
         * On a 200 px wide poster this scale gives 208 px when focused.
         */
        const val LIBRARY_POSTER_FOCUS_SCALE = 1.04f
    }
}
