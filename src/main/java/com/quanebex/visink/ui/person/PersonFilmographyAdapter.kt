/*
 * Shows a person's credits as portrait cards in a six-column grid and keeps artwork off the cards
 * until an ArtworkSettleGate decides loading may proceed. When the gate settles, only the cards
 * currently on screen are rebound with an artwork payload, which swaps their images without a full
 * rebind. Each Holder reports clicks, focus and D-pad key presses with its adapter position, and
 * moveFocus turns a key into a target position that is focused on a later frame. Artwork refresh
 * needs the adapter to be attached to a RecyclerView, and scroll state reaches the gate only
 * through onScrollState.
 */
package com.quanebex.visink.ui.person

import android.graphics.Rect
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.quanebex.visink.R
import com.quanebex.visink.core.person.PersonCredit
import com.quanebex.visink.core.person.PersonCreditKind
import com.quanebex.visink.ui.ArtworkSettleGate
import com.quanebex.visink.ui.artwork.VisInkArtworkFallbackDrawable
import com.quanebex.visink.ui.card.VisInkOverlayBadgeView
import com.quanebex.visink.ui.card.VisInkPortraitCardView

/**
 * Portrait credit grid. Click, visibility and focus callbacks are supplied by the caller;
 * D-pad keys move focus across a fixed six-column layout.
 */
