package com.quanebex.visink.ui.detail

import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.quanebex.visink.core.detail.ItemDetailEpisodeJumpRange
import com.quanebex.visink.ui.DetailEpisodeAdapter
import com.quanebex.visink.ui.account.AccountMenuOverlayView

class ItemDetailActivity : AppCompatActivity() {
    private lateinit var castRow: RecyclerView
    private lateinit var episodeAdapter: DetailEpisodeAdapter
    private lateinit var episodeRow: RecyclerView
    private lateinit var mediaInfoRow: RecyclerView
    private var pinnedHeroAction: View? = null
    private lateinit var similarRow: RecyclerView
    private val seasonViews = linkedMapOf<Int, TextView>()
    private val episodeRangeViews = linkedMapOf<Int, TextView>()
    private var episodeJumpRanges: List<ItemDetailEpisodeJumpRange> = emptyList()

    // Moves D-pad focus between the hero actions, season and range tabs, episodes, cast,
    // similar and media info rows.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // While the account menu is shown, it gets all keys through default dispatch.
        if (AccountMenuOverlayView.isPresented(this)) return super.dispatchKeyEvent(event)
        // Only key-down is routed here. Key-up and repeats of other actions take the default path.
        if (event.action != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event)

        if (
            event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
            event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
            event.keyCode == KeyEvent.KEYCODE_DPAD_UP ||
            event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN
        ) {
            // Any arrow press drops the pinned hero action, whichever branch handles the key.
            pinnedHeroAction = null
        }

        val focus = currentFocus
        if (
            (event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT || event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) &&
            focus != null
        ) {
            if (focus.isDescendantOf(episodeRow)) {
                val position = episodeRow.findContainingViewHolder(currentFocus ?: return super.dispatchKeyEvent(event))
                    ?.bindingAdapterPosition
                    ?: RecyclerView.NO_POSITION
                if (position != RecyclerView.NO_POSITION) {
                    val target = if (event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        position + 1
                    } else {
                        position - 1
                    }
                    if (target in 0 until episodeAdapter.itemCount) {
                        requestEpisodeFocus(target)
                    }
                    // Returning true even when the target is out of range keeps focus inside the
                    // row at its ends. For example, LEFT on episode 0 gives target -1, so nothing
                    // moves but the key is still consumed.
                    return true
                }
            }
        }

        if (event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT || event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            val row = when {
                focus == null -> null
                focus.isDescendantOf(castRow) -> castRow
                focus.isDescendantOf(similarRow) -> similarRow
                focus.isDescendantOf(mediaInfoRow) -> mediaInfoRow
                else -> null
            }
            if (row != null && focus != null) {
                val position = row.findContainingViewHolder(focus)?.bindingAdapterPosition
                    ?: RecyclerView.NO_POSITION
                if (position != RecyclerView.NO_POSITION) {
                    val target = if (event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        position + 1
                    } else {
                        position - 1
                    }
                    // A row with no adapter counts as empty, so no target is in range.
                    if (target in 0 until (row.adapter?.itemCount ?: 0)) {
                        requestRecyclerFocus(row, target)
                    }
                    // The key is consumed at either end of the row, so focus stays put rather than
                    // leaving the row.
                    return true
                }
            }
        }

        if (event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (focus != null && heroActions().contains(focus)) {
                // The viewport is unlocked before trying to move focus below the hero. It is
                // locked again only if no content could take focus, and then the key falls back to
                // default handling.
                unlockDetailRestViewport()
                if (focusFirstContent()) return true
                lockDetailRestViewport()
                return super.dispatchKeyEvent(event)
            }

            if (focus != null && episodeRangeViews.values.contains(focus)) {
                // Matching is by identity, and the map key is the range's start index.
                val startIndex = episodeRangeViews.entries.firstOrNull { entry -> entry.value === focus }
                    ?.key
                if (startIndex != null) {
                    episodeJumpRanges.firstOrNull { range -> range.startIndex == startIndex }
                        ?.let { activateEpisodeRange(it) }
                    // The key is consumed even when no jump range has this start index, so focus
                    // never leaves the range tab on DOWN.
                    return true
                }
                return super.dispatchKeyEvent(event)
            }

            if (focus != null && focus.isDescendantOf(episodeRow)) {
                if (focusBelowEpisodes()) return true
                return super.dispatchKeyEvent(event)
            }
            if (focus != null && focus.isDescendantOf(castRow)) {
                if (focusBelowCast()) return true
                return super.dispatchKeyEvent(event)
            }
            // If media info cannot take focus, DOWN from the similar row falls through to default
            // handling.
            if (focus != null && focus.isDescendantOf(similarRow) && focusMediaInfo()) {
                return true
            }
        }

        if (event.keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if (focus != null && seasonViews.values.contains(focus)) {
                restoreHeroRestFocus()
                return true
            }

            if (focus != null && focus.isDescendantOf(episodeRow)) {
                val position = episodeRow.findContainingViewHolder(focus)
                    ?.bindingAdapterPosition
                    ?: RecyclerView.NO_POSITION
                if (position != RecyclerView.NO_POSITION && focusAboveEpisode(position)) {
                    return true
                }
                return super.dispatchKeyEvent(event)
            }

            if (focus != null && episodeRangeViews.values.contains(focus)) {
                if (focusAboveEpisodeRanges()) return true
                return super.dispatchKeyEvent(event)
            }

            if (focus != null && focus.isDescendantOf(mediaInfoRow)) {
                if (focusAboveMediaInfo()) return true
                return super.dispatchKeyEvent(event)
            }

            if (focus != null && focus.isDescendantOf(similarRow)) {
                if (focusAboveSimilar()) return true
                return super.dispatchKeyEvent(event)
            }

            // If nothing above the cast row takes focus, UP falls through to default handling.
            if (focus != null && focus.isDescendantOf(castRow) && focusAboveCast()) {
                return true
            }
        }

        return super.dispatchKeyEvent(event)
    }

}
