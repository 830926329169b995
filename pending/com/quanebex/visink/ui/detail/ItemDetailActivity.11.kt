package com.quanebex.visink.ui.detail

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.quanebex.visink.R
import com.quanebex.visink.core.detail.ItemDetailFocusTarget
import com.quanebex.visink.ui.avatar.TopNavAvatarView
import kotlin.math.roundToInt

class ItemDetailActivity : AppCompatActivity() {
    private lateinit var detailScroll: ItemDetailScrollView
    private lateinit var primary: TextView
    private lateinit var restart: TextView
    private lateinit var favorite: TextView
    private lateinit var watched: TextView
    private lateinit var subtitle: TextView
    private lateinit var audio: TextView
    private lateinit var version: TextView
    private lateinit var search: TextView
    private lateinit var avatar: TopNavAvatarView
    private lateinit var errorBannerRetry: TextView
    private lateinit var episodeRow: RecyclerView
    private lateinit var castSection: View
    private lateinit var castRow: RecyclerView
    private lateinit var similarSection: View
    private lateinit var similarRow: RecyclerView
    private lateinit var mediaInfoSection: View
    private lateinit var mediaInfoRow: RecyclerView
    private val seasonViews = linkedMapOf<Int, TextView>()
    private var pendingReturnFocus: ItemDetailFocusTarget? = null
    private var canvasScale: Float = 1f

    private fun requestFocusTarget(target: ItemDetailFocusTarget) {
        // Header controls lock the rest viewport. Row targets unlock it and move focus themselves,
        // so they yield null and skip the post below.
        val view = when (target) {
            ItemDetailFocusTarget.Primary -> {
                lockDetailRestViewport()
                primary
            }
            ItemDetailFocusTarget.Restart -> {
                lockDetailRestViewport()
                restart
            }
            ItemDetailFocusTarget.Favorite -> {
                lockDetailRestViewport()
                favorite
            }
            ItemDetailFocusTarget.Watched -> {
                lockDetailRestViewport()
                watched
            }
            ItemDetailFocusTarget.Version -> {
                lockDetailRestViewport()
                version
            }
            ItemDetailFocusTarget.Subtitle -> {
                lockDetailRestViewport()
                subtitle
            }
            ItemDetailFocusTarget.Audio -> {
                lockDetailRestViewport()
                audio
            }
            ItemDetailFocusTarget.Search -> {
                lockDetailRestViewport()
                search
            }
            ItemDetailFocusTarget.Avatar -> {
                lockDetailRestViewport()
                avatar
            }
            ItemDetailFocusTarget.Retry -> {
                lockDetailRestViewport()
                errorBannerRetry
            }
            is ItemDetailFocusTarget.Season -> {
                unlockDetailRestViewport()
                seasonViews[target.index]
            }
            is ItemDetailFocusTarget.Episode -> {
                unlockDetailRestViewport()
                val index = viewModel.state.value.episodes.indexOfFirst { it.id == target.id }
                if (index >= 0) requestEpisodeFocus(index, scrollEpisodes = true)
                null
            }
            is ItemDetailFocusTarget.Cast -> {
                unlockDetailRestViewport()
                requestRecyclerFocus(castRow, target.index)
                null
            }
            is ItemDetailFocusTarget.Similar -> {
                unlockDetailRestViewport()
                requestRecyclerFocus(similarRow, target.index)
                null
            }
            is ItemDetailFocusTarget.MediaInfo -> {
                unlockDetailRestViewport()
                requestRecyclerFocus(mediaInfoRow, target.index)
                null
            }
        }
        // Posted so focus moves after the lock or unlock has taken effect on the next frame.
        view?.post { view.requestFocus() }
    }

    private fun requestRecyclerFocus(recycler: RecyclerView, position: Int, attempt: Int = 0) {
        // An out-of-range position, or a missing adapter, silently does nothing.
        if (position < 0 || position >= (recycler.adapter?.itemCount ?: 0)) return
        recycler.stopScroll()
        recycler.scrollToPosition(position)
        recycler.post {
            val holder = recycler.findViewHolderForAdapterPosition(position)
            val view = holder?.itemView
            if (view?.requestFocus() == true) {
                revealFocusedBand(bandHostFor(recycler))
            } else if (attempt < 20) {
                recycler.postDelayed({ requestRecyclerFocus(recycler, position, attempt + 1) }, 50)
            }
        }
    }

    /**
     * Cast, similar and media-info reveal their whole section, not just the row, so the section
     * around the row scrolls into view too.
     */
    private fun bandHostFor(recycler: RecyclerView): View = when (recycler) {
        episodeRow -> episodeRow
        castRow -> castSection
        similarRow -> similarSection
        mediaInfoRow -> mediaInfoSection
        else -> recycler
    }

