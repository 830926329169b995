/*
 * Binds content cards into library rows and holds back artwork loading until an ArtworkSettleGate
 * allows it. Scroll state changes go to the gate, and each bind asks the gate whether to load.
 * When the gate calls onSettled, the adapter notifies the visible rows with an artwork payload, so
 * only their images are rebound. Each holder remembers its last image request key and skips
 * identical requests, so these notifications do not reload artwork that is already bound.
 */
package com.quanebex.visink.ui

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.quanebex.visink.R
import com.quanebex.visink.core.content.ContentCard
import com.quanebex.visink.ui.artwork.VisInkArtworkFallbackDrawable
import com.quanebex.visink.ui.card.VisInkPortraitCardPresentation
import com.quanebex.visink.ui.card.VisInkPortraitCardView

internal class LibraryCardAdapter(
    private val onClick: (ContentCard) -> Unit
) : ListAdapter<ContentCard, LibraryCardAdapter.LibraryCardViewHolder>(DiffCallback) {

    /**
     * Set only while attached; visibleRange returns null without it, so a settle callback after
     * detach notifies nothing.
     */
    private var host: RecyclerView? = null

    private val artworkGate = ArtworkSettleGate()
    private val visibleRect = Rect()
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            artworkGate.onScrollState(newState)
        }
    }

    init {
        setHasStableIds(true)
    }

    /**
     * The item id comes from the hash of the card id, so a card keeps the same item id when the
     * list is replaced.
     */
    override fun getItemId(position: Int): Long {
        return getItem(position).id.hashCode().toLong()
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        host = recyclerView
        artworkGate.attach(recyclerView)
        // Example: first visible 4 and last visible 9 give a count of 9 - 4 + 1 = 6 rows notified
        // with PAYLOAD_ARTWORK.
        artworkGate.onSettled = {
            visibleRange()?.let { range ->
                notifyItemRangeChanged(
                    range.first,
                    range.last - range.first + 1,
                    PAYLOAD_ARTWORK
                )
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

    /**
     * Returns null when the list is detached, hidden, fully off screen, not laid out by a
     * LinearLayoutManager or showing no positions.
     */
    private fun visibleRange(): IntRange? {
        val recycler = host ?: return null
        if (!recycler.isShown || !recycler.getGlobalVisibleRect(visibleRect)) return null
        val layoutManager = recycler.layoutManager as? LinearLayoutManager ?: return null
        val first = layoutManager.findFirstVisibleItemPosition()
        val last = layoutManager.findLastVisibleItemPosition()
        if (first == RecyclerView.NO_POSITION || last == RecyclerView.NO_POSITION) return null
        return first..last
    }

    private fun shouldLoadArtwork(): Boolean {
        return artworkGate.shouldLoadBoundArtwork()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LibraryCardViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_library_card, parent, false)
        return LibraryCardViewHolder(view, onClick)
    }

    override fun onBindViewHolder(holder: LibraryCardViewHolder, position: Int) {
        holder.bind(getItem(position), shouldLoadArtwork())
    }

    override fun onBindViewHolder(
        holder: LibraryCardViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // Payloads can be merged, so contains is used; with the artwork payload only the image is
        // refreshed, and any other payload falls through to super, which does a full bind.
        if (payloads.contains(PAYLOAD_ARTWORK)) {
            holder.bindImage(getItem(position), shouldLoadArtwork())
            return
        }
        super.onBindViewHolder(holder, position, payloads)
    }

    class LibraryCardViewHolder(
        itemView: View,
        private val onClick: (ContentCard) -> Unit
    ) : RecyclerView.ViewHolder(itemView) {
        private val cardView = itemView as VisInkPortraitCardView
        private var currentCard: ContentCard? = null
        private var artworkRequestBound = false
        private var artworkRequestKey: String? = null

        init {
            // The listener reads currentCard at click time, so a recycled row reports the card it
            // shows now, and a click before the first bind does nothing.
            itemView.setOnClickListener {
                currentCard?.let(onClick)
            }
        }

        fun bind(card: ContentCard, loadImage: Boolean) {
            currentCard = card
            cardView.bindTitle(card.title)
            cardView.bindMeta(
                VisInkPortraitCardPresentation.libraryLeadingMeta(
                    year = card.productionYear?.toString(),
                    episodeCountLabel = card.episodeCount?.let { count ->
                        itemView.resources.getString(R.string.library_episode_count, count)
                    },
                    genres = card.genres.ifEmpty {
                        // With no genre list, the primary genre is used alone; a blank primary
                        // genre gives an empty list.
                        listOfNotNull(card.primaryGenre.takeIf { it.isNotBlank() })
                    }
                ),
                card.communityRating
            )
            cardView.bindTechBadge(card.qualityBadge)
            bindImage(card, loadImage)
        }

        fun bindImage(card: ContentCard, loadImage: Boolean) {
            val cornerPx = itemView.resources.getDimension(R.dimen.library_card_corner)
            val fallback = VisInkArtworkFallbackDrawable(
                stableKey = card.id + "|" + card.title,
                cornerRadius = cornerPx
            )
            // The primary artwork is preferred over the backdrop; the URL becomes null when
            // loading is held back or the trimmed URL is empty. Example: the key is "id|title|"
            // while loading is held back and "id|title|url|300x450" once it is allowed, so the
            // image rebinds.
            val artworkUrl = (card.primaryArtwork?.url ?: card.backdropArtwork?.url)
                ?.trim()
                ?.takeIf { loadImage && it.isNotEmpty() }
            // The view size is part of the key, so the same URL is requested again once layout
            // changes the size. For example, "url|0x0" before layout becomes "url|300x450" after.
            // The card is part of the key too, so a row bound to another card always rebinds.
            val requestKey = card.id + "|" + card.title + "|" +
                (artworkUrl?.let { "$it|${itemView.width}x${itemView.height}" } ?: "")
            // A new holder has artworkRequestBound false, so its first call always binds; after
            // that, an identical key skips the view call.
            if (artworkRequestBound && artworkRequestKey == requestKey) return
            artworkRequestKey = requestKey
            artworkRequestBound = true
            cardView.bindImage(artworkUrl, fallback)
        }
    }

    private object DiffCallback : DiffUtil.ItemCallback<ContentCard>() {
        /**
         * Identity needs both id and title, so a renamed card counts as removed and re-added.
         */
        override fun areItemsTheSame(oldItem: ContentCard, newItem: ContentCard): Boolean =
            oldItem.id == newItem.id && oldItem.title == newItem.title

        override fun areContentsTheSame(oldItem: ContentCard, newItem: ContentCard): Boolean =
            oldItem == newItem
    }

    private companion object {
        const val PAYLOAD_ARTWORK = "artwork"
    }
}
