/*
 * Binds one horizontal shelf of home cards and loads their artwork with Coil only near the focused
 * card. Focus on a card moves artworkAnchorIndex, and updateArtworkAnchor then notifies just the
 * positions entering the load window with an artwork payload; the payload path rebinds artwork
 * alone. Each view holder keeps a request generation plus pending and loaded keys, so callbacks
 * from superseded or cancelled requests are ignored and an image already shown for the same key is
 * not reloaded. A card shows either a single image or a four-slot collage, with a generated
 * fallback drawable behind it and skeleton views for placeholders.
 */
package com.quanebex.visink.ui

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import coil.size.Scale
import coil.util.CoilUtils
import com.quanebex.visink.R
import com.quanebex.visink.core.artwork.ArtworkResource
import com.quanebex.visink.core.media.MediaMetadataDisplay
import com.quanebex.visink.ui.artwork.VisInkArtworkFallbackDrawable
import com.quanebex.visink.ui.card.VisInkPortraitCardView
import kotlin.ranges.IntRange

/**
 * Transition factories given 180 for single-card images and 140 for collage slots.
 */
internal val HOME_CARD_IMAGE_TRANSITION = HomeCacheStableCrossfadeFactory(durationMillis = 180)

internal val HOME_COLLAGE_IMAGE_TRANSITION = HomeCacheStableCrossfadeFactory(140)

/**
 * Returns the parts of newWindow that were not in oldWindow, leading part first. Example: old
 * 3..12 and new 5..14 give 13..14, while old 5..14 and new 3..12 give 3..4. Disjoint windows such
 * as 0..5 then 10..15 give all of 10..15.
 */
internal fun homeArtworkEnteringRanges(oldWindow: IntRange, newWindow: IntRange): List<IntRange> = buildList {
    val previousStart = minOf(newWindow.last, oldWindow.first - 1)
    if (newWindow.first <= previousStart) add(newWindow.first..previousStart)
    val nextStart = maxOf(newWindow.first, oldWindow.last + 1)
    if (nextStart <= newWindow.last) add(nextStart..newWindow.last)
}

