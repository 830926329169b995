/*
 * Feeds a left/right navigable row of resume cards from a diffed list; each card shows a title, a
 * resume subtitle, a progress bar and artwork over a per-title gradient. On attach, the adapter
 * connects an ArtworkSettleGate to the list's scroll state. Binds ask the gate whether images may
 * load, and when the gate reports settling, only the visible range is rebound with the artwork
 * payload. Every list change sends a position payload, which falls through to a full bind so edge
 * flags, focus targets and descriptions follow the new order.
 */
package com.quanebex.visink.ui.mine

import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import coil.load
import coil.size.Scale
import coil.size.ViewSizeResolver
import coil.util.CoilUtils
import com.quanebex.visink.R
import com.quanebex.visink.core.mine.MineContinueItem
import com.quanebex.visink.core.mine.MineResumeCopy
import com.quanebex.visink.core.mine.MineResumeFormatting
import com.quanebex.visink.ui.ArtworkSettleGate
import com.quanebex.visink.ui.visibleArtworkRange
import kotlin.ranges.coerceIn

internal class MineContinueAdapter(
    private val onClick: (MineContinueItem) -> Unit,
    private val onFocus: ((MineContinueItem, Int) -> Unit)? = null,
) : ListAdapter<MineContinueItem, MineContinueAdapter.Holder>(Diff) {
    private var host: RecyclerView? = null
    private val artworkGate = ArtworkSettleGate()
    private val visibleRect = Rect()
    /**
     * Forwards each scroll state change to the gate, which decides when bound cards may load
     * artwork.
     */
    private val scrollListener =
        object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(
                recyclerView: RecyclerView,
                newState: Int,
            ) {
                artworkGate.onScrollState(newState)
            }
        }

    init {
        // Stable ids let RecyclerView keep holders, and the focus they carry, tied to the same
        // card across list updates.
        setHasStableIds(true)
    }

    /**
     * Derived from the item's id hash, so a card keeps its stable id whenever DiffUtil treats the
     * old and new items as the same.
     */
    override fun getItemId(position: Int): Long = getItem(position).id.hashCode().toLong()

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        host = recyclerView
        artworkGate.attach(recyclerView)
        // When the gate reports settling, only the cards in the visible range are rebound with the
        // artwork payload; for a range 3..7 the count is 7 - 3 + 1 = 5, and a null range rebinds
        // nothing.
        artworkGate.setOnSettled {
            visibleArtworkRange(recyclerView, visibleRect)?.let { range ->
                notifyItemRangeChanged(range.first, range.last - range.first + 1, PAYLOAD_ARTWORK)
            }
        }
        recyclerView.addOnScrollListener(scrollListener)
        super.onAttachedToRecyclerView(recyclerView)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // Undoes the attach steps in reverse, so neither the listener nor the gate keeps a
        // reference to this RecyclerView.
        recyclerView.removeOnScrollListener(scrollListener)
        artworkGate.detach()
        host = null
        super.onDetachedFromRecyclerView(recyclerView)
    }

    private fun shouldLoadArtwork(): Boolean = artworkGate.shouldLoadBoundArtwork()

    override fun onCurrentListChanged(
        previousList: MutableList<MineContinueItem>,
        currentList: MutableList<MineContinueItem>,
    ) {
        super.onCurrentListChanged(previousList, currentList)
        // Cards may have shifted, so every card refreshes its edge flags, focus targets and
        // description.
        notifyItemRangeChanged(0, itemCount, PAYLOAD_POSITION)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_mine_continue, parent, false)
        return Holder(view, onClick, onFocus)
    }

    override fun onBindViewHolder(
        holder: Holder,
        position: Int,
    ) {
        // Edge flags depend on the current itemCount, so they go stale when items are inserted or
        // removed; that is why onCurrentListChanged rebinds every position.
        holder.bind(
            item = getItem(position),
            position = position,
            first = position == 0,
            last = position == itemCount - 1,
            loadImage = shouldLoadArtwork(),
        )
    }

    override fun onBindViewHolder(
        holder: Holder,
        position: Int,
        payloads: MutableList<Any>,
    ) {
        // An artwork payload touches only the image; any other payload, including
        // PAYLOAD_POSITION, reaches the default super implementation, which runs the full bind
        // above.
        if (payloads.contains(PAYLOAD_ARTWORK)) {
            holder.bindArtwork(getItem(position), shouldLoadArtwork())
            return
        }
        super.onBindViewHolder(holder, position, payloads)
    }

    private object Diff : DiffUtil.ItemCallback<MineContinueItem>() {
        override fun areItemsTheSame(
            oldItem: MineContinueItem,
            newItem: MineContinueItem,
        ): Boolean = oldItem.id == newItem.id

        /**
         * Uses the item's equals, so a change to any field of an item with the same id rebinds
         * that card.
         */
        override fun areContentsTheSame(
            oldItem: MineContinueItem,
            newItem: MineContinueItem,
        ): Boolean = oldItem == newItem
    }

    class Holder(
        view: View,
        private val onClick: (MineContinueItem) -> Unit,
        private val onFocus: ((MineContinueItem, Int) -> Unit)?,
    ) : RecyclerView.ViewHolder(view) {
        private val art = view.findViewById<FrameLayout>(R.id.mine_continue_art)
        private val image = view.findViewById<ImageView>(R.id.mine_continue_image)
        private val progress = view.findViewById<ProgressBar>(R.id.mine_continue_progress)
        private val title = view.findViewById<TextView>(R.id.mine_continue_card_title)
        private val subtitle = view.findViewById<TextView>(R.id.mine_continue_card_subtitle)
        /**
         * The last bound item, read by the listeners that init installs once, because the holder
         * is recycled across items.
         */
        private var item: MineContinueItem? = null
        private var isFirst = false
        private var isLast = false

        init {
            itemView.setOnClickListener {
                item?.let(onClick)
            }
            // Consumes key-down of DPAD_LEFT on the first card and of DPAD_RIGHT on the last, so
            // focus cannot move past either end of the row; other keys and key-ups are not
            // consumed.
            itemView.setOnKeyListener { _, keyCode, event ->
                event.action == KeyEvent.ACTION_DOWN && (
                    (isFirst && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) ||
                        (isLast && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                )
            }
            itemView.setOnFocusChangeListener { _, hasFocus ->
                art.isSelected = hasFocus
                val position = bindingAdapterPosition
                // bindingAdapterPosition is NO_POSITION while the holder is being removed or its
                // position is not yet known, so no focus report is sent then.
                if (hasFocus && position != RecyclerView.NO_POSITION) {
                    item?.let { onFocus?.invoke(it, position) }
                }
            }
        }

        fun bind(
            item: MineContinueItem,
            position: Int,
            first: Boolean,
            last: Boolean,
            loadImage: Boolean,
        ) {
            this.item = item
            isFirst = first
            isLast = last
            // A position-based label, which the position payload refreshes on every list change.
            itemView.contentDescription = "mine.continue.$position"
            // The holder gets a view id once, so an edge card can point its own focus target at
            // itself.
            if (itemView.id == View.NO_ID) itemView.id = View.generateViewId()
            // 首尾卡把越界方向的焦点指回自身。
            itemView.nextFocusLeftId = if (first) itemView.id else View.NO_ID
            itemView.nextFocusRightId = if (last) itemView.id else View.NO_ID
            // Restores the selected look of the art frame when a holder is rebound while it
            // already has focus.
            art.isSelected = itemView.hasFocus()
            title.text = item.title
            subtitle.text =
                MineResumeFormatting.resumeSubtitle(
                    baseSubtitle = item.subtitle,
                    progress = item.progress,
                    resumePositionMs = item.resumePositionMs,
                    copy = MineResumeCopy.from(itemView.resources),
                )
            // Progress is clamped to 0..1 and scaled by 10,000: 0.25 gives 2500, 1.7 gives 10000
            // and -0.2 gives 0.
            progress.progress = (item.progress.coerceIn(0.0, 1.0) * 10_000).toInt()
            bindArtwork(item, loadImage)
        }

        fun bindArtwork(
            item: MineContinueItem,
            loadImage: Boolean,
        ) {
            val corner = itemView.resources.getDimension(R.dimen.mine_continue_art_corner)
            // The title gradient is always set as the background, so it shows through the
            // transparent placeholder and error drawables and whenever no image is loaded.
            image.background = artworkFallback(item.title, corner)
            // A blank URL counts as missing artwork.
            val artwork = item.artwork?.url?.takeIf { it.isNotBlank() }
            if (loadImage && artwork != null) {
                image.load(artwork) {
                    crossfade(false)
                    placeholder(ColorDrawable(Color.TRANSPARENT))
                    error(ColorDrawable(Color.TRANSPARENT))
                    size(ViewSizeResolver(image))
                    scale(Scale.FIT)
                }
            } else {
                // Cancels any pending request from a previously bound item so its late result
                // cannot land on this card, then clears the image so only the gradient shows.
                CoilUtils.dispose(image)
                image.setImageDrawable(null)
            }
        }

        private fun artworkFallback(
            title: String,
            radius: Float,
        ): Drawable {
            // For the title "A" the hash is 5381 * 33 + 65 = 177638, and 177638 mod 6 = 2 picks
            // the third pair; ULong arithmetic wraps on long titles, and the unsigned mod keeps
            // the index in 0..5.
            val colors = ARTWORK_GRADIENTS[gradientIndex(title)]
            return MineArtworkGradientDrawable(colors[0], colors[1], radius)
        }

        // djb2 hash of the title's UTF-8 bytes picks a stable gradient per title.
        private fun gradientIndex(seed: String): Int =
            seed.encodeToByteArray().fold(5_381UL) { hash, byte ->
                ((hash shl 5) + hash) + byte.toUByte().toULong()
            }.mod(ARTWORK_GRADIENTS.size.toULong()).toInt()

        private companion object {
            val ARTWORK_GRADIENTS =
                arrayOf(
                    intArrayOf(Color.rgb(0x40, 0x52, 0x6a), Color.rgb(0x1c, 0x22, 0x2e)),
                    intArrayOf(Color.rgb(0x8b, 0x5a, 0x2f), Color.rgb(0x2a, 0x15, 0x05)),
                    intArrayOf(Color.rgb(0x16, 0x3b, 0x4a), Color.rgb(0x07, 0x13, 0x16)),
                    intArrayOf(Color.rgb(0x4a, 0x30, 0x70), Color.rgb(0x11, 0x0a, 0x26)),
                    intArrayOf(Color.rgb(0x3a, 0x5a, 0x4a), Color.rgb(0x0a, 0x1a, 0x14)),
                    intArrayOf(Color.rgb(0x6a, 0x30, 0x30), Color.rgb(0x1a, 0x08, 0x08)),
                )
        }
    }

    private companion object {
        /**
         * Markers matched by equality in the payload list, so an artwork-only rebind can be told
         * apart from a full rebind.
         */
        const val PAYLOAD_ARTWORK = "artwork"
        const val PAYLOAD_POSITION = "position"
    }
}