class PersonFilmographyAdapter(
    private val onClick: (Int, PersonCredit) -> Unit,
    private val onVisible: (Int) -> Unit,
    private val onFocus: (View) -> Unit = {}
) : ListAdapter<PersonCredit, PersonFilmographyAdapter.Holder>(Diff) {
    companion object {
        private const val COLUMNS = 6
        private const val PAYLOAD_ARTWORK = "artwork"
        /**
         * Holds 24 view ids assigned by position in onBindViewHolder, so positions 24 and beyond
         * get View.NO_ID.
         */
        private val FILM_IDS = intArrayOf(
            R.id.person_detail_film_0, R.id.person_detail_film_1, R.id.person_detail_film_2,
            R.id.person_detail_film_3, R.id.person_detail_film_4, R.id.person_detail_film_5,
            R.id.person_detail_film_6, R.id.person_detail_film_7, R.id.person_detail_film_8,
            R.id.person_detail_film_9, R.id.person_detail_film_10, R.id.person_detail_film_11,
            R.id.person_detail_film_12, R.id.person_detail_film_13, R.id.person_detail_film_14,
            R.id.person_detail_film_15, R.id.person_detail_film_16, R.id.person_detail_film_17,
            R.id.person_detail_film_18, R.id.person_detail_film_19, R.id.person_detail_film_20,
            R.id.person_detail_film_21, R.id.person_detail_film_22, R.id.person_detail_film_23
        )
    }

    init {
        setHasStableIds(true)
    }

    // The item id is the credit id's hashCode widened to Long, so a credit keeps the same id
    // across list updates.
    override fun getItemId(position: Int): Long = getItem(position).id.hashCode().toLong()
    // Looked up from the root view when Up is pressed on a first-row card, so the caller can point
    // it at any view above the grid.
    var firstRowUpFocusId: Int = R.id.person_detail_filter_all
    private var host: RecyclerView? = null
    private val artworkGate = ArtworkSettleGate()
    private val visibleRect = Rect()

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        host = recyclerView
        artworkGate.attach(recyclerView)
        // Once the gate reports it has settled, the visible cards are rebound with the artwork
        // payload so that images which were held back are loaded.
        artworkGate.onSettled = { refreshVisibleArtwork() }
        super.onAttachedToRecyclerView(recyclerView)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        artworkGate.detach()
        // With host cleared, refreshVisibleArtwork and visibleRange return early until the adapter
        // is attached again.
        host = null
        super.onDetachedFromRecyclerView(recyclerView)
    }

    fun onScrollState(state: Int) = artworkGate.onScrollState(state)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_person_film_card, parent, false)
        return Holder(
            itemView,
            onClick,
            { position ->
                artworkGate.onInteraction()
                onVisible(position)
            },
            onFocus
        ) { position, keyCode -> moveFocus(itemView, position, keyCode) }
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.itemView.id = FILM_IDS.getOrNull(position) ?: View.NO_ID
        holder.itemView.contentDescription = "personDetail.film.$position"
        // A full bind loads the image URL only if the gate allows it at this moment; otherwise the
        // card shows only its fallback drawable.
        holder.bind(getItem(position), shouldLoadArtwork())
    }

    private fun shouldLoadArtwork(): Boolean = artworkGate.shouldLoadBoundArtwork()

    private fun visibleRange(): IntRange? {
        val recyclerView = host ?: return null
        // Returns null when the list is hidden, fully off screen or has zero size, so no refresh
        // is issued for cards that cannot be seen.
        if (!recyclerView.isShown || !recyclerView.getGlobalVisibleRect(visibleRect)) return null
        if (visibleRect.width() <= 0 || visibleRect.height() <= 0) return null
        val layout = recyclerView.layoutManager as? GridLayoutManager ?: return null
        val first = layout.findFirstVisibleItemPosition()
        val last = layout.findLastVisibleItemPosition()
        return if (first == RecyclerView.NO_POSITION || last == RecyclerView.NO_POSITION) null else first..last
    }

    private fun refreshVisibleArtwork() {
        val recyclerView = host ?: return
        // Adapter notifications are not allowed during a layout pass, so the refresh is posted to
        // run after it.
        if (recyclerView.isComputingLayout) {
            recyclerView.post { refreshVisibleArtwork() }
            return
        }
        val range = visibleRange() ?: return
        // For example, first 6 and last 17 give a count of 17 - 6 + 1 = 12 items notified with the
        // artwork payload.
        notifyItemRangeChanged(range.first, range.last - range.first + 1, PAYLOAD_ARTWORK)
    }

    override fun onBindViewHolder(holder: Holder, position: Int, payloads: MutableList<Any>) {
        // The artwork payload rebinds only the image; an empty payload list or any other payload
        // falls through to super, which runs the full two-argument bind.
        if (payloads.contains(PAYLOAD_ARTWORK)) {
            holder.bindImage(getItem(position), shouldLoadArtwork())
            return
        }
        super.onBindViewHolder(holder, position, payloads)
    }

    private fun moveFocus(origin: View, position: Int, keyCode: Int): Boolean {
        val target = when (keyCode) {
            // Clamped to the row start: at position 8 the row starts at 6, so Left gives 7, and at
            // position 6 it stays 6, so the key is consumed without a move.
            KeyEvent.KEYCODE_DPAD_LEFT -> (position - 1).coerceAtLeast(position - position % COLUMNS)
            // Clamped to the row end or the last item: with 15 items, Right at 14 gives min(17,
            // 14) = 14, so it stays put.
            KeyEvent.KEYCODE_DPAD_RIGHT -> (position + 1).coerceAtMost(
                (position - position % COLUMNS + COLUMNS - 1).coerceAtMost(itemCount - 1)
            )
            // Up and Down are not clamped here; negative or too-large targets are handled by the
            // checks below.
            KeyEvent.KEYCODE_DPAD_UP -> position - COLUMNS
            KeyEvent.KEYCODE_DPAD_DOWN -> position + COLUMNS
            else -> return false
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && target < 0) {
            // The key is consumed even if no view with that id exists, so focus does not escape
            // upward by default search.
            origin.rootView.findViewById<View>(firstRowUpFocusId)?.requestFocus()
            return true
        }
        // Down from the last row or a clamped Left or Right still returns true, which keeps focus
        // inside the grid.
        if (target !in 0 until itemCount || target == position) return true
        // If the card is not a direct child of a RecyclerView, returning false leaves the key to
        // default handling.
        val recyclerView = origin.parent as? RecyclerView ?: return false
        requestFilmFocus(recyclerView, target)
        return true
    }

    // Retries on later frames until the target holder is laid out, scrolling it into view, up to 12 times.
    private fun requestFilmFocus(recyclerView: RecyclerView, target: Int, attempt: Int = 0) {
        recyclerView.post {
            val holder = recyclerView.findViewHolderForAdapterPosition(target)
            if (holder?.itemView?.requestFocus() == true || attempt >= 12) return@post
            // Scrolling lays out the target holder so that the lookup on the next posted attempt
            // can find it.
            recyclerView.scrollToPosition(target)
            requestFilmFocus(recyclerView, target, attempt + 1)
        }
    }

    class Holder(
        itemView: View,
        private val onClick: (Int, PersonCredit) -> Unit,
        private val onVisible: (Int) -> Unit,
        private val onFocus: (View) -> Unit,
        private val onMove: (Int, Int) -> Boolean
    ) : RecyclerView.ViewHolder(itemView) {
        /**
         * The inflated item layout must be a VisInkPortraitCardView, or this cast throws when the
         * holder is created.
         */
        private val cardView = itemView as VisInkPortraitCardView
        private var current: PersonCredit? = null

        init {
            itemView.setOnClickListener { view ->
                val credit = current ?: return@setOnClickListener
                val position = bindingAdapterPosition
                // bindingAdapterPosition is NO_POSITION while the item is being removed or an
                // update is pending, and clicks in that state are dropped.
                if (position != RecyclerView.NO_POSITION) onClick(position, credit)
            }
            itemView.setOnFocusChangeListener { view, hasFocus ->
                cardView.setPersonFocusSelected(hasFocus)
                if (hasFocus) {
                    val position = bindingAdapterPosition
                    if (position != RecyclerView.NO_POSITION) onVisible(position)
                    onFocus(view)
                }
            }
            itemView.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                val position = bindingAdapterPosition
                position != RecyclerView.NO_POSITION && onMove(position, keyCode)
            }
        }

        fun bind(item: PersonCredit, loadImage: Boolean) {
            current = item
            cardView.bindTitle(item.title)
            cardView.bindOverlayBadge(
                itemView.context.getString(
                    if (item.kind == PersonCreditKind.Series) R.string.mine_kind_series
                    else R.string.mine_kind_movie
                ),
                VisInkOverlayBadgeView.Style.KIND,
                VisInkPortraitCardView.OverlaySlot.TOP_LEADING
            )
            cardView.bindTechBadge(item.qualityBadge)
            cardView.bindMeta(item.productionYear?.toString(), item.communityRating)
            cardView.bindProgress(null)
            bindImage(item, loadImage)
            // A recycled holder may already hold focus, so the selected look is reapplied after
            // binding.
            cardView.setPersonFocusSelected(itemView.hasFocus())
        }

        fun bindImage(item: PersonCredit, loadImage: Boolean) {
            val fallback = artworkFallback(
                item,
                itemView.resources.getDimension(R.dimen.person_detail_film_card_corner)
            )
            // The fallback is always passed; when loading is blocked, the URL is null and only the
            // fallback is drawn.
            cardView.bindImage(if (loadImage) item.primaryArtwork?.url else null, fallback)
        }

        private fun artworkFallback(item: PersonCredit, cornerRadius: Float): VisInkArtworkFallbackDrawable {
            val kind = if (item.kind == PersonCreditKind.Series) "series" else "movie"
            // The fallback is keyed by id, title and kind, so the same credit always gets the same
            // fallback input.
            return VisInkArtworkFallbackDrawable("${item.id}|${item.title}|$kind", cornerRadius)
        }
    }

    private object Diff : DiffUtil.ItemCallback<PersonCredit>() {
        override fun areItemsTheSame(oldItem: PersonCredit, newItem: PersonCredit): Boolean =
            oldItem.id == newItem.id

        /**
         * Any change detected by equals triggers a full rebind of that card; a changed id is
         * treated as a different item.
         */
        override fun areContentsTheSame(oldItem: PersonCredit, newItem: PersonCredit): Boolean =
            oldItem == newItem
    }
}
