/*
 * Shows library cards in a RecyclerView through a ListAdapter, routes clicks to the supplied
 * callback and enlarges the one card at the design focus position. Artwork loading is gated:
 * lockArtwork stops new image loads and cancels any pending release, and scheduleArtworkSettle
 * posts a debounced runnable that re-enables loading and binds images for holders on screen. The
 * host RecyclerView is stored on attach and cleared on detach, and every post and callback removal
 * goes through it. While artwork is locked, bound holders show only the fallback drawable until
 * the settle runnable runs.
 */
package com.quanebex.visink.ui.library

import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.quanebex.visink.R
import com.quanebex.visink.core.media.MediaMetadataDisplay
import com.quanebex.visink.ui.artwork.VisInkArtworkFallbackDrawable
import com.quanebex.visink.ui.card.VisInkPortraitCardView

class LibraryCategoryCardAdapter(
    private val onClick: (LibraryCategoryCard) -> Unit,
) : ListAdapter<LibraryCategoryCard, LibraryCategoryCardAdapter.VH>(Diff) {

    /**
     * Adapter position drawn enlarged; null means no card is highlighted.
     */
    private var designFocusPosition: Int? = null
    private var host: RecyclerView? = null
    /**
     * Starts true so the first binds load images; while false, isOnScreen reports every view as
     * hidden.
     */
    private var artworkSettled = true

    init {
        setHasStableIds(true)
    }

    /**
     * Stable ids come from the card id's hash, which matches Diff's rule that items are the same
     * when their ids are equal.
     */
    override fun getItemId(position: Int): Long = getItem(position).id.hashCode().toLong()

    fun setDesignFocusPosition(position: Int?) {
        if (designFocusPosition == position) return
        designFocusPosition = position
        // Every row is rebound, because both the previously focused row and the newly focused row
        // must redraw.
        notifyDataSetChanged()
    }

    override fun onCurrentListChanged(
        previousList: MutableList<LibraryCategoryCard>,
        currentList: MutableList<LibraryCategoryCard>,
    ) {
        super.onCurrentListChanged(previousList, currentList)
        // While locked, refreshing is left to settleRunnable; the post defers the refresh until
        // the new list has been laid out, and the check is repeated in case a lock happened in
        // between.
        if (!artworkSettled) return
        host?.post {
            if (artworkSettled) refreshVisibleArtwork()
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        host = recyclerView
        super.onAttachedToRecyclerView(recyclerView)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // Only the stored host is cleared, and its pending settle is cancelled so it cannot run
        // against a detached list.
        if (host === recyclerView) {
            recyclerView.removeCallbacks(settleRunnable)
            host = null
        }
        super.onDetachedFromRecyclerView(recyclerView)
    }

    // Re-enables artwork loading once interaction has paused and loads what is visible.
    private val settleRunnable = Runnable {
        artworkSettled = true
        refreshVisibleArtwork()
    }

    fun lockArtwork() {
        artworkSettled = false
        // Cancelling the pending settle keeps a release that was scheduled earlier from ending
        // this lock early.
        host?.removeCallbacks(settleRunnable)
    }

    /**
     * Each call restarts the timer; with no host, nothing is scheduled and a current lock stays in
     * place.
     */
    fun scheduleArtworkSettle() {
        val list = host ?: return
        list.removeCallbacks(settleRunnable)
        list.postDelayed(settleRunnable, ARTWORK_SETTLE_MS)
    }

    /**
     * Calling this for key events 50 ms apart keeps pushing the settle back until 100 ms pass with
     * no further interaction.
     */
    fun onCardInteraction() {
        lockArtwork()
        scheduleArtworkSettle()
    }

    private fun refreshVisibleArtwork() {
        val list = host ?: return
        // Holders are not touched during layout; the refresh is re-posted and retried on later
        // loop passes until layout is done.
        if (list.isComputingLayout) {
            list.post { refreshVisibleArtwork() }
            return
        }
        // Only attached child views are checked, not every item in the list.
        for (index in 0 until list.childCount) {
            val holder = list.getChildViewHolder(list.getChildAt(index)) as? VH ?: continue
            if (isOnScreen(holder.itemView)) holder.loadPendingImage()
        }
    }

    private val visibleRect = Rect()

    /**
     * visibleRect is reused for each check, so calls are expected on the main thread.
     */
    private fun isOnScreen(view: View): Boolean {
        if (!artworkSettled || !view.isShown) return false
        // A view that is fully clipped, or whose visible rectangle has zero size, counts as off
        // screen.
        if (!view.getGlobalVisibleRect(visibleRect)) return false
        return visibleRect.width() > 0 && visibleRect.height() > 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_libcat_card, parent, false)
        return VH(view, onClick)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.itemView.contentDescription = "library.item.$position"
        // The view id is generated only once, so a recycled view keeps its id.
        if (holder.itemView.id == View.NO_ID) {
            holder.itemView.id = View.generateViewId()
        }
        val card = getItem(position)
        val showDesignFocus = designFocusPosition != null && position == designFocusPosition
        // Whether the image loads is decided by visibility at bind time; holders that are off
        // screen get their image later through refreshVisibleArtwork.
        holder.bind(card, showDesignFocus, isOnScreen(holder.itemView))
    }

    object Diff : DiffUtil.ItemCallback<LibraryCategoryCard>() {
        override fun areItemsTheSame(o: LibraryCategoryCard, n: LibraryCategoryCard): Boolean = o.id == n.id
        override fun areContentsTheSame(o: LibraryCategoryCard, n: LibraryCategoryCard): Boolean = o == n
    }

    class VH(
        itemView: View,
        private val onClick: (LibraryCategoryCard) -> Unit,
    ) : RecyclerView.ViewHolder(itemView) {

        /**
         * The inflated layout root must be a VisInkPortraitCardView, or creating the holder throws
         * ClassCastException.
         */
        private val cardView = itemView as VisInkPortraitCardView
        private var currentCard: LibraryCategoryCard? = null
        /**
         * The pending values hold the latest bind's artwork; loadedUrl is the URL currently shown,
         * or null while only the fallback is shown.
         */
        private var pendingUrl: String? = null
        private var pendingFallback: Drawable? = null
        private var loadedUrl: String? = null

        init {
            // The listener is set once per holder and reads currentCard, so it follows each
            // rebind.
            itemView.setOnClickListener {
                currentCard?.let(onClick)
            }
        }

        fun bind(card: LibraryCategoryCard, showDesignFocus: Boolean, loadImage: Boolean) {
            currentCard = card
            cardView.bindTitle(card.title)
            cardView.bindMeta(
                leading = MediaMetadataDisplay.localize(card.subtitle, itemView.resources).trim().ifEmpty { null },
                rating = card.communityRating,
            )
            cardView.bindTechBadge(card.badge)
            val corner = itemView.resources.getDimension(R.dimen.libcat_card_radius)
            val fallback = VisInkArtworkFallbackDrawable(
                stableKey = card.id + "|" + card.title,
                cornerRadius = corner,
                itemTypeKey = card.artworkFallbackKey,
            )
            val url = card.artwork?.url
            pendingUrl = url
            pendingFallback = fallback
            if (loadImage) {
                loadPendingImage()
            } else if (loadedUrl != url || url == null) {
                cardView.bindImage(null, fallback)
                loadedUrl = null
            }
            applyDesignFocus(showDesignFocus)
        }

        // Binds the pending artwork unless the same non-null URL is already loaded.
        fun loadPendingImage() {
            // Does nothing before the first bind.
            val fallback = pendingFallback ?: return
            val url = pendingUrl
            if (loadedUrl == url && url != null) return
            cardView.bindImage(url, fallback)
            loadedUrl = url
        }

        private fun applyDesignFocus(show: Boolean) {
            // The item view's own scale is reset on every bind, so a recycled view does not keep a
            // scale; focus scaling is applied only to the art host.
            itemView.scaleX = 1f
            itemView.scaleY = 1f
            cardView.posterScaleOverride = if (show) DESIGN_FOCUS_SCALE else null
            val artHost = cardView.artHost
            if (show) {
                artHost.scaleX = DESIGN_FOCUS_SCALE
                artHost.scaleY = DESIGN_FOCUS_SCALE
                // The elevation draws the focused artwork above its neighbours.
                artHost.translationZ = itemView.resources.getDimension(R.dimen.libcat_card_elevation)
            } else {
                artHost.scaleX = 1f
                artHost.scaleY = 1f
                artHost.translationZ = 0f
            }
        }
    }

    private companion object {
        /**
         * Length of the quiet period after the last interaction before artwork loads.
         */
        const val ARTWORK_SETTLE_MS = 100L
        const val DESIGN_FOCUS_SCALE = 1.04f
    }
}