    /**
     * 포커스된 카드/아이템이 뷰포트 안에 보이도록 페이지를 스크롤한다.
     */
    private fun revealFocusedBand(host: View) {
        // While the rest viewport is locked, the page stays put even if the band is offscreen.
        if (detailScroll.restViewportLocked || !host.isShown) return
        // Not measured yet, so retry after the next frame. This keeps reposting while the host is
        // shown but has zero height.
        if (!host.isLaidOut || host.height == 0) {
            host.post { revealFocusedBand(host) }
            return
        }
        if (!host.isAttachedToWindow) return
        val hostLocation = IntArray(2)
        val scrollLocation = IntArray(2)
        host.getLocationOnScreen(hostLocation)
        detailScroll.getLocationOnScreen(scrollLocation)
        // getHeight() ignores scale, so the scaleY of the host and every ancestor up to
        // detailScroll is multiplied in. For example, a 200 px host with scaleY 1.1 inside an
        // unscaled parent spans 220 px.
        var combinedScaleY = host.scaleY
        var parent = host.parent
        while (parent is View && parent !== detailScroll) {
            combinedScaleY *= parent.scaleY
            parent = parent.parent
        }
        // The bleed is added above and below so a focused card's enlarged outline is scrolled
        // fully into view. A bleed of 8 on a 220 px span gives a 236 px range.
        val cardBleed = dimen(R.dimen.item_detail_card_focus_bleed)
        val cardTop = hostLocation[1] - scrollLocation[1] - cardBleed
        val cardBottom = cardTop + (host.height * combinedScaleY).roundToInt() + (cardBleed * 2)
        var dy = itemDetailViewportScrollDy(
            topY = cardTop,
            bottomY = cardBottom,
            viewportTopPx = 0,
            viewportHeightPx = detailScroll.height,
        )
        // Offsets are measured in on-screen pixels, but the page is drawn scaled. So at
        // canvasScale 0.5, a 120 px screen shift becomes 240 px of page scroll. A zero scale skips
        // the division.
        if (dy == 0) return
        // 가시 뷰포트 px → 페이지 좌표 px 로 변환 (페이지에 scale 적용된 상태)
        if (canvasScale != 0f) {
            dy = (dy / canvasScale).roundToInt()
        }
        detailScroll.scrollPageTo(detailScroll.scrollY + dy)
    }

    /**
     * The retry banner and season tabs are not mapped. Focus on them, or on a holder with no
     * position, gives null.
     */
    private fun currentFocusTarget(): ItemDetailFocusTarget? {
        val view = currentFocus ?: return null
        return when {
            view.id == primary.id -> ItemDetailFocusTarget.Primary
            view.id == restart.id -> ItemDetailFocusTarget.Restart
            view.id == version.id -> ItemDetailFocusTarget.Version
            view.id == subtitle.id -> ItemDetailFocusTarget.Subtitle
            view.id == audio.id -> ItemDetailFocusTarget.Audio
            view.id == favorite.id -> ItemDetailFocusTarget.Favorite
            view.id == watched.id -> ItemDetailFocusTarget.Watched
            view.id == search.id -> ItemDetailFocusTarget.Search
            view.id == avatar.id -> ItemDetailFocusTarget.Avatar
            // Episodes are recorded by id, not position, so the target still resolves if the list
            // is reloaded in another order.
            isDescendantOf(view, episodeRow) -> episodeRow.findContainingViewHolder(view)
                ?.bindingAdapterPosition
                ?.takeIf { it != RecyclerView.NO_POSITION }
                ?.let { viewModel.state.value.episodes.getOrNull(it)?.id }
                ?.let(ItemDetailFocusTarget::Episode)
            isDescendantOf(view, castRow) -> castRow.findContainingViewHolder(view)
                ?.bindingAdapterPosition
                ?.takeIf { it != RecyclerView.NO_POSITION }
                ?.let(ItemDetailFocusTarget::Cast)
            isDescendantOf(view, similarRow) -> similarRow.findContainingViewHolder(view)
                ?.bindingAdapterPosition
                ?.takeIf { it != RecyclerView.NO_POSITION }
                ?.let(ItemDetailFocusTarget::Similar)
            isDescendantOf(view, mediaInfoRow) -> mediaInfoRow.findContainingViewHolder(view)
                ?.bindingAdapterPosition
                ?.takeIf { it != RecyclerView.NO_POSITION }
                ?.let(ItemDetailFocusTarget::MediaInfo)
            else -> null
        }
    }

    private fun launchDestination(intent: Intent) {
        // Captured before leaving, while the focused view still exists.
        pendingReturnFocus = currentFocusTarget()
        startActivity(intent)
    }

    /**
     * Returns 0 when nothing is selected, when the selected id is absent, or when the list is
     * empty.
     */
    private fun selectedEpisodePosition(): Int {
        val state = viewModel.state.value
        return state.selectedEpisodeId
            ?.let { selectedId -> state.episodes.indexOfFirst { episode -> episode.id == selectedId } }
            ?.takeIf { it >= 0 }
            ?: 0
    }

}
