/*
 * Turns a list of favorite people into a row of focusable avatar cards, each showing a name,
 * initials over a gradient derived from the name, and an optional circular image. DiffUtil matches
 * items by id and then by equality. After any list change every card is rebound through a position
 * payload, so edge flags, focus ids and descriptions follow the new order. At bind time the
 * ArtworkSettleGate decides whether the image may load; when the gate reports it has settled, the
 * visible cards get an artwork payload that rebinds only the image. Each Holder remembers the key
 * of its last image request, so a repeated bind with the same URL and size does not restart the
 * load.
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
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import coil.load
import coil.size.ViewSizeResolver
import coil.transform.CircleCropTransformation
import coil.util.CoilUtils
import com.quanebex.visink.R
import com.quanebex.visink.core.mine.MineFavoritePerson
import com.quanebex.visink.ui.ArtworkSettleGate
import com.quanebex.visink.ui.visibleArtworkRange

/**
 * onClick receives the tapped person; onFocus, when given, receives the person and its adapter
 * position each time a card gains focus.
 */
class MinePersonAdapter(
    private val onClick: (MineFavoritePerson) -> Unit,
    private val onFocus: ((MineFavoritePerson, Int) -> Unit)? = null,
) : ListAdapter<MineFavoritePerson, MinePersonAdapter.Holder>(Diff) {
    init {
        // Stable ids must be enabled before any observer registers, and this init block runs
        // during construction, before the adapter can be attached.
        setHasStableIds(true)
    }

    private var host: RecyclerView? = null
    private val artworkGate = ArtworkSettleGate()
    private val visibleRect = Rect()

    /**
     * Forwards every scroll-state change to the gate, which is how the gate learns that scrolling
     * has changed state.
     */
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            artworkGate.onScrollState(newState)
        }
    }

    /**
     * The person id's hashCode widened to Long, so the same id keeps the same item id across list
     * updates.
     */
    override fun getItemId(position: Int): Long = getItem(position).id.hashCode().toLong()

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        host = recyclerView
        artworkGate.attach(recyclerView)
        // On settle, only the artwork of the visible cards is rebound; a range of 3..7 gives a
        // count of 5, and a null range skips the refresh.
        artworkGate.setOnSettled {
            val range = visibleArtworkRange(recyclerView, visibleRect) ?: return@setOnSettled
            notifyItemRangeChanged(range.first, range.last - range.first + 1, PAYLOAD_ARTWORK)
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
     * The gate is asked afresh at each bind, so a card bound while the gate says no stays without
     * an image until the settled refresh reaches it.
     */
    private fun shouldLoadArtwork(): Boolean = artworkGate.shouldLoadBoundArtwork()

    override fun onCurrentListChanged(
        previousList: MutableList<MineFavoritePerson>,
        currentList: MutableList<MineFavoritePerson>,
    ) {
        // PAYLOAD_POSITION has no branch of its own below, so it falls through to a full bind of
        // each card.
        super.onCurrentListChanged(previousList, currentList)
        // Cards may have shifted, so every card refreshes its edge flags, focus targets and
        // description.
        notifyItemRangeChanged(0, itemCount, PAYLOAD_POSITION)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder = Holder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_mine_person, parent, false),
        onClick,
        onFocus,
    )

    /**
     * first and last depend on the current item count, which is why a list change must rebind
     * every card.
     */
    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(
            item = getItem(position),
            position = position,
            first = position == 0,
            last = position == itemCount - 1,
            loadImage = shouldLoadArtwork(),
        )
    }

    override fun onBindViewHolder(holder: Holder, position: Int, payloads: MutableList<Any>) {
        // A payload list containing the artwork key rebinds only the image; any other payload
        // reaches the default implementation, which calls the full bind above.
        if (payloads.contains(PAYLOAD_ARTWORK)) {
            holder.bindArtwork(getItem(position), loadImage = shouldLoadArtwork())
        } else {
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    private object Diff : DiffUtil.ItemCallback<MineFavoritePerson>() {
        override fun areItemsTheSame(oldItem: MineFavoritePerson, newItem: MineFavoritePerson): Boolean =
            oldItem.id == newItem.id

        override fun areContentsTheSame(oldItem: MineFavoritePerson, newItem: MineFavoritePerson): Boolean =
            oldItem == newItem
    }

    class Holder(
        itemView: View,
        private val onClick: (MineFavoritePerson) -> Unit,
        private val onFocus: ((MineFavoritePerson, Int) -> Unit)?,
    ) : RecyclerView.ViewHolder(itemView) {
        private companion object {
            val WHITESPACE_REGEX = "\\s+".toRegex()
            val PERSON_GRADIENTS = arrayOf(
                intArrayOf(Color.rgb(55, 75, 104), Color.rgb(30, 39, 58)),
                intArrayOf(Color.rgb(154, 104, 63), Color.rgb(72, 38, 22)),
                intArrayOf(Color.rgb(36, 92, 113), Color.rgb(18, 48, 58)),
                intArrayOf(Color.rgb(102, 72, 146), Color.rgb(48, 32, 78)),
                intArrayOf(Color.rgb(80, 118, 92), Color.rgb(38, 66, 52)),
                intArrayOf(Color.rgb(134, 64, 60), Color.rgb(72, 30, 32)),
            )
        }

        private val avatarContent: FrameLayout = itemView.findViewById(R.id.mine_person_avatar_content)
        private val avatarRing: View = itemView.findViewById(R.id.mine_person_avatar_ring)
        private val initials: TextView = itemView.findViewById(R.id.mine_person_initials)
        private val image: ImageView = itemView.findViewById(R.id.mine_person_image)
        private val name: TextView = itemView.findViewById(R.id.mine_person_name)
        private var item: MineFavoritePerson? = null
        private var isFirst = false
        private var isLast = false
        /**
         * URL plus decode size of the last request started, or null once the image was cleared;
         * artworkRequestBound says whether that key counts as loaded or in flight.
         */
        private var artworkRequestKey: String? = null
        private var artworkRequestBound = false

        init {
            // item stays null until the first bind, so a click before then does nothing.
            itemView.setOnClickListener { item?.let(onClick) }
            itemView.setOnFocusChangeListener { _, hasFocus ->
                avatarRing.background = personRing(hasFocus)
                name.setTextColor(
                    ContextCompat.getColor(
                        itemView.context,
                        if (hasFocus) R.color.fg_1 else R.color.fg_2,
                    ),
                )
                // Only focus gain is reported, and bindingAdapterPosition can be NO_POSITION (-1)
                // while the holder is being removed.
                if (hasFocus) {
                    item?.let { person ->
                        onFocus?.invoke(person, bindingAdapterPosition)
                    }
                }
            }
            // Consume DPAD moves that would leave the row past its first or last item.
            itemView.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) {
                    // Only key-down counts; returning true consumes the press, so the first card
                    // swallows LEFT, the last card swallows RIGHT, and focus stays in the row.
                    false
                } else {
                    (isFirst && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) ||
                        (isLast && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                }
            }
        }

        fun bind(
            item: MineFavoritePerson,
            position: Int,
            first: Boolean,
            last: Boolean,
            loadImage: Boolean,
        ) {
            this.item = item
            this.isFirst = first
            this.isLast = last
            itemView.contentDescription = "mine.favoritePeople.$position"
            // Pointing nextFocus at itself needs a real view id, so one is generated once and kept
            // across rebinds of this view.
            if (itemView.id == View.NO_ID) itemView.id = View.generateViewId()
            // A card that is not at an edge resets to NO_ID, so a recycled view that moves inward
            // goes back to default focus search.
            itemView.nextFocusLeftId = if (first) itemView.id else View.NO_ID
            itemView.nextFocusRightId = if (last) itemView.id else View.NO_ID
            name.text = item.name
            initials.text = initials(item.name)
            avatarContent.background = personBackground(item.name)
            // A recycled view may already hold focus when it is rebound, so the ring is drawn from
            // its current focus state.
            avatarRing.background = personRing(itemView.hasFocus())
            bindArtwork(item, loadImage)
        }

        fun bindArtwork(item: MineFavoritePerson, loadImage: Boolean) {
            // A missing or blank URL, or a gate that says not to load, all give null, which leads
            // to the clearing path below.
            val rawArtworkUrl = item.artwork?.url?.trim()?.takeIf { loadImage && it.isNotEmpty() }
            val decodeSize = itemView.resources.getDimensionPixelSize(R.dimen.mine_person_image_size)
            // A URL u at size 120 gives "u|120x120"; the size only feeds the key, while
            // ViewSizeResolver sets the real decode size.
            val requestKey = rawArtworkUrl?.let { "$it|${decodeSize}x$decodeSize" }
            // Visibility is set before the early return, so a skipped rebind still shows or hides
            // the image.
            image.isVisible = rawArtworkUrl != null
            if (artworkRequestBound && artworkRequestKey == requestKey) return
            artworkRequestKey = requestKey
            artworkRequestBound = true
            if (rawArtworkUrl == null) {
                // Cancels any in-flight request, so a late result cannot land on a recycled view,
                // then empties the view.
                CoilUtils.dispose(image)
                image.setImageDrawable(null)
                image.isVisible = false
                return
            }
            image.load(rawArtworkUrl) {
                size(ViewSizeResolver(image))
                crossfade(180)
                error(ColorDrawable(Color.TRANSPARENT))
                transformations(CircleCropTransformation())
                // An error or cancel clears the bound flag only if no newer key has replaced this
                // one, so the next bind with the same URL retries; success keeps the flag set.
                listener(
                    onStart = {},
                    onSuccess = { _, _ -> },
                    onError = { _, _ ->
                        if (artworkRequestKey == requestKey) artworkRequestBound = false
                    },
                    onCancel = {
                        if (artworkRequestKey == requestKey) artworkRequestBound = false
                    },
                )
            }
        }

        private fun personBackground(name: String): Drawable {
            val colors = PERSON_GRADIENTS[gradientIndex(name)]
            return MineArtworkGradientDrawable(
                startColor = colors[0],
                endColor = colors[1],
                centeredStroke = true,
            )
        }

        /**
         * Focused cards get a 2dp stroke in the focus color and unfocused cards a 0.5dp hair
         * stroke, both oval with a transparent fill.
         */
        private fun personRing(focused: Boolean): Drawable = MineArtworkGradientDrawable(
            startColor = Color.TRANSPARENT,
            endColor = Color.TRANSPARENT,
            centeredStroke = true,
            strokeWidth = dp(if (focused) 2f else 0.5f).toFloat(),
            strokeColor = ContextCompat.getColor(
                itemView.context,
                if (focused) R.color.focus else R.color.hair_1,
            ),
            drawingInset = dp(1f).toFloat(),
            oval = true,
        )

        // djb2 hash over the UTF-8 bytes, so each name keeps a stable gradient.
        private fun gradientIndex(seed: String): Int {
            // ULong arithmetic wraps on overflow, and each byte passes through UByte, so bytes
            // above 127 add 128 to 255 instead of a negative value. For "A": 5381 × 33 + 65 =
            // 177638, and 177638 % 6 = 2.
            var hash = 5381uL
            seed.encodeToByteArray().forEach { byte ->
                hash = ((hash shl 5) + hash + byte.toUByte().toULong())
            }
            return (hash % PERSON_GRADIENTS.size.toULong()).toInt()
        }

        /**
         * Takes the first character of up to two whitespace-separated words, so "ada lovelace"
         * gives "AL" and "mary" gives "M"; a blank result falls back to the first character of the
         * raw name.
         */
        private fun initials(name: String): String = name.trim()
            .split(WHITESPACE_REGEX)
            .filter { it.isNotBlank() }
            .take(2)
            .mapNotNull { it.firstOrNull() }
            .joinToString("")
            .ifBlank { name.take(1) }
            .uppercase()

        /**
         * The value truncates toward zero but never drops below 1px: 0.5dp at density 1.5 is 0.75,
         * which truncates to 0 and is raised to 1.
         */
        private fun dp(value: Float): Int = (value * itemView.resources.displayMetrics.density).toInt().coerceAtLeast(1)
    }

    private companion object {
        const val PAYLOAD_ARTWORK = "artwork"
        const val PAYLOAD_POSITION = "position"
    }
}
