/*
 * Shows search results and skeleton placeholder cards in a grid, diffing submitted lists through
 * ListAdapter. While the adapter is attached, it gives the RecyclerView to an ArtworkSettleGate
 * and forwards scroll-state changes to it. The gate decides whether a bound card may load its
 * artwork URL. When the gate fires onSettled, the adapter sends an artwork-only payload to the
 * visible range, so those cards rebind just their image and not their text, badge or accessibility
 * state.
 */
package com.quanebex.visink.ui.search

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.quanebex.visink.R
import com.quanebex.visink.core.media.MediaMetadataDisplay
import com.quanebex.visink.ui.ArtworkSettleGate
import com.quanebex.visink.ui.artwork.VisInkArtworkFallbackDrawable
import com.quanebex.visink.ui.card.VisInkOverlayBadgeView
import com.quanebex.visink.ui.card.VisInkPortraitCardView

class SearchAdapter(
    initialItems: List<SearchItem>,
    private val onItemClick: (SearchItem) -> Unit = {},
) : ListAdapter<SearchItem, RecyclerView.ViewHolder>(newSearchAsyncDifferConfig()) {
    // Set only between attach and detach; while it is null, visibleRange returns null and a settle
    // does nothing.
    private var host: RecyclerView? = null
    private val artworkGate = ArtworkSettleGate()
    // Reused on every settle; only the Boolean result of getGlobalVisibleRect is read.
    private val visibleRect = Rect()
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            artworkGate.onScrollState(newState)
        }
    }

    init {
        setHasStableIds(true)
        // A copy is submitted, so later changes to the caller's list do not alter the differ's
        // snapshot; an empty list is not submitted at all.
        if (initialItems.isNotEmpty()) submitList(initialItems.toList())
    }

    // The Int hash is widened to Long, so equal item ids always give equal stable ids.
    override fun getItemId(position: Int): Long = getItem(position).id.hashCode().toLong()

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        host = recyclerView
        artworkGate.attach(recyclerView)
        // Once scrolling settles, rebind artwork for the items currently on screen.
        artworkGate.onSettled = {
            visibleRange()?.let { range ->
                notifyItemRangeChanged(range.first, range.last - range.first + 1, PAYLOAD_ARTWORK)
            }
        }
        // Registered after the gate is attached, so every forwarded scroll state reaches a gate
        // that already holds the view.
        recyclerView.addOnScrollListener(scrollListener)
        super.onAttachedToRecyclerView(recyclerView)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        recyclerView.removeOnScrollListener(scrollListener)
        artworkGate.detach()
        host = null
        super.onDetachedFromRecyclerView(recyclerView)
    }

    private fun visibleRange(): IntRange? {
        val host = host ?: return null
        // Returns null when the list is hidden or wholly off screen, so no artwork payload is
        // sent.
        if (!host.isShown || !host.getGlobalVisibleRect(visibleRect)) return null
        // Only a GridLayoutManager yields a range; with any other manager, a settle rebinds
        // nothing.
        val manager = host.layoutManager as? GridLayoutManager ?: return null
        val first = manager.findFirstVisibleItemPosition()
        val last = manager.findLastVisibleItemPosition()
        // NO_POSITION means nothing is laid out; otherwise, first 4 and last 11 give a change
        // count of 8 in onSettled.
        if (first == RecyclerView.NO_POSITION || last == RecyclerView.NO_POSITION) return null
        return first..last
    }

    private fun shouldLoadArtwork(): Boolean {
        return artworkGate.shouldLoadBoundArtwork()
    }

    override fun getItemViewType(position: Int): Int {
        return if (getItem(position).placeholder) VIEW_TYPE_SKELETON else VIEW_TYPE_RESULT
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = if (viewType == VIEW_TYPE_SKELETON) R.layout.item_search_skeleton_card else R.layout.item_search_card
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        return if (viewType == VIEW_TYPE_SKELETON) {
            SkeletonViewHolder(view)
        } else {
            ResultViewHolder(view, onItemClick)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)
        when (holder) {
            is ResultViewHolder -> bindResult(holder, item, position)
            is SkeletonViewHolder -> bindSkeleton(holder)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        // An artwork payload on a result holder rebinds only the image; every other case falls to
        // super, which performs the full two-argument bind.
        if (payloads.contains(PAYLOAD_ARTWORK) && holder is ResultViewHolder) {
            bindResultArtwork(holder, getItem(position))
            return
        }
        super.onBindViewHolder(holder, position, payloads)
    }

    private fun bindResult(holder: ResultViewHolder, item: SearchItem, position: Int) {
        // Recycled holders keep one click listener, so the item must be swapped on every full
        // bind.
        holder.setCurrentItem(item)
        // Built from the adapter position, so it changes when items move.
        holder.card.contentDescription = "search.result.$position"
        // Joins the localized title, subtitle and server name with " · ", dropping blanks; with a
        // blank server this gives "Title · Subtitle". Placeholders get no state description.
        val description = if (item.placeholder) {
            null
        } else {
            listOf(
                MediaMetadataDisplay.localizeFallbackTitle(item.title, holder.itemView.resources),
                MediaMetadataDisplay.localize(item.subtitle, holder.itemView.resources),
                item.serverName,
            ).filter { it.isNotBlank() }.joinToString(" · ")
        }
        ViewCompat.setStateDescription(holder.card, description)
        holder.card.bindTitle(MediaMetadataDisplay.localizeFallbackTitle(item.title, holder.itemView.resources))
        // Person results show no subtitle line, though the subtitle still appears in the state
        // description.
        holder.card.bindSubtitle(
            (if (item.type == "Person") null else item.subtitle)
                ?.let { MediaMetadataDisplay.localize(it, holder.itemView.resources) },
        )
        // The badge text is null unless a server name exists, the item is real and poster chrome
        // is shown.
        val hasServerBadge = item.serverName.isNotBlank() && !item.placeholder && item.showPosterChrome
        holder.card.bindOverlayBadge(
            text = item.serverName.takeIf { hasServerBadge },
            style = VisInkOverlayBadgeView.Style.SERVER,
            slot = VisInkPortraitCardView.OverlaySlot.TOP_LEADING,
            dotColor = item.serverColor,
        )
        holder.card.setPlaceholder(item.placeholder)
        // Hidden for placeholders and for items without poster chrome.
        if (item.placeholder || !item.showPosterChrome) {
            holder.card.overlayTitle.visibility = android.view.View.INVISIBLE
        }
        bindResultArtwork(holder, item)
        holder.card.isFocusable = !item.placeholder
        holder.card.isClickable = !item.placeholder
    }

    private fun bindResultArtwork(holder: ResultViewHolder, item: SearchItem) {
        val radiusPx = holder.itemView.resources.getDimension(R.dimen.search_poster_corner)
        // Falls back to id, title and server, so the same item keeps the same generated fallback
        // across binds.
        val stableSeed = item.artworkSeed.ifBlank { "${item.id}|${item.title}|${item.serverName}" }
        // Unknown gradient classes map to the dune drawable; if loading it returns null, the
        // seeded fallback is used.
        val fallback = item.gradientClass?.let { gradientClass ->
            holder.itemView.context.getDrawable(gradientResFor(gradientClass))
                ?: VisInkArtworkFallbackDrawable(stableSeed, radiusPx)
        } ?: VisInkArtworkFallbackDrawable(stableSeed, radiusPx)
        // The URL is withheld for placeholders and while the gate refuses loads, leaving the
        // fallback visible until a later artwork payload passes it.
        holder.card.bindImage(
            item.artwork?.url.takeIf { !item.placeholder && shouldLoadArtwork() },
            fallback,
            0,
        )
    }

    private fun bindSkeleton(holder: SkeletonViewHolder) {
        // Clears everything a result bind could have set on a view, so a skeleton card is never
        // announced, focused or clicked.
        holder.itemView.contentDescription = null
        ViewCompat.setStateDescription(holder.itemView, null)
        holder.itemView.setOnClickListener(null)
        holder.itemView.isFocusable = false
        holder.itemView.isClickable = false
    }

    fun submitItems(newItems: List<SearchItem>) {
        // Copies the list, as init does.
        submitList(newItems.toList())
    }

    private fun gradientResFor(cls: String): Int = when (cls) {
        "g-found" -> R.drawable.search_poster_gradient_found
        "g-shog" -> R.drawable.search_poster_gradient_shog
        "g-war" -> R.drawable.search_poster_gradient_war
        else -> R.drawable.search_poster_gradient_dune
    }

    class ResultViewHolder(view: View, private val onItemClick: (SearchItem) -> Unit) : RecyclerView.ViewHolder(view) {
        private var currentItem: SearchItem? = null
        /**
         * Assumes the inflated root of the result layout is the card itself.
         */
        val card = view as VisInkPortraitCardView
        init {
            // Installed once and read at click time; clicks are ignored before the first bind and
            // on placeholders.
            card.setOnClickListener { currentItem?.takeIf { !it.placeholder }?.let(onItemClick) }
        }

        fun setCurrentItem(item: SearchItem) {
            currentItem = item
        }
    }

    class SkeletonViewHolder(view: View) : RecyclerView.ViewHolder(view)

    private companion object {
        const val VIEW_TYPE_RESULT = 0
        const val VIEW_TYPE_SKELETON = 1
        /**
         * Matched by equality in payloads.contains.
         */
        const val PAYLOAD_ARTWORK = "artwork"
    }
}
