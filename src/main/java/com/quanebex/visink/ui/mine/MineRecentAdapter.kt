/*
 * Feeds a horizontal row of recently played items into portrait cards, diffing lists by item id
 * and exposing stable ids. A scroll listener passes scroll states to an ArtworkSettleGate, and
 * each bind asks the gate whether to pass the image URL. When the gate reports settled, the
 * visible range is rebound with an artwork-only payload. After each list change every card gets a
 * position payload, which falls through to a full bind. Holders consume left and right D-pad
 * presses at the row ends and pass clicks and focus gains to the adapter's callbacks.
 */
package com.quanebex.visink.ui.mine

import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.quanebex.visink.R
import com.quanebex.visink.core.media.MediaMetadataDisplay
import com.quanebex.visink.core.mine.MineItemKind
import com.quanebex.visink.core.mine.MineRecentItem
import com.quanebex.visink.ui.ArtworkSettleGate
import com.quanebex.visink.ui.card.VisInkOverlayBadgeView
import com.quanebex.visink.ui.card.VisInkPortraitCardView
import com.quanebex.visink.ui.visibleArtworkRange

/** Recently played: portrait thumbnail, kind badge, metadata; horizontal RecyclerView. */
class MineRecentAdapter(
    private val onClick: (MineRecentItem) -> Unit,
    private val onFocus: ((MineRecentItem, Int) -> Unit)? = null,
) : ListAdapter<MineRecentItem, MineRecentAdapter.Holder>(Diff) {
    init {
        // RecyclerView rejects this call once observers are registered, so it runs in init, before
        // any attach.
        setHasStableIds(true)
    }

    /**
     * The stable id is the hash of the item id, so it follows the same identity that Diff uses in
     * areItemsTheSame.
     */
    override fun getItemId(position: Int): Long = getItem(position).id.hashCode().toLong()

    /**
     * Holds the attached RecyclerView only between attach and detach.
     */
    private var host: RecyclerView? = null
    private val artworkGate = ArtworkSettleGate()
    /**
     * Reused by every settle callback instead of being allocated on each call.
     */
    private val visibleRect = Rect()
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            artworkGate.onScrollState(newState)
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        host = recyclerView
        artworkGate.attach(recyclerView)
        artworkGate.setOnSettled {
            // The range is inclusive, so the count is last minus first plus one; for example, 2..5
            // refreshes four cards starting at 2. A null range notifies nothing.
            visibleArtworkRange(recyclerView, visibleRect)?.let { range ->
                notifyItemRangeChanged(range.first, range.last - range.first + 1, PAYLOAD_ARTWORK)
            }
        }
        recyclerView.addOnScrollListener(scrollListener)
        super.onAttachedToRecyclerView(recyclerView)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // The listener is removed before the gate is detached, so the gate gets no scroll state
        // after detaching.
        recyclerView.removeOnScrollListener(scrollListener)
        artworkGate.detach()
        host = null
        super.onDetachedFromRecyclerView(recyclerView)
    }

    private fun shouldLoadArtwork(): Boolean = artworkGate.shouldLoadBoundArtwork()

    override fun onCurrentListChanged(
        previousList: MutableList<MineRecentItem>,
        currentList: MutableList<MineRecentItem>,
    ) {
        // itemCount already reflects the new list, and an empty list gives a count of zero.
        super.onCurrentListChanged(previousList, currentList)
        // Cards may have shifted, so every card refreshes its edge flags, focus targets and
        // description.
        notifyItemRangeChanged(0, itemCount, PAYLOAD_POSITION)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_mine_recent, parent, false),
            onClick = onClick,
            onFocus = onFocus,
        )

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // In a one-item list, first and last are both true, and loadImage reflects the gate's
        // state at bind time.
        holder.bind(
            item = getItem(position),
            position = position,
            first = position == 0,
            last = position == itemCount - 1,
            loadImage = shouldLoadArtwork(),
        )
    }

    override fun onBindViewHolder(holder: Holder, position: Int, payloads: MutableList<Any>) {
        // A position payload is not matched here, so it goes to super, which calls the full bind
        // above.
        if (payloads.contains(PAYLOAD_ARTWORK)) {
            holder.bindArtwork(getItem(position), shouldLoadArtwork())
        } else {
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    private object Diff : DiffUtil.ItemCallback<MineRecentItem>() {
        override fun areItemsTheSame(oldItem: MineRecentItem, newItem: MineRecentItem) = oldItem.id == newItem.id
        /**
         * Relies on MineRecentItem's equals, so any changed field triggers a rebind.
         */
        override fun areContentsTheSame(oldItem: MineRecentItem, newItem: MineRecentItem) = oldItem == newItem
    }

    class Holder(
        view: View,
        private val onClick: (MineRecentItem) -> Unit,
        private val onFocus: ((MineRecentItem, Int) -> Unit)?,
    ) : RecyclerView.ViewHolder(view) {
        /**
         * The layout's root must be a VisInkPortraitCardView, otherwise this cast throws.
         */
        private val cardView = view as VisInkPortraitCardView
        private var item: MineRecentItem? = null
        private var isFirst = false
        private var isLast = false

        init {
            // Before the first bind, item is null and clicks do nothing.
            itemView.setOnClickListener { item?.let(onClick) }
            itemView.setOnFocusChangeListener { _, hasFocus ->
                cardView.art.isSelected = hasFocus
                // bindingAdapterPosition is passed as-is, even when it is
                // RecyclerView.NO_POSITION.
                if (hasFocus) item?.let { onFocus?.invoke(it, bindingAdapterPosition) }
            }
            // Only key-down events count. Returning true at the row ends consumes the press, so
            // focus cannot leave the row sideways.
            itemView.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                (isFirst && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) ||
                    (isLast && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
            }
        }

        fun bind(item: MineRecentItem, position: Int, first: Boolean, last: Boolean, loadImage: Boolean) {
            this.item = item
            isFirst = first
            isLast = last
            // Tagged by adapter position; for example, the third card reads mine.recent.2.
            itemView.contentDescription = "mine.recent.$position"
            // The card gets an id once, so the nextFocus ids below can point at the card itself;
            // an id set by the layout is kept.
            if (itemView.id == View.NO_ID) itemView.id = View.generateViewId()
            // Holders are recycled, so cards that are not at an edge reset to NO_ID and use the
            // default focus search.
            itemView.nextFocusLeftId = if (first) itemView.id else View.NO_ID
            itemView.nextFocusRightId = if (last) itemView.id else View.NO_ID
            cardView.bindTitle(item.title)
            cardView.bindSubtitle(MediaMetadataDisplay.localize(item.subtitle, itemView.resources))
            cardView.bindOverlayBadge(
                text = itemView.context.getString(
                    when (item.kind) {
                        MineItemKind.Movie -> R.string.mine_kind_movie
                        MineItemKind.Series -> R.string.mine_kind_series
                        MineItemKind.Episode -> R.string.mine_kind_episode
                    },
                ),
                style = VisInkOverlayBadgeView.Style.INVERSE,
                slot = VisInkPortraitCardView.OverlaySlot.TOP_TRAILING,
            )
            // A recycled card may still show the old selection, so it is resynced to the current
            // focus.
            cardView.art.isSelected = itemView.hasFocus()
            bindArtwork(item, loadImage)
        }

        fun bindArtwork(item: MineRecentItem, loadImage: Boolean) {
            val radius = itemView.resources.getDimension(R.dimen.mine_recent_art_corner)
            // When loading is held back or the item has no artwork, the URL is null and only the
            // fallback gradient is passed.
            cardView.bindImage(
                url = if (loadImage) item.artwork?.url else null,
                fallback = artworkFallback(item.title, radius),
            )
        }

        private fun artworkFallback(title: String, radius: Float): Drawable {
            // The pair's first and second colours are passed to the drawable in that order.
            val pair = ARTWORK_GRADIENTS[gradientIndex(title)]
            return MineArtworkGradientDrawable(pair[0], pair[1], radius)
        }

        /** Stable per-title gradient so neighbouring posters don't all share one colour. */
        private fun gradientIndex(title: String): Int {
            var h = 5381uL
            // Multiplies by 33 and adds each UTF-8 byte, with unsigned wraparound on overflow; for
            // example, "A" gives 5381*33+65 = 177638.
            for (b in title.encodeToByteArray()) h = h * 33u + b.toUByte().toULong()
            // The unsigned remainder always falls in 0..5; for example, 177638 % 6 = 2, so "A"
            // gets the third pair.
            return (h % ARTWORK_GRADIENTS.size.toULong()).toInt()
        }

        /**
         * Reordering or resizing this array changes which gradient every title gets.
         */
        private companion object {
            /** Fallback gradient pairs; never opaque grey. */
            val ARTWORK_GRADIENTS = arrayOf(
                intArrayOf(Color.rgb(64, 82, 106), Color.rgb(28, 34, 46)),
                intArrayOf(Color.rgb(139, 90, 47), Color.rgb(42, 21, 5)),
                intArrayOf(Color.rgb(22, 59, 74), Color.rgb(7, 19, 22)),
                intArrayOf(Color.rgb(74, 48, 112), Color.rgb(17, 10, 38)),
                intArrayOf(Color.rgb(58, 90, 74), Color.rgb(10, 26, 20)),
                intArrayOf(Color.rgb(106, 48, 48), Color.rgb(26, 8, 8)),
            )
        }
    }

    private companion object {
        /**
         * Payloads are matched with contains, which compares strings by equals.
         */
        const val PAYLOAD_ARTWORK = "artwork"
        const val PAYLOAD_POSITION = "position"
    }
}
