/*
 * Shows search results as a flat grid in which every item binds into the same portrait card, and
 * defers artwork loading through an ArtworkSettleGate. Each bind sets the card's text, badges and
 * accessibility state, then calls bindArtwork, which passes an image URL only when the gate allows
 * it and otherwise shows a placeholder drawn from a seed. The gate is attached and fed scroll
 * states while the adapter is attached to a RecyclerView, and it also hears card focus changes.
 * When it reports settled, the visible positions are re-notified with an artwork-only payload so
 * that just the images rebind. Pressing up on the first row is handed to the caller.
 */
package com.quanebex.visink.ui.search

import android.graphics.Rect
import android.view.KeyEvent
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
import kotlin.ranges.IntRange

/**
 * All 搜索结果扁平网格。所有条目共用 [VisInkPortraitCardView]。
 */
class SearchAllAdapter(
    initialItems: List<SearchItem> = emptyList(),
    private val columns: Int,
    private val onItemClick: (SearchItem) -> Unit,
    private val onItemFocused: (SearchItem) -> Unit,
    private val onFirstRowUp: () -> Boolean,
) : ListAdapter<SearchItem, SearchAllAdapter.ViewHolder>(newSearchAsyncDifferConfig()) {
    /**
     * Non-null only between attach and detach; visibleRange returns null while it is null.
     */
    private var host: RecyclerView? = null
    private val artworkGate = ArtworkSettleGate()
    /**
     * Reused on every visibility check; only the boolean result of getGlobalVisibleRect is used.
     */
    private val visibleRect = Rect()
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            artworkGate.onScrollState(newState)
        }
    }

    init {
        // Ids come from getItemId, so the hash of each item id has to stay stable across list
        // updates.
        setHasStableIds(true)
        // toList hands the differ its own list, so later changes to the caller's list cannot reach
        // it.
        if (initialItems.isNotEmpty()) submitList(initialItems.toList())
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        host = recyclerView
        artworkGate.attach(recyclerView)
        // If positions 6..17 are visible, this calls notifyItemRangeChanged(6, 12, "artwork"),
        // which goes to the payload bind and refreshes only the images.
        artworkGate.setOnSettled {
            visibleRange()?.let { range ->
                notifyItemRangeChanged(range.first, range.last - range.first + 1, PAYLOAD_ARTWORK)
            }
        }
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
        val recycler = host ?: return null
        // A hidden RecyclerView, or one fully off screen, gives no range, so nothing is rebound.
        if (!recycler.isShown || !recycler.getGlobalVisibleRect(visibleRect)) return null
        // Only a GridLayoutManager is handled; any other layout manager yields null.
        val layoutManager = recycler.layoutManager as? GridLayoutManager ?: return null
        val first = layoutManager.findFirstVisibleItemPosition()
        val last = layoutManager.findLastVisibleItemPosition()
        // Either end is NO_POSITION when nothing is laid out, for example when the list is empty.
        return if (first == RecyclerView.NO_POSITION || last == RecyclerView.NO_POSITION) null else first..last
    }

    private fun shouldLoadArtwork(): Boolean = artworkGate.shouldLoadBoundArtwork()

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private var currentItem: SearchItem? = null
        val card: VisInkPortraitCardView = view as VisInkPortraitCardView

        init {
            // With columns = 4, positions 0..3 form the first row. DPAD_UP there returns
            // onFirstRowUp's result, and true consumes the key. A NO_POSITION of -1 falls outside
            // the range and returns false, so the default focus search runs.
            card.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_UP &&
                    bindingAdapterPosition in 0 until columns
                ) {
                    onFirstRowUp()
                } else {
                    false
                }
            }
            // currentItem stays null until the first bind, so clicks before that do nothing.
            card.setOnClickListener { currentItem?.let(onItemClick) }
            card.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    // Focus counts as user interaction for the gate before the caller is told.
                    artworkGate.onInteraction()
                    currentItem?.let(onItemFocused)
                }
            }
        }

        fun setCurrentItem(item: SearchItem) {
            currentItem = item
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_search_all_card, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
        // When the artwork payload is present, only the image is rebound, even if other payloads
        // arrive with it; any other payload falls back to a full bind.
        if (payloads.contains(PAYLOAD_ARTWORK)) {
            bindArtwork(holder, getItem(position))
        } else {
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        val context = holder.itemView.context
        holder.setCurrentItem(item)
        // The content description holds an id-based tag, while readable text goes into the state
        // description. Blank parts are dropped, so title "A", an empty subtitle, server "S" and a
        // null meta give "A · S".
        holder.card.contentDescription = "search.all.card.${item.id}"
        ViewCompat.setStateDescription(
            holder.card,
            listOf(
                MediaMetadataDisplay.localizeFallbackTitle(item.title, context.resources),
                MediaMetadataDisplay.localize(item.subtitle, context.resources),
                item.serverName,
                item.metaPrimary.orEmpty(),
            ).filter { it.isNotBlank() }.joinToString(" · "),
        )
        holder.card.bindTitle(MediaMetadataDisplay.localizeFallbackTitle(item.title, context.resources))
        holder.card.bindSubtitle(
            item.subtitle
                .takeUnless { item.type == "Person" }
                ?.let { MediaMetadataDisplay.localize(it, context.resources) },
        )
        // The stripe is cleared because the server name appears as a top-leading badge instead,
        // and that badge is left out when the name is null or blank.
        holder.card.bindServerStripe(null)
        holder.card.bindOverlayBadge(
            item.serverName.takeUnless { it.isNullOrBlank() },
            VisInkOverlayBadgeView.Style.SERVER_COMPACT,
            VisInkPortraitCardView.OverlaySlot.TOP_LEADING,
            item.serverColor,
        )
        holder.card.bindTechBadge(item.metaPrimary, VisInkPortraitCardView.TechSlot.TOP_TRAILING)
        bindArtwork(holder, item)
    }

    private fun bindArtwork(holder: ViewHolder, item: SearchItem) {
        val radius = holder.itemView.resources.getDimension(R.dimen.search_all_card_radius)
        // Uses the item's own seed when it is not blank, otherwise id, title and server joined by
        // bars, for example "42|Foo|Home". A new placeholder is built on every bind, payload binds
        // included.
        val seed = item.artworkSeed.takeUnless { it.isNullOrBlank() }
            ?: "${item.id}|${item.title}|${item.serverName}"
        val placeholder = VisInkArtworkFallbackDrawable(seed, radius)
        holder.card.bindImage(
            url = if (shouldLoadArtwork()) item.artwork?.url else null,
            fallback = placeholder,
            crossfadeMs = 0,
        )
    }

    /**
     * The hash of the string id; two ids with the same hash get the same item id.
     */
    override fun getItemId(position: Int): Long = getItem(position).id.hashCode().toLong()

    fun submitItems(newItems: List<SearchItem>, onCommitted: () -> Unit = {}) {
        // onCommitted runs once the differ has applied the new list.
        submitList(newItems.toList()) { onCommitted() }
    }

    /**
     * Returns -1 when no item has that id.
     */
    fun positionOf(itemId: String): Int =
        currentList.indexOfFirst { it.id == itemId }

    private companion object {
        const val PAYLOAD_ARTWORK = "artwork"
    }
}
