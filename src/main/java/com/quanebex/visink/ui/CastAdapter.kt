/*
 * Binds cast members into circular-avatar rows with D-pad focus wiring, delaying avatar downloads
 * until an ArtworkSettleGate allows them. The adapter forwards scroll state to the gate. When the
 * gate reports it has settled, the adapter sends an artwork-only payload to the visible rows. The
 * view holder then rebinds just the avatar and skips a request it already has bound. Focus links
 * come from the caller's id array and from setVerticalTargets, and are reapplied on every full
 * bind.
 */
package com.quanebex.visink.ui

import android.animation.AnimatorInflater
import android.graphics.Rect
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import coil.size.Scale
import coil.transform.CircleCropTransformation
import coil.util.CoilUtils
import com.quanebex.visink.R
import com.quanebex.visink.core.detail.CastRoleDisplay
import com.quanebex.visink.ui.artwork.VisInkArtworkFallbackDrawable
import java.util.Locale

class CastAdapter(
    private val focusIds: IntArray = intArrayOf(),
    private val descriptionPrefix: String = "cast",
    private val focusAnimatorRes: Int = 0,
    private val onClick: ((CastCard) -> Unit)? = null,
) :
    ListAdapter<CastCard, CastAdapter.CastViewHolder>(DiffCallback) {

    /**
     * Set only while attached; visibleRange reads it to find the rows that need artwork refreshed.
     */
    private var host: RecyclerView? = null
    private var upFocusId = View.NO_ID
    private var downFocusId = View.NO_ID
    private val artworkGate = ArtworkSettleGate()
    /**
     * Reused scratch rectangle, so getGlobalVisibleRect does not allocate on each settle.
     */
    private val visibleRect = Rect()
    /**
     * Feeds every scroll-state change to the gate, which decides when bound artwork may load.
     */
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            artworkGate.onScrollState(newState)
        }
    }

    init {
        // Must run before the adapter is attached to a RecyclerView; setHasStableIds throws once
        // observers are registered.
        setHasStableIds(true)
    }

    /**
     * Stable ids come from the String id's hashCode, widened to Long.
     */
    override fun getItemId(position: Int): Long = getItem(position).id.hashCode().toLong()

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        host = recyclerView
        // The gate and its settle callback are set up before the scroll listener is added, so the
        // first scroll event reaches a ready gate; detach undoes this in reverse order.
        artworkGate.attach(recyclerView)
        artworkGate.setOnSettled {
            // For example, visible rows 2..5 give notifyItemRangeChanged(2, 4, PAYLOAD_ARTWORK),
            // which rebinds only the avatars of those four rows.
            visibleRange()?.let { range ->
                notifyItemRangeChanged(
                    range.first,
                    range.last - range.first + 1,
                    PAYLOAD_ARTWORK,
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

    private fun visibleRange(): IntRange? {
        val recyclerView = host ?: return null
        // Returns null when the list is hidden or fully off screen, so a settle there triggers no
        // rebind.
        if (!recyclerView.isShown || !recyclerView.getGlobalVisibleRect(visibleRect)) return null
        // Only LinearLayoutManager exposes first/last visible positions; any other layout manager
        // yields no range.
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return null
        val first = layoutManager.findFirstVisibleItemPosition()
        val last = layoutManager.findLastVisibleItemPosition()
        return if (first == RecyclerView.NO_POSITION || last == RecyclerView.NO_POSITION) {
            null
        } else {
            first..last
        }
    }

    private fun shouldLoadArtwork(): Boolean = artworkGate.shouldLoadBoundArtwork()

    fun setVerticalTargets(upFocusId: Int, downFocusId: Int) {
        // Unchanged targets skip the rebind; otherwise every row gets a full, payload-free bind so
        // its up/down links are rewritten.
        if (this.upFocusId == upFocusId && this.downFocusId == downFocusId) return
        this.upFocusId = upFocusId
        this.downFocusId = downFocusId
        notifyItemRangeChanged(0, itemCount)
    }

    override fun onCurrentListChanged(
        previousList: MutableList<CastCard>,
        currentList: MutableList<CastCard>,
    ) {
        super.onCurrentListChanged(previousList, currentList)
        // Rows may have shifted, so every row refreshes its position-based ids and description.
        notifyItemRangeChanged(0, itemCount, PAYLOAD_POSITION)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CastViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_cast, parent, false)
        // Zero means no focus animator, and the layout's default stays in place.
        if (focusAnimatorRes != 0) {
            view.stateListAnimator =
                AnimatorInflater.loadStateListAnimator(parent.context, focusAnimatorRes)
        }
        return CastViewHolder(view, onClick)
    }

    override fun onBindViewHolder(holder: CastViewHolder, position: Int) {
        // Rows beyond the end of focusIds get NO_ID and keep no left/right links from this bind.
        val id = focusIds.getOrElse(position) { View.NO_ID }
        holder.itemView.id = id
        if (id != View.NO_ID) {
            // At either end the fallback is the row's own id, so focus stays put. With focusIds
            // [10, 11, 12], row 0 gets left=10 and right=11.
            holder.itemView.nextFocusLeftId = focusIds.getOrElse(position - 1) { id }
            holder.itemView.nextFocusRightId = focusIds.getOrElse(position + 1) { id }
        }
        holder.itemView.nextFocusUpId = upFocusId
        holder.itemView.nextFocusDownId = downFocusId
        // The holder keeps its own copy because its key listener resolves up/down itself rather
        // than relying on nextFocusUpId.
        holder.syncVerticalFocusIds(upFocusId, downFocusId)
        // For example, row 3 with the default prefix is described as "cast.3".
        holder.itemView.contentDescription = "$descriptionPrefix.$position"
        holder.bind(getItem(position), shouldLoadArtwork())
    }

    override fun onBindViewHolder(
        holder: CastViewHolder,
        position: Int,
        payloads: MutableList<Any>,
    ) {
        // Only a batch made entirely of artwork payloads takes the light path. A mix that includes
        // PAYLOAD_POSITION, or no payload at all, falls through to a full bind.
        if (payloads.isNotEmpty() && payloads.all { it == PAYLOAD_ARTWORK }) {
            holder.bindArtwork(getItem(position), shouldLoadArtwork())
            return
        }
        super.onBindViewHolder(holder, position, payloads)
    }

    class CastViewHolder(
        itemView: View,
        private val onClick: ((CastCard) -> Unit)?,
    ) : RecyclerView.ViewHolder(itemView) {
        private val avatar: ImageView = itemView.findViewById(R.id.cast_avatar_image)
        private val initialsView: TextView = itemView.findViewById(R.id.cast_avatar_initials)
        private val characterView: TextView = itemView.findViewById(R.id.cast_character)
        private val nameView: TextView = itemView.findViewById(R.id.cast_name)
        private val functionView: TextView = itemView.findViewById(R.id.cast_function)
        /**
         * The last bound card, read by the click listener so clicks act on the current row's data.
         */
        private var current: CastCard? = null
        /**
         * Together with artworkRequestKey, this records which avatar request is live, so repeated
         * artwork payloads do not restart a load.
         */
        private var artworkRequestBound = false
        private var artworkRequestKey: String? = null
        private var verticalUpId = View.NO_ID
        private var verticalDownId = View.NO_ID

        init {
            itemView.setOnClickListener { current?.let { onClick?.invoke(it) } }
            itemView.setOnKeyListener { focused, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                val targetId = when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> verticalUpId
                    KeyEvent.KEYCODE_DPAD_DOWN -> verticalDownId
                    else -> View.NO_ID
                }
                if (targetId == View.NO_ID) return@setOnKeyListener false
                // Consumes the key only if the target exists under the root view and accepts
                // focus. Otherwise the event falls through to normal focus search.
                focused.rootView.findViewById<View>(targetId)?.requestFocus() == true
            }
        }

        fun syncVerticalFocusIds(upId: Int, downId: Int) {
            verticalUpId = upId
            verticalDownId = downId
        }

        fun bind(member: CastCard, loadArtwork: Boolean) {
            current = member
            // When no role is shown, the name becomes the main line, using the medium font and the
            // fg1 color. With a role, it uses the regular font and fg2.
            val visibleRole = CastRoleDisplay.visibleRole(member.role, member.name)
            characterView.text = visibleRole.orEmpty()
            characterView.visibility = if (visibleRole != null) View.VISIBLE else View.GONE
            nameView.text = member.name
            nameView.typeface = ResourcesCompat.getFont(
                itemView.context,
                if (visibleRole == null) R.font.inter_medium else R.font.inter_regular,
            )
            nameView.setTextColor(
                ContextCompat.getColor(
                    itemView.context,
                    if (visibleRole == null) R.color.item_detail_fg1 else R.color.item_detail_fg2,
                ),
            )
            val function = personFunction(member.function, visibleRole != null)
            functionView.text = function.orEmpty()
            functionView.visibility = if (function == null) View.GONE else View.VISIBLE
            // Initials are always hidden here; the fallback drawable set as background stands in
            // for a missing photo.
            initialsView.visibility = View.GONE
            bindArtwork(member, loadArtwork)
        }

        fun bindArtwork(member: CastCard, loadArtwork: Boolean) {
            val fallback = castFallback(member.id, member.name)
            // The fallback goes on the background so it shows under a transparent or missing
            // image, as well as serving as placeholder and error.
            avatar.background = fallback
            val targetSize = itemView.resources.getDimensionPixelSize(R.dimen.item_detail_cast_avatar_size)
            // The URL is dropped when loading is not yet allowed or it is blank, which makes
            // requestKey null.
            val url = member.artwork?.url?.trim()?.takeIf { loadArtwork && it.isNotEmpty() }
            // The key combines URL and pixel size, for example "url|120", so a size change counts
            // as a new request.
            val requestKey = url?.let { "$it|$targetSize" }
            // Skip rebinding while the same request is still bound; cancel/error unbinds it.
            if (artworkRequestBound && artworkRequestKey == requestKey) return
            artworkRequestKey = requestKey
            artworkRequestBound = true
            // No URL: any in-flight load is cancelled and the image cleared, leaving only the
            // fallback background.
            if (url == null) {
                CoilUtils.dispose(avatar)
                avatar.setImageDrawable(null)
                return
            }
            val loader = Coil.imageLoader(avatar.context)
            val request = ImageRequest.Builder(avatar.context)
                .data(url)
                .target(avatar)
                .apply {
                    size(targetSize, targetSize)
                    scale(Scale.FILL)
                    crossfade(180)
                    placeholder(fallback)
                    error(fallback)
                    transformations(CircleCropTransformation())
                    listener(
                        object : ImageRequest.Listener {
                            override fun onCancel(request: ImageRequest) {
                                // The key check stops a stale request's cancel or error from
                                // unbinding a newer request on this recycled holder.
                                if (artworkRequestKey == requestKey) {
                                    artworkRequestBound = false
                                }
                            }

                            override fun onError(request: ImageRequest, result: ErrorResult) {
                                if (artworkRequestKey == requestKey) {
                                    artworkRequestBound = false
                                }
                            }

                            override fun onStart(request: ImageRequest) = Unit

                            override fun onSuccess(
                                request: ImageRequest,
                                result: SuccessResult,
                            ) = Unit
                        },
                    )
                }.build()
            loader.enqueue(request)
        }

        private fun personFunction(raw: String, hasCharacter: Boolean): String? {
            val normalized = raw.trim()
            // A blank function becomes "actor" when a character is shown, and is hidden otherwise.
            if (normalized.isEmpty()) return if (hasCharacter) {
                itemView.context.getString(R.string.person_role_actor)
            } else {
                null
            }
            // Matching ignores case with Locale.ROOT. For example, " Director " maps to the
            // localized director string, while an unlisted value such as "Gaffer" is returned
            // trimmed as-is.
            val resId = when (normalized.lowercase(Locale.ROOT)) {
                "actor" -> R.string.person_role_actor
                "director" -> R.string.person_role_director
                "writer" -> R.string.person_role_writer
                "producer" -> R.string.person_role_producer
                "composer" -> R.string.person_role_composer
                "guest star", "gueststar" -> R.string.person_role_guest_star
                "musician" -> R.string.person_role_musician
                else -> return normalized
            }
            return itemView.context.getString(resId)
        }

        private fun castFallback(identity: String, name: String): VisInkArtworkFallbackDrawable {
            // Takes the same avatar dimension as the request size, passing half of it in pixels
            // alongside the "id|name" key.
            val sizePx = itemView.resources.getDimension(R.dimen.item_detail_cast_avatar_size)
            return VisInkArtworkFallbackDrawable(
                "$identity|$name",
                sizePx / 2f,
            )
        }
    }

    private object DiffCallback : DiffUtil.ItemCallback<CastCard>() {
        /**
         * Rows match by id. Contents are compared by data-class equality, so any field change
         * rebinds the row.
         */
        override fun areItemsTheSame(oldItem: CastCard, newItem: CastCard): Boolean =
            oldItem.id == newItem.id

        override fun areContentsTheSame(oldItem: CastCard, newItem: CastCard): Boolean =
            oldItem == newItem
    }

    companion object {
        @Deprecated("Use MediaArtworkGridContract.PayloadArtwork directly.")
        const val PAYLOAD_ARTWORK = "artwork"

        private const val PAYLOAD_POSITION = "position"
    }
}