class HomeShelfCardAdapter(
    private val onClick: (HomeShelfItem) -> Unit,
    private val accessibilityPrefix: String? = null,
    private val onFocus: ((HomeShelfItem, Int) -> Unit)? = null,
    private val focusActionTextRes: Int? = null,
) : ListAdapter<HomeShelfItem, HomeShelfCardAdapter.HomeShelfCardViewHolder>(DiffCallback) {
    /**
     * The RecyclerView this adapter is attached to, needed to check isComputingLayout and to post
     * deferred notifications.
     */
    private var host: RecyclerView? = null
    /**
     * Position of the card that last took focus. A null value makes the artwork window start at
     * position 0.
     */
    private var artworkAnchorIndex: Int? = null

    // Stable ids are derived from the item's slot key, not its position.
    override fun getItemId(position: Int): Long = stableHomeAdapterId(getItem(position).slotKey)

    init {
        setHasStableIds(true)
    }

    companion object {
        /**
         * View types are chosen from each card's shape in getItemViewType.
         */
        const val VIEW_TYPE_LANDSCAPE = 0
        const val VIEW_TYPE_PORTRAIT = 1
        /**
         * Payload marking a change that needs only the artwork rebound.
         */
        private const val PAYLOAD_ARTWORK = "artwork"
        /**
         * Number of slots in a library collage. It also divides the landscape card width to size
         * each slot request.
         */
        private const val HOME_LIBRARY_COLLAGE_SLOT_COUNT = 4
        val DiffCallback = object : DiffUtil.ItemCallback<HomeShelfItem>() {
            override fun areItemsTheSame(oldItem: HomeShelfItem, newItem: HomeShelfItem): Boolean {
                // Items are the same when their slot key matches.
                return oldItem.slotKey == newItem.slotKey
            }

            override fun areContentsTheSame(oldItem: HomeShelfItem, newItem: HomeShelfItem): Boolean {
                // Uses structural equality of the item data class, so any changed field rebinds
                // the card.
                return oldItem == newItem
            }
        }
    }

    /**
     * Submits only when the row changed, or when the list differs by both reference and content. A
     * new but equal list is skipped, so no diff runs and currentList keeps the older instance.
     */
    fun setCards(cards: List<HomeShelfItem>, rowChanged: Boolean) {
        if (rowChanged || currentList !== cards && currentList != cards) {
            submitList(cards)
        }
    }

    fun cardAt(position: Int): HomeShelfItem? = currentList.getOrNull(position)

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        host = recyclerView
    }

    /**
     * Clears host only when detaching from the list it recorded.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        if (host === recyclerView) host = null
    }

    override fun getItemViewType(position: Int): Int {
        return when (getItem(position).cardType) {
            HomeCardType.Landscape -> VIEW_TYPE_LANDSCAPE
            HomeCardType.Portrait -> VIEW_TYPE_PORTRAIT
        }
    }

    /**
     * Portrait cards inflate the portrait layout, and landscape cards inflate the shelf card
     * layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HomeShelfCardViewHolder {
        val layoutRes = if (viewType == VIEW_TYPE_PORTRAIT) {
            R.layout.item_home_portrait_card
        } else {
            R.layout.item_home_shelf_card
        }
        val view = LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)
        return HomeShelfCardViewHolder(view)
    }

    /**
     * Full bind, where whether artwork loads depends on the position's place in the current
     * window.
     */
    override fun onBindViewHolder(holder: HomeShelfCardViewHolder, position: Int) {
        val card = getItem(position)
        holder.bind(
            card = card,
            loadArtwork = shouldLoadArtwork(position),
            accessibilityPrefix = accessibilityPrefix,
            focusActionTextRes = focusActionTextRes,
        )
    }

    override fun onBindViewHolder(
        holder: HomeShelfCardViewHolder,
        position: Int,
        payloads: MutableList<Any>,
    ) {
        // An artwork payload rebinds only the artwork, leaving text, focus state and accessibility
        // untouched. Any other payload set falls back to the full bind through super.
        if (payloads.contains(PAYLOAD_ARTWORK)) {
            val card = getItem(position)
            holder.bindArtwork(card, loadArtwork = shouldLoadArtwork(position))
        } else {
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    /**
     * Only clears the anchor; bound cards keep their state until their next bind.
     */
    fun resetArtworkAnchor() {
        artworkAnchorIndex = null
    }

    /**
     * Records the new anchor even when not attached or when empty, so later binds use it. A repeat
     * of the current anchor does nothing.
     */
    fun updateArtworkAnchor(index: Int) {
        val previous = artworkAnchorIndex
        if (previous == index) return
        artworkAnchorIndex = index
        val recyclerView = host ?: return
        if (itemCount == 0) return
        // Notifying while the RecyclerView computes layout is not allowed, so defer to the next frame then.
        val notify = Runnable { notifyArtworkWindow(previous) }
        // previous is captured now, but the new anchor is read only when the runnable runs.
        if (recyclerView.isComputingLayout) recyclerView.post(notify) else notify.run()
    }

    /**
     * Compares the window around the previous anchor with the window around the current one and
     * refreshes only positions that entered it. Positions that left keep whatever artwork they
     * hold until rebound.
     */
    private fun notifyArtworkWindow(previousAnchor: Int?) {
        val count = itemCount
        if (count == 0) return
        // The first card's shape sizes the window for the whole shelf.
        val cardType = currentList.firstOrNull()?.cardType ?: HomeCardType.Portrait
        val visibleCount = homeArtworkVisibleCount(cardType)
        // Example: moving from anchor 5 to anchor 6 on a portrait shelf of 30 cards gives old
        // 3..14 and new 4..15, so only position 15 gets the payload.
        val oldRange = artworkWindow(previousAnchor, visibleCount, count)
        val newRange = artworkWindow(artworkAnchorIndex, visibleCount, count)

        // Only the ranges entering the artwork window get an artwork payload refresh.
        for (range in homeArtworkEnteringRanges(oldRange, newRange)) {
            notifyItemRangeChanged(
                range.first,
                range.last - range.first + 1,
                PAYLOAD_ARTWORK,
            )
        }
    }

    /**
     * Out-of-range positions never load; otherwise the card's own shape sets the visible count.
     */
    private fun shouldLoadArtwork(position: Int): Boolean {
        val card = currentList.getOrNull(position) ?: return false
        return homeShouldLoadArtwork(
            position,
            artworkAnchorIndex,
            homeArtworkVisibleCount(card.cardType),
        )
    }

    /**
     * Inclusive form of the homeShouldLoadArtwork window, with the back offset of 2 written inline
     * and the end clamped to the last position. Example: anchor 5, visible count 9 and 30 cards
     * give 3..14, the same positions homeShouldLoadArtwork accepts.
     */
    private fun artworkWindow(anchor: Int?, visibleCount: Int, count: Int): IntRange {
        val safeAnchor = (anchor ?: 0).coerceAtLeast(0)
        val workStart = (safeAnchor - 2).coerceAtLeast(0)
        val workEnd = (safeAnchor + visibleCount.coerceAtLeast(1)).coerceAtMost(count - 1)
        return workStart..workEnd
    }

    private fun dispatchClick(card: HomeShelfItem) {
        onClick(card)
    }

    /**
     * The anchor moves before the focus callback runs.
     */
    private fun dispatchFocus(card: HomeShelfItem, position: Int) {
        updateArtworkAnchor(position)
        onFocus?.invoke(card, position)
    }

    /**
     * Cancels scale or elevation animations and artwork requests, so a recycled view starts
     * without artwork and any late image callbacks are ignored.
     */
    override fun onViewRecycled(holder: HomeShelfCardViewHolder) {
        holder.resetTransientVisualState()
        holder.releaseArtwork()
        super.onViewRecycled(holder)
    }

    class HomeShelfCardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Non-null only when the portrait layout was inflated, whose root is the portrait card
         * view.
         */
        private val portraitCard: VisInkPortraitCardView? = itemView as? VisInkPortraitCardView
        private val artView: FrameLayout = itemView.findViewById(R.id.card_art)
        private val imageView: ImageView = itemView.findViewById(R.id.card_image)
        /**
         * Nullable lookups tolerate layouts that lack these views.
         */
        private val artShadeView: HomeLandscapeCardArtShadeView? = itemView.findViewById(R.id.card_art_shade)
        private val skeletonView: View = itemView.findViewById(R.id.card_skeleton)
        private val titleSkeletonView: View? = itemView.findViewById(R.id.card_title_skeleton)
        private val subtitleSkeletonView: View? = itemView.findViewById(R.id.card_subtitle_skeleton)
        private val overlayTitleView: TextView = itemView.findViewById(R.id.card_overlay_title)
        private val subtitleView: TextView = itemView.findViewById(R.id.card_subtitle)
        private val metaView: TextView = itemView.findViewById(R.id.card_meta)
        private val progressView: ProgressBar = itemView.findViewById(R.id.card_progress)
        private val focusActionView: View = itemView.findViewById(R.id.card_focus_action)
        private val focusActionTextView: TextView = itemView.findViewById(R.id.card_focus_action_text)
        /**
         * Built in code and added to the art frame. It holds one image per collage slot and stays
         * hidden for single-image cards.
         */
        private val collageView: LinearLayout = LinearLayout(itemView.context).apply {
            orientation = LinearLayout.HORIZONTAL
            visibility = View.GONE
        }
        /**
         * Key of the artwork fully shown, either a single URL or the joined collage URLs. It is
         * null while loading, after a failure, or after a cancel.
         */
        private var loadedArtworkUrl: String? = null
        /**
         * Key of the request in flight, cleared when it finishes or is cancelled.
         */
        private var pendingArtworkUrl: String? = null
        /**
         * Counts collage slots requested and slots reported back by Coil. The key counts as loaded
         * only once all slots have finished without failure.
         */
        private var pendingCollageSlots = 0
        private var completedCollageSlots = 0
        private var collageRequestFailed = false
        // The card currently bound to this holder; read by the click and focus listeners.
        private var currentCard: HomeShelfItem? = null

        /**
         * Bumped on every new request and every cancel. Each Coil callback carries the value from
         * its own request and is dropped if it no longer matches.
         */
        private var artworkRequestGeneration: Long = 0

        init {
            // Index 1 places the collage above the frame's first child and below any later ones,
            // since FrameLayout draws children in order.
            artView.addView(collageView, 1, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ))

            // Listeners resolve the bound card and adapter position at interaction time.
            itemView.setOnClickListener {
                // Does nothing if the holder is not bound to this adapter type or has no card.
                val adapter = bindingAdapter as? HomeShelfCardAdapter ?: return@setOnClickListener
                val card = currentCard ?: return@setOnClickListener
                adapter.dispatchClick(card)
            }

            itemView.setOnFocusChangeListener { _, hasFocus ->
                val adapter = bindingAdapter as? HomeShelfCardAdapter
                val navIconRes = adapter?.focusActionTextRes
                // The focus action shows only while focused, and only for adapters given action
                // text, which HomeRowsAdapter supplies for resume rows.
                focusActionView.visibility = if (hasFocus && navIconRes != null) View.VISIBLE else View.GONE
                val position = bindingAdapterPosition
                // Losing focus only hides the action, and a holder with no adapter position
                // dispatches nothing.
                if (!hasFocus || position == RecyclerView.NO_POSITION) return@setOnFocusChangeListener
                val card = currentCard ?: return@setOnFocusChangeListener
                adapter?.dispatchFocus(card, position)
            }
        }

        fun resetTransientVisualState() {
            itemView.animate().cancel()
            // A focused card keeps its scale and elevation, so a rebind does not undo its focus
            // look.
            if (!itemView.isFocused) {
                itemView.scaleX = 1f
                itemView.scaleY = 1f
                itemView.translationZ = 0f
            }
            focusActionView.visibility = View.GONE
        }

        fun bind(
            card: HomeShelfItem,
            loadArtwork: Boolean,
            accessibilityPrefix: String?,
            focusActionTextRes: Int?,
        ) {
            currentCard = card
            resetTransientVisualState()
            // With a prefix, the description is prefix.position using the position at bind time;
            // otherwise it is home-card:id.
            itemView.contentDescription = accessibilityPrefix?.let { "$it.${bindingAdapterPosition}" } ?: "home-card:${card.id}"
            // Gives the card view a generated id once, and later binds keep it.
            if (itemView.id == View.NO_ID) itemView.id = View.generateViewId()
            // Real cards and focus placeholders are focusable; other placeholders are not.
            itemView.isFocusable = card.canReceiveFocus
            // Placeholders are not clickable.
            itemView.isClickable = !card.isPlaceholder
            if (focusActionTextRes != null) focusActionTextView.setText(focusActionTextRes)
            // Recomputed because resetTransientVisualState has just hidden the action.
            focusActionView.visibility = if (itemView.hasFocus() && focusActionTextRes != null) View.VISIBLE else View.GONE
            // The holder is reused across cards, so the meta line is reset on every bind.
            metaView.text = ""
            metaView.visibility = View.GONE
            bindArtFrame(card)
            bindArtShade(card)
            skeletonView.visibility = if (card.isPlaceholder) View.VISIBLE else View.GONE
            titleSkeletonView?.visibility = if (card.isPlaceholder) View.VISIBLE else View.GONE
            subtitleSkeletonView?.visibility = if (card.isPlaceholder) View.VISIBLE else View.GONE
            val appResources = itemView.resources
            val displaySubtitle = MediaMetadataDisplay.localize(card.subtitle, appResources)
            // The portrait card paints its own labels; the landscape layout uses the overlay views.
            portraitCard?.let { pc ->
                pc.setPlaceholder(card.isPlaceholder)
                // Placeholder portrait cards skip binding their title and subtitle.
                if (!card.isPlaceholder) {
                    pc.bindTitle(card.title)
                    pc.bindSubtitle(displaySubtitle)
                }
            } ?: run {
                overlayTitleView.text = card.title
                subtitleView.text = displaySubtitle
                overlayTitleView.visibility = if (card.isPlaceholder) View.GONE else View.VISIBLE
                // Blankness is checked on the raw subtitle, not the localized one.
                subtitleView.visibility = if (card.isPlaceholder || card.subtitle.isBlank()) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
            }

            // Placeholders stop here, with artwork cleared and no progress or focus action.
            if (card.isPlaceholder) {
                clearArtwork()
                imageView.visibility = View.GONE
                progressView.visibility = View.GONE
                focusActionView.visibility = View.GONE
                return
            }

            // Null, NaN or infinite progress counts as 0, and other values are clamped to 0..1.
            // Example: 0.456 shows 45 on the landscape bar, and the portrait card receives null
            // when progress is 0.
            val progress = card.progress?.takeIf { it.isFinite() }?.coerceIn(0.0, 1.0) ?: 0.0
            if (portraitCard != null) {
                portraitCard.bindProgress(progress.takeIf { it > 0.0 })
            } else if (progress > 0.0) {
                progressView.visibility = View.VISIBLE
                progressView.progress = (progress * 100).toInt().coerceIn(0, 100)
            } else {
                progressView.visibility = View.GONE
            }

            bindArtwork(card, loadArtwork = loadArtwork)
            artView.refreshDrawableState()
        }

        fun releaseArtwork() {
            clearArtwork()
        }

        /**
         * Decides whether to keep what is shown, show the fallback, or start a Coil request. It
         * compares the card's key with the loaded and pending keys, so an unchanged card is not
         * reloaded. Because both full and artwork-only binds call it, it sets currentCard itself.
         */
        fun bindArtwork(card: HomeShelfItem, loadArtwork: Boolean) {
            currentCard = card
            if (card.isPlaceholder) {
                clearArtwork()
                imageView.visibility = View.GONE
                return
            }

            // Collage cards are keyed by their joined URLs, so the same artworks in the same order
            // give the same key.
            val targetUrl = if (card.collageArtwork.isNotEmpty()) {
                card.collageArtwork.collageKey()
            } else {
                card.artwork?.url
            }
            val hasRealUrl = !targetUrl.isNullOrBlank()
            // Counts as shown only if the key matches and either the collage is visible or the
            // image view holds a drawable.
            val displayedTarget = loadedArtworkUrl == targetUrl && hasRealUrl &&
                (collageView.visibility == View.VISIBLE || imageView.drawable != null)

            // Outside the load window, nothing new is requested. A card already showing its key,
            // or whose key is still pending, keeps it, with the fallback set behind a pending one.
            // A changed or missing URL cancels requests and shows the fallback.
            if (!loadArtwork) {
                val fallback = artworkFallback(card)
                val urlChanged = !hasRealUrl || (loadedArtworkUrl != targetUrl && pendingArtworkUrl != targetUrl)
                if (displayedTarget || !urlChanged) {
                    if (!displayedTarget) {
                        imageView.background = fallback
                        imageView.visibility = View.VISIBLE
                    }
                } else {
                    showArtworkFallback(fallback)
                }
                return
            }

            if (card.collageArtwork.isNotEmpty()) {
                // An identical collage that is already shown or already loading is left alone.
                if (displayedTarget && collageView.visibility == View.VISIBLE) {
                    return
                }
                if (pendingArtworkUrl == targetUrl && collageView.visibility == View.VISIBLE) {
                    return
                }
                // The generation is bumped before the single-image request is disposed, so any
                // cancel callback from it is stale.
                val requestGeneration = beginArtworkRequest(targetUrl.orEmpty())
                CoilUtils.dispose(imageView)
                imageView.setImageDrawable(null)
                imageView.background = null
                imageView.visibility = View.GONE
                bindCollage(card.collageArtwork, targetUrl.orEmpty(), requestGeneration)
            } else {
                // The same single image, shown or loading in a visible image view, is left alone.
                if (displayedTarget && imageView.visibility == View.VISIBLE) {
                    return
                }
                if (hasRealUrl && pendingArtworkUrl == targetUrl && imageView.visibility == View.VISIBLE) {
                    return
                }
                val fallback = artworkFallback(card)
                // Only a non-blank URL starts a request generation, and the checkNotNull below
                // relies on that pairing.
                val requestGeneration = targetUrl?.takeIf { it.isNotBlank() }?.let { beginArtworkRequest(it) }
                clearCollageImages()
                collageView.visibility = View.GONE
                imageView.visibility = View.VISIBLE
                // The fallback stays as background until the image has loaded.
                imageView.background = fallback
                if (!targetUrl.isNullOrBlank()) {
                    checkNotNull(requestGeneration)
                    val requestedUrl = targetUrl
                    // Requests are sized to the card's own dimensions and scaled to fill them.
                    val requestWidth = itemView.resources
                        .getDimensionPixelSize(
                            if (card.cardType == HomeCardType.Portrait) R.dimen.home_portrait_card_width else R.dimen.home_card_width,
                        )
                    val requestHeight = itemView.resources
                        .getDimensionPixelSize(
                            if (card.cardType == HomeCardType.Portrait) R.dimen.home_portrait_card_height else R.dimen.home_card_art_height,
                        )
                    val imageLoader = Coil.imageLoader(imageView.context)
                    val request = ImageRequest.Builder(imageView.context)
                        .data(targetUrl)
                        .target(imageView)
                        .size(requestWidth, requestHeight)
                        .scale(Scale.FILL)
                        .transitionFactory(HOME_CARD_IMAGE_TRANSITION)
                        .placeholder(fallback)
                        .error(fallback)
                        .listener(object : ImageRequest.Listener {
                            override fun onStart(request: ImageRequest) = Unit
                            override fun onCancel(request: ImageRequest) {
                                finishSingleArtworkRequest(requestedUrl, requestGeneration, loaded = false)
                            }

                            override fun onError(request: ImageRequest, result: ErrorResult) {
                                finishSingleArtworkRequest(requestedUrl, requestGeneration, loaded = false)
                            }

                            override fun onSuccess(request: ImageRequest, result: SuccessResult) {
                                // A stale or cancelled request leaves the background as it is.
                                if (!finishSingleArtworkRequest(requestedUrl, requestGeneration, loaded = true)) return
                                // The loaded image replaces the fallback background.
                                imageView.background = null
                            }
                        })
                        .build()
                    imageLoader.enqueue(request)
                } else {
                    // With no URL, requests are cancelled and the fallback background stays as the
                    // only artwork.
                    cancelArtworkRequests()
                    imageView.setImageDrawable(null)
                }
            }
        }

        /**
         * Cancels requests, then shows only the fallback in the image view, with the collage
         * removed.
         */
        private fun showArtworkFallback(fallback: VisInkArtworkFallbackDrawable) {
            cancelArtworkRequests()
            imageView.setImageDrawable(null)
            imageView.background = fallback
            imageView.visibility = View.VISIBLE
            clearCollageImages()
            collageView.visibility = View.GONE
        }

        /**
         * Removes all artwork and the fallback background, but leaves imageView visibility to the
         * caller.
         */
        private fun clearArtwork() {
            cancelArtworkRequests()
            imageView.setImageDrawable(null)
            imageView.background = null
            clearCollageImages()
            collageView.visibility = View.GONE
        }

        /**
         * Starts tracking a request for expectedKey: a new generation, the pending key set, the
         * loaded key cleared and the collage counters reset.
         */
        private fun beginArtworkRequest(expectedKey: String): Long {
            val generation = ++artworkRequestGeneration
            pendingArtworkUrl = expectedKey
            loadedArtworkUrl = null
            // Coil's image callbacks are asynchronous, so results from an older generation are ignored.
            pendingCollageSlots = 0
            completedCollageSlots = 0
            collageRequestFailed = false
            return generation
        }

        /**
         * Unlike beginArtworkRequest, this leaves nothing pending. Collage slot requests are not
         * disposed here, but the generation bump turns their callbacks into no-ops;
         * clearCollageImages disposes them.
         */
        private fun cancelArtworkRequests() {
            artworkRequestGeneration += 1
            CoilUtils.dispose(imageView)
            pendingArtworkUrl = null
            loadedArtworkUrl = null
            pendingCollageSlots = 0
            completedCollageSlots = 0
            collageRequestFailed = false
        }

        /**
         * Returns true only for a successful callback from the current request. A current failure
         * or cancel still clears the pending key, so a later bind in the window can request again.
         */
        private fun finishSingleArtworkRequest(
            expectedKey: String?,
            requestGeneration: Long,
            loaded: Boolean,
        ): Boolean {
            if (artworkRequestGeneration != requestGeneration || pendingArtworkUrl != expectedKey) {
                return false
            }
            pendingArtworkUrl = null
            loadedArtworkUrl = if (loaded) expectedKey else null
            return loaded
        }

        /**
         * Counts one finished slot of the current collage. When every slot has reported, the key
         * is marked loaded unless any slot failed or was cancelled. Example: 4 slots with one
         * error leave loadedArtworkUrl null, so a later bind in the window requests the collage
         * again.
         */
        private fun finishCollageArtworkSlot(
            expectedKey: String?,
            requestGeneration: Long,
            success: Boolean,
        ) {
            if (artworkRequestGeneration != requestGeneration || pendingArtworkUrl != expectedKey) return
            completedCollageSlots += 1
            if (!success) collageRequestFailed = true
            if (completedCollageSlots < pendingCollageSlots) return
            pendingArtworkUrl = null
            loadedArtworkUrl = if (collageRequestFailed) null else expectedKey
        }

        /**
         * Disposes each slot's request before removing the slot views.
         */
        private fun clearCollageImages() {
            for (index in 0 until collageView.childCount) {
                (collageView.getChildAt(index) as? ImageView)?.let { imageView ->
                    CoilUtils.dispose(imageView)
                }
            }
            collageView.removeAllViews()
        }

        private fun List<ArtworkResource>.collageKey(): String = joinToString(separator = "|") { it.url }

        /**
         * Non-focusable placeholders get a bare frame, and landscape cards get the focus
         * foreground. Focus placeholders get a plate background, and real cards get the generated
         * fallback.
         */
        private fun bindArtFrame(card: HomeShelfItem) {
            if (card.isPlaceholder && !card.isFocusPlaceholder) {
                artView.background = null
                artView.foreground = null
                return
            }
            if (card.cardType == HomeCardType.Portrait) {
                artView.foreground = null
            } else {
                artView.foreground = AppCompatResources.getDrawable(
                    itemView.context,
                    R.drawable.home_shelf_art_focus_foreground,
                )
            }
            if (card.isPlaceholder) {
                artView.setBackgroundResource(
                    if (card.cardType == HomeCardType.Portrait) R.drawable.home_portrait_art_plate
                    else R.drawable.home_shelf_art_background,
                )
            } else {
                artView.background = artworkFallback(card)
            }
        }

        /**
         * Builds the fallback from a text key and the corner radius for the card type. The key is
         * id|title when both are non-blank, else the first non-blank of id, title and slot key.
         * Example: id 42 and title Dune give 42|Dune.
         */
        private fun artworkFallback(card: HomeShelfItem): VisInkArtworkFallbackDrawable {
            val cornerRadius = itemView.resources.getDimension(
                if (card.cardType == HomeCardType.Portrait) R.dimen.home_portrait_card_corner
                else R.dimen.home_card_corner,
            )
            val firstNonBlank = listOf(card.id, card.title, card.slotKey).firstOrNull { !it.isBlank() } ?: ""
            return VisInkArtworkFallbackDrawable(
                if (!card.title.isBlank() && !card.id.isBlank()) "${card.id}|${card.title}" else firstNonBlank,
                cornerRadius,
            )
        }

        /**
         * Collage cards get the library shade mode, the library title size and a title shadow.
         * Other cards get the regular size and no shadow, since a zero radius removes the shadow
         * layer.
         */
        private fun bindArtShade(card: HomeShelfItem) {
            val isLibraryCollageCard = card.collageArtwork.isNotEmpty()
            artShadeView?.setLibraryCollageMode(isLibraryCollageCard)
            overlayTitleView.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                if (isLibraryCollageCard) {
                    itemView.resources.getDimension(R.dimen.home_library_card_overlay_title_size)
                } else {
                    itemView.resources.getDimension(R.dimen.home_card_overlay_title_size)
                },
            )
            if (isLibraryCollageCard) {
                overlayTitleView.setShadowLayer(
                    itemView.resources.getDimension(R.dimen.home_library_card_title_shadow_radius),
                    0f,
                    itemView.resources.getDimension(R.dimen.home_library_card_title_shadow_dy),
                    0x99000000.toInt(),
                )
            } else {
                overlayTitleView.setShadowLayer(0f, 0f, 0f, 0)
            }
        }

        /**
         * Replaces the collage with one ImageView per slot. Each slot loads its own artwork with
         * its own fallback and reports to finishCollageArtworkSlot.
         */
        private fun bindCollage(
            artworks: List<ArtworkResource>,
            expectedKey: String,
            requestGeneration: Long,
        ) {
            clearCollageImages()
            collageView.visibility = View.VISIBLE
            // Fewer than four artworks are repeated to fill the collage slots.
            val delivered = when (artworks.size) {
                0 -> emptyList()
                1 -> List(HOME_LIBRARY_COLLAGE_SLOT_COUNT) { artworks.first() }
                2 -> listOf(artworks[0], artworks[1], artworks[0], artworks[1])
                3 -> artworks + artworks.first()
                else -> artworks.take(HOME_LIBRARY_COLLAGE_SLOT_COUNT)
            }
            // Set before any request is enqueued, so a callback arriving early is counted against
            // the full total.
            pendingCollageSlots = delivered.size
            // Each slot request uses a quarter of the landscape card width and the full art
            // height.
            val slotWidth = itemView.resources.getDimensionPixelSize(R.dimen.home_card_width) /
                HOME_LIBRARY_COLLAGE_SLOT_COUNT
            val slotHeight = itemView.resources.getDimensionPixelSize(R.dimen.home_card_art_height)
            delivered.forEachIndexed { index, artwork ->
                val fallback = VisInkArtworkFallbackDrawable(
                    "${artwork.url}|$index",
                    0f,
                )
                val slotImage = ImageView(itemView.context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
                val imageLoader = Coil.imageLoader(slotImage.context)
                val request = ImageRequest.Builder(slotImage.context)
                    .data(artwork.url)
                    .target(slotImage)
                    .size(slotWidth, slotHeight)
                    .scale(Scale.FILL)
                    .transitionFactory(HOME_COLLAGE_IMAGE_TRANSITION)
                    .placeholder(fallback)
                    .error(fallback)
                    .listener(object : ImageRequest.Listener {
                        override fun onStart(request: ImageRequest) = Unit

                        override fun onCancel(request: ImageRequest) {
                            finishCollageArtworkSlot(expectedKey, requestGeneration, success = false)
                        }

                        override fun onError(request: ImageRequest, result: ErrorResult) {
                            finishCollageArtworkSlot(expectedKey, requestGeneration, success = false)
                        }

                        override fun onSuccess(request: ImageRequest, result: SuccessResult) {
                            finishCollageArtworkSlot(expectedKey, requestGeneration, success = true)
                        }
                    })
                    .build()
                imageLoader.enqueue(request)
                // Zero width with weight 1 gives the slots equal shares of the row.
                collageView.addView(
                    slotImage,
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f),
                )
            }
        }
    }
}
