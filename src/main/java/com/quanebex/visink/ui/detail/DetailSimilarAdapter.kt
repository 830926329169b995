/*
 * Feeds a horizontal rail of portrait cards. It gives each card its focus id and accessibility
 * description by position, and sizes each card for the current interface scale. Artwork loading is
 * deferred: binds pass the gate's current answer about loading, and once the gate reports
 * settling, only the visible positions are rebound with the artwork payload. Payload binds that
 * carry only that payload redraw the image alone. Every other bind redraws the whole card.
 */
package com.quanebex.visink.ui.detail

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.quanebex.visink.R
import com.quanebex.visink.core.media.MediaMetadataDisplay
import com.quanebex.visink.ui.ArtworkSettleGate
import com.quanebex.visink.ui.visibleArtworkRange
import com.quanebex.visink.ui.artwork.VisInkArtworkFallbackDrawable
import com.quanebex.visink.ui.card.VisInkOverlayBadgeView
import com.quanebex.visink.ui.card.VisInkPortraitCardView
import com.quanebex.visink.ui.typography.AppTypography

/**
 * Detail-page card rail backed by the shared [VisInkPortraitCardView]. Artwork loading is gated by
 * [ArtworkSettleGate]: once scrolling settles, the visible range is rebound with [PAYLOAD_ARTWORK].
 */
class DetailSimilarAdapter(
    private val focusIds: IntArray,
    private val descriptionPrefix: String,
    private val onClick: (DetailSimilarCard) -> Unit,
) : ListAdapter<DetailSimilarCard, DetailSimilarAdapter.Holder>(Diff) {
    init {
        setHasStableIds(true)
    }

    /**
     * The stable id is the hash of the string id, so cards whose id strings match share one item
     * id.
     */
    override fun getItemId(position: Int): Long = getItem(position).id.hashCode().toLong()

    private var host: RecyclerView? = null
    private val artworkGate = ArtworkSettleGate()
    private val visibleRect = Rect()

    private val scrollListener =
        object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(
                recyclerView: RecyclerView,
                newState: Int,
            ) {
                // Every scroll-state change goes to the gate, which decides when the settle
                // callback registered on attach runs.
                artworkGate.onScrollState(newState)
            }
        }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        host = recyclerView
        artworkGate.attach(recyclerView)
        artworkGate.setOnSettled {
            // With no visible range the callback does nothing. For visible positions 3..7 it
            // notifies 7 - 3 + 1 = 5 items starting at 3.
            val range = recyclerView.visibleArtworkRange(visibleRect) ?: return@setOnSettled
            notifyItemRangeChanged(range.first, range.last - range.first + 1, PAYLOAD_ARTWORK)
        }
        recyclerView.addOnScrollListener(scrollListener)
        super.onAttachedToRecyclerView(recyclerView)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // Undoes each registration made on attach, so a detached adapter keeps no listener on the
        // old list.
        recyclerView.removeOnScrollListener(scrollListener)
        artworkGate.detach()
        host = null
        super.onDetachedFromRecyclerView(recyclerView)
    }

    private fun shouldLoadArtwork(): Boolean = artworkGate.shouldLoadBoundArtwork()

    override fun onCurrentListChanged(
        previousList: MutableList<DetailSimilarCard>,
        currentList: MutableList<DetailSimilarCard>,
    ) {
        super.onCurrentListChanged(previousList, currentList)
        // Cards may have shifted, so every card refreshes its position-based ids and description.
        notifyItemRangeChanged(0, itemCount, PAYLOAD_POSITION)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_home_card, parent, false), onClick).also {
            applyCardMetrics(it.itemView)
        }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // Positions past the end of focusIds get NO_ID and keep whatever neighbour ids the view
        // already had. At the first and last entries, the missing neighbour falls back to the
        // card's own id, so left or right focus targets itself.
        val currentId = focusIds.getOrNull(position) ?: View.NO_ID
        holder.itemView.id = currentId
        if (currentId != View.NO_ID) {
            holder.itemView.nextFocusLeftId = focusIds.getOrNull(position - 1) ?: currentId
            holder.itemView.nextFocusRightId = focusIds.getOrNull(position + 1) ?: currentId
        }
        holder.itemView.contentDescription = "$descriptionPrefix.$position"
        // The scale is read again on every bind, so a recycled view picks up the current scale
        // rather than the one it was created with.
        applyCardMetrics(holder.itemView)
        holder.bind(getItem(position), shouldLoadArtwork())
        AppTypography.applyTo(holder.itemView)
    }

    override fun onBindViewHolder(
        holder: Holder,
        position: Int,
        payloads: MutableList<Any>,
    ) {
        // Only an all-artwork payload list takes the image-only path. An empty list, or one that
        // also holds the position payload, goes to the base implementation, which runs the full
        // bind.
        if (payloads.isNotEmpty() && payloads.all { it == PAYLOAD_ARTWORK }) {
            holder.bindArtwork(getItem(position), shouldLoadArtwork())
        } else {
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    private fun applyCardMetrics(view: View) {
        val scale = AppTypography.currentInterfaceScale()
        val baseHeight = view.resources.getDimensionPixelSize(R.dimen.item_detail_similar_card_height)
        // When the view has no layout params yet, nothing is changed.
        val lp = view.layoutParams ?: return
        // Above scale 1 the card may grow with enlarged text but never falls below its base
        // height. At or below scale 1 the height is fixed.
        if (scale > 1f) {
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
            view.minimumHeight = baseHeight
        } else {
            lp.height = baseHeight
            view.minimumHeight = 0
        }
        view.layoutParams = lp
    }

    class Holder(
        itemView: View,
        private val onClick: (DetailSimilarCard) -> Unit,
    ) : RecyclerView.ViewHolder(itemView) {
        private var current: DetailSimilarCard? = null
        /**
         * The inflated layout root must be this card view, or holder creation throws.
         */
        private val cardView = itemView as VisInkPortraitCardView

        init {
            // The listener reads the card at click time, so a reused holder reports its latest
            // card and does nothing before its first bind.
            itemView.setOnClickListener { current?.let(onClick) }
        }

        fun bind(card: DetailSimilarCard, loadImage: Boolean) {
            current = card
            // Badge and progress are cleared on each bind because holders are reused and this rail
            // shows neither.
            cardView.bindOverlayBadge(null, VisInkOverlayBadgeView.Style.KIND)
            cardView.bindProgress(null)
            cardView.bindTitle(card.title)
            cardView.bindSubtitle(MediaMetadataDisplay.localize(card.subtitle, itemView.resources))
            bindArtwork(card, loadImage)
        }

        fun bindArtwork(card: DetailSimilarCard, loadImage: Boolean) {
            val radius = itemView.resources.getDimension(R.dimen.item_detail_similar_corner)
            cardView.bindImage(
                if (loadImage) card.artwork?.url else null,
                VisInkArtworkFallbackDrawable(card.id + "|" + card.title, radius),
            )
        }
    }

    private object Diff : DiffUtil.ItemCallback<DetailSimilarCard>() {
        override fun areItemsTheSame(oldItem: DetailSimilarCard, newItem: DetailSimilarCard): Boolean =
            oldItem.id == newItem.id && oldItem.title == newItem.title

        override fun areContentsTheSame(oldItem: DetailSimilarCard, newItem: DetailSimilarCard): Boolean =
            oldItem == newItem
    }

    private companion object {
        const val PAYLOAD_ARTWORK = "artwork"

        private const val PAYLOAD_POSITION = "position"
    }
}
