/*
 * Shows episode cards in a horizontal RecyclerView, binding text, watch progress and artwork into
 * each view holder and reporting clicks and focus gains through the supplied callbacks. Artwork
 * loading is gated: each bind asks ArtworkSettleGate whether to load, the scroll listener feeds it
 * scroll states, and when it reports settled the visible range is rebound with PAYLOAD_ARTWORK,
 * which re-runs only bindArtwork. Each holder remembers a key for its last image request so a
 * rebind with the same URL and size does not reload. D-pad left/right is handled by adapter
 * position, and the first six cards also get fixed ids with chained left/right focus.
 */
package com.quanebex.visink.ui

import android.graphics.Rect
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import coil.load
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.size.Scale
import coil.util.CoilUtils
import com.quanebex.visink.R
import com.quanebex.visink.core.detail.EpisodeCardMeta
import com.quanebex.visink.core.detail.EpisodeCardMetaCopy
import com.quanebex.visink.ui.artwork.VisInkArtworkFallbackDrawable

internal class DetailEpisodeAdapter(
    private val onClick: (DetailEpisodeCard) -> Unit,
    private val onFocus: ((DetailEpisodeCard) -> Unit)? = null,
) : ListAdapter<DetailEpisodeCard, DetailEpisodeAdapter.DetailEpisodeViewHolder>(DiffCallback) {

    init {
        setHasStableIds(true)
    }

    /**
     * The item id comes from the card id's hashCode, so a card keeps its item id across list
     * updates, matching DiffCallback, which identifies cards by id.
     */
    override fun getItemId(position: Int): Long {
        return getItem(position).id.hashCode().toLong()
    }

    private var host: RecyclerView? = null
    /**
     * Receives scroll states from scrollListener and decides, through shouldLoadArtwork, whether
     * bound cards start image requests.
     */
    private val artworkGate = ArtworkSettleGate()
    private val visibleRect = Rect()

    private val scrollListener =
        object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                artworkGate.onScrollState(newState)
            }
        }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        host = recyclerView
        artworkGate.attach(recyclerView)
        // When the gate reports settled, the visible range is rebound with the artwork payload
        // only; for a range 3..7 this notifies 5 items starting at 3. If visibleArtworkRange
        // returns null, nothing is notified.
        artworkGate.setOnSettled {
            val range = visibleArtworkRange(recyclerView, visibleRect) ?: return@setOnSettled
            notifyItemRangeChanged(range.first, range.last - range.first + 1, PAYLOAD_ARTWORK)
        }
        recyclerView.addOnScrollListener(scrollListener)
        super.onAttachedToRecyclerView(recyclerView)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // The listener is removed before the gate is detached, so the gate gets no scroll states
        // after detaching.
        recyclerView.removeOnScrollListener(scrollListener)
        artworkGate.detach()
        host = null
        super.onDetachedFromRecyclerView(recyclerView)
    }

    private fun shouldLoadArtwork(): Boolean = artworkGate.shouldLoadBoundArtwork()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DetailEpisodeViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_detail_episode_card, parent, false)
        return DetailEpisodeViewHolder(view, onClick, onFocus)
    }

    override fun onBindViewHolder(holder: DetailEpisodeViewHolder, position: Int) {
        // The first cards get fixed ids so their left/right focus can be chained to the neighbours.
        val episodeIds = intArrayOf(
            R.id.item_detail_episode_0,
            R.id.item_detail_episode_1,
            R.id.item_detail_episode_2,
            R.id.item_detail_episode_3,
            R.id.item_detail_episode_4,
            R.id.item_detail_episode_5,
        )
        // Positions 0 to 5 get a fixed id; position 6 and beyond get NO_ID.
        val id = episodeIds.getOrNull(position) ?: View.NO_ID
        holder.itemView.id = id

        if (id != View.NO_ID) {
            // At position 0 there is no left neighbour, so left focus points at the card itself;
            // at position 2 left is item_detail_episode_1 and right is item_detail_episode_3 when
            // a fourth item exists. The last item, and position 5 when more items follow, point
            // right at themselves.
            holder.itemView.nextFocusLeftId = episodeIds.getOrNull(position - 1) ?: id
            holder.itemView.nextFocusRightId =
                if (position < itemCount - 1) episodeIds.getOrNull(position + 1) ?: id else id
        } else {
            // Recycled views may still carry focus ids from an earlier position, so cards without
            // a fixed id clear them.
            holder.itemView.nextFocusLeftId = View.NO_ID
            holder.itemView.nextFocusRightId = View.NO_ID
        }

        val item = getItem(position)
        holder.bind(item, position, shouldLoadArtwork())
    }

    override fun onBindViewHolder(
        holder: DetailEpisodeViewHolder,
        position: Int,
        payloads: MutableList<Any>,
    ) {
        // An artwork-only refresh skips the text and focus-id work of the full bind; any other
        // payload goes to super, which calls the full bind.
        if (payloads.contains(PAYLOAD_ARTWORK)) {
            holder.bindArtwork(getItem(position), shouldLoadArtwork())
            return
        }
        super.onBindViewHolder(holder, position, payloads)
    }

    class DetailEpisodeViewHolder(
        itemView: View,
        private val onClick: (DetailEpisodeCard) -> Unit,
        private val onFocus: ((DetailEpisodeCard) -> Unit)?,
    ) : RecyclerView.ViewHolder(itemView) {

        private val imageView: ImageView = itemView.findViewById(R.id.detail_episode_card_image)
        private val badgeView: TextView = itemView.findViewById(R.id.detail_episode_card_badge)
        private val doneView: TextView = itemView.findViewById(R.id.detail_episode_card_done)
        private val progressView: ProgressBar = itemView.findViewById(R.id.detail_episode_card_progress)
        private val titleView: TextView = itemView.findViewById(R.id.detail_episode_card_title)
        private val subtitleView: TextView =
            itemView.findViewById(R.id.detail_episode_card_subtitle)
        private val overviewView: TextView =
            itemView.findViewById(R.id.detail_episode_card_overview)
        /**
         * Read by the click and focus listeners; it stays null until the first bind, so events
         * before that are ignored.
         */
        private var currentCard: DetailEpisodeCard? = null
        /**
         * Together with artworkRequestKey this records the last artwork request, letting
         * bindArtwork skip identical repeat binds.
         */
        private var artworkRequestBound = false
        private var artworkRequestKey: String? = null

        init {
            itemView.setOnClickListener { currentCard?.let(onClick) }
            itemView.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) currentCard?.let { onFocus?.invoke(it) }
            }
            // Left/right ACTION_DOWN is consumed whenever the holder has a position, even at
            // either end of the list where nextPos is out of range, so focus cannot leave the row
            // sideways; other keys and actions fall through.
            itemView.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
                    val recyclerView = itemView.parent as? RecyclerView ?: return@setOnKeyListener false
                    val pos = bindingAdapterPosition
                    if (pos != RecyclerView.NO_POSITION) {
                        // Move focus to the neighbouring item by adapter position
                        val nextPos = if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) pos + 1 else pos - 1
                        if (nextPos >= 0 && nextPos < (bindingAdapter?.itemCount ?: 0)) {
                            // Scrolling first makes sure the target view is laid out, and the
                            // focus request is posted so that it runs after that layout.
                            recyclerView.scrollToPosition(nextPos)
                            recyclerView.post {
                                recyclerView.findViewHolderForAdapterPosition(nextPos)?.itemView?.requestFocus()
                            }
                        }
                        return@setOnKeyListener true // Consume to stop system focusSearch
                    }
                }
                false
            }
        }

        fun bind(card: DetailEpisodeCard, position: Int, loadImage: Boolean) {
            currentCard = card
            itemView.contentDescription = "itemDetail.episode.$position"
            badgeView.text = buildEpisodeBadge(card)
            titleView.text = card.title
            // If the formatted subtitle is blank, fallbackSubtitle is used instead; it may be
            // null, and then the view is hidden.
            val subtitle = buildEpisodeSubtitle(card).ifBlank { card.fallbackSubtitle }
            subtitleView.text = subtitle
            subtitleView.isVisible = !subtitle.isNullOrBlank()
            val overview = EpisodeCardMeta.normalizedOverview(card.overview)
            overviewView.text = overview.orEmpty()
            overviewView.isVisible = !overview.isNullOrBlank()
            // A card counts as played if flagged so or at exactly 100 percent.
            val isPlayed = card.played || card.playedPercentage == 100.0
            doneView.isVisible = isPlayed
            val playedPercentage = card.playedPercentage
            // The bar shows only strictly between 0 and 100; for 42.7 it is visible with progress
            // 42, because toInt truncates.
            progressView.isVisible =
                playedPercentage != null && playedPercentage > 0.0 && playedPercentage < 100.0
            progressView.progress = (playedPercentage ?: 0.0).toInt().coerceIn(0, 100)
            bindArtwork(card, loadImage)
        }

        fun bindArtwork(card: DetailEpisodeCard, loadImage: Boolean) {
            val cornerRadius = itemView.context.resources.getDimension(R.dimen.item_detail_episode_corner)
            // The fallback is set as background on every call, keyed by id and title, and also
            // serves as placeholder and error image.
            val fallback = VisInkArtworkFallbackDrawable(
                "${card.id}|${card.title}",
                cornerRadius,
            )
            imageView.background = fallback
            val requestWidth = itemView.resources.getDimensionPixelSize(R.dimen.item_detail_episode_image_width)
            val requestHeight = itemView.resources.getDimensionPixelSize(R.dimen.item_detail_episode_image_height)
            // The URL is null when loading is gated off or when the artwork URL is missing or
            // blank after trimming.
            val requestedUrl = card.artwork?.url?.trim()?.takeIf { loadImage && it.isNotEmpty() }
            // The key combines URL and request size, for a URL u at 320 by 180 pixels giving
            // "u|320x180"; with no URL the key is null.
            val nextRequestKey = requestedUrl?.let { "$it|${requestWidth}x$requestHeight" }
            // A repeat bind with the same key returns early; this includes two null keys, where
            // the image is already cleared.
            if (artworkRequestBound && artworkRequestKey == nextRequestKey) {
                return
            }
            artworkRequestKey = nextRequestKey
            artworkRequestBound = true
            if (requestedUrl == null) {
                // Any pending request is disposed so a late result cannot fill a view that should
                // show only the fallback.
                CoilUtils.dispose(imageView)
                imageView.setImageDrawable(null)
                return
            }
            imageView.load(requestedUrl) {
                size(requestWidth, requestHeight)
                scale(Scale.FILL)
                crossfade(180)
                placeholder(fallback)
                error(fallback)
                // On cancel or error the bound flag is reset, so the next bind of the same key
                // retries; the key check keeps a callback from an older request from resetting the
                // flag of a newer one.
                listener(
                    onCancel = { _: ImageRequest ->
                        if (artworkRequestKey == nextRequestKey) {
                            artworkRequestBound = false
                        }
                    },
                    onError = { _: ImageRequest, _: ErrorResult ->
                        if (artworkRequestKey == nextRequestKey) {
                            artworkRequestBound = false
                        }
                    },
                )
            }
        }

        private fun buildEpisodeBadge(card: DetailEpisodeCard): String? {
            val season = card.seasonIndex
            val episode = card.episodeIndex
            // Season 1 episode 3 gives "S01E03" and season 12 gives "S12"; without both indexes
            // the card's code is shown, which may be null.
            return if (season != null && episode != null) {
                "S${season.toString().padStart(2, '0')}E${episode.toString().padStart(2, '0')}"
            } else {
                card.code
            }
        }

        private fun buildEpisodeSubtitle(card: DetailEpisodeCard): String {
            // Formatting of premiere date, runtime and playback position is delegated, with the
            // wording taken from resources.
            return EpisodeCardMeta.format(
                card.premiereDate,
                card.runtimeTicks,
                card.playbackPositionTicks,
                EpisodeCardMetaCopy.from(itemView.resources),
            )
        }
    }

    private object DiffCallback : DiffUtil.ItemCallback<DetailEpisodeCard>() {
        /**
         * Cards are matched by id; a content change triggers a full rebind without payload, and
         * the request key in bindArtwork still prevents a reload when the URL and size are
         * unchanged.
         */
        override fun areItemsTheSame(oldItem: DetailEpisodeCard, newItem: DetailEpisodeCard): Boolean {
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: DetailEpisodeCard, newItem: DetailEpisodeCard): Boolean {
            return oldItem == newItem
        }
    }

    private companion object {
        /**
         * Marks a partial rebind that refreshes only the artwork of a card.
         */
        const val PAYLOAD_ARTWORK = "artwork"
    }
}
