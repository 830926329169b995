/*
 * Provides the home screen's vertical list of rows, plus pure helpers for focus, scrolling, paging
 * and artwork windows. homeFocusSearchResult takes the platform's focus candidate and, through
 * containsDescendant and homeFocusCandidateIsWrap, returns the focused view instead when the
 * candidate leaves the rows or lies against the key direction. pagedHomeShelfItems pads a loaded
 * shelf with up to 12 focusable placeholders whose slot keys follow their positions.
 * stableHomeAdapterId turns row ids and slot keys into the Long ids that both adapters report.
 * HomeRowsAdapter binds each row's header, empty text and horizontal shelf, keeping a holder's
 * HomeShelfCardAdapter while the row id stays the same and forwarding its clicks and focus with
 * the row's latest data.
 */
package com.quanebex.visink.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.quanebex.visink.R
import kotlin.math.abs
import kotlin.math.max

/**
 * Filters a candidate from the platform focus search. A null candidate, or the focused view
 * itself, returns focused. A candidate that homeFocusCandidateIsWrap judges a wrap is also
 * replaced by focused, so the key press leaves focus where it is. Comparisons use on-screen
 * centers, so cards in different rows or in scrolled lists share one coordinate space.
 */
internal fun homeFocusSearchResult(
    homeRows: ViewGroup,
    focused: View,
    candidate: View?,
    direction: Int,
): View? {
    if (candidate == null || candidate == focused) return focused
    val focusedLocation = IntArray(2)
    val candidateLocation = IntArray(2)
    focused.getLocationOnScreen(focusedLocation)
    candidate.getLocationOnScreen(candidateLocation)
    val focusedCenterX = focusedLocation[0] + focused.width / 2
    val focusedCenterY = focusedLocation[1] + focused.height / 2
    val candidateCenterX = candidateLocation[0] + candidate.width / 2
    val candidateCenterY = candidateLocation[1] + candidate.height / 2
    val candidateInHomeRows = homeRows.containsDescendant(candidate)
    val wrappedAcrossRows = homeFocusCandidateIsWrap(
        direction = direction,
        focusedCenterX = focusedCenterX,
        focusedCenterY = focusedCenterY,
        candidateCenterX = candidateCenterX,
        candidateCenterY = candidateCenterY,
        candidateInHomeRows = candidateInHomeRows,
    )
    return if (wrappedAcrossRows) focused else candidate
}

/**
 * Walks up the parent chain starting at view itself. It stops with false once a parent is not a
 * View, such as the view root.
 */
private fun ViewGroup.containsDescendant(view: View): Boolean {
    var current: View? = view
    while (current != null) {
        if (current == this) return true
        current = current.parent as? View
    }
    return false
}

/**
 * Real cards can always take focus. Placeholders can only when flagged as focus placeholders,
 * which pagedHomeShelfItems does for every trailing slot.
 */
internal val HomeShelfItem.canReceiveFocus: Boolean
    get() = !isPlaceholder || isFocusPlaceholder

/**
 * Passed to setItemViewCacheSize for every shelf list in RowViewHolder.
 */
private const val HOME_SHELF_ITEM_CACHE = 10
/**
 * Caps how many trailing placeholders pagedHomeShelfItems appends beyond the loaded items.
 */
internal const val HOME_PAGING_PLACEHOLDER_WINDOW = 12
// 64-bit FNV-1a parameters
private const val FNV_OFFSET_BASIS = -3750763034362895579L
private const val FNV_PRIME = 1099511628211L

/**
 * Builds a shelf of the loaded items followed by at most 12 placeholders for items not yet loaded,
 * each tagged with the slot key rowKey:index. The key depends only on position, so a placeholder
 * and the real item that later fills its slot share a key; DiffUtil and the stable id then treat
 * them as the same item. Example: 20 loaded with totalCount 50 leaves 30 missing, capped to 12,
 * giving 32 entries with placeholders at 20..31.
 */
internal fun pagedHomeShelfItems(
    loaded: List<HomeShelfItem>,
    totalCount: Int,
    rowKey: String,
    cardType: HomeCardType,
): List<HomeShelfItem> {
    // A total below the loaded count, including a negative one, is raised to it, which leaves no
    // placeholders.
    val effectiveTotal = totalCount.coerceAtLeast(loaded.size)
    val trailingPlaceholders = (effectiveTotal - loaded.size).coerceAtMost(HOME_PAGING_PLACEHOLDER_WINDOW)
    return List(loaded.size + trailingPlaceholders) { index ->
        val stableKey = "$rowKey:$index"
        loaded.getOrNull(index)?.copy(slotKey = stableKey)
            ?: HomeShelfItem(
                id = "placeholder:$rowKey:$index",
                title = "",
                subtitle = "",
                artwork = null,
                cardType = cardType,
                isPlaceholder = true,
                isFocusPlaceholder = true,
                slotKey = stableKey,
            )
    }
}

/**
 * Portrait and landscape counts of cards treated as on screen when sizing the artwork load window.
 */
internal const val HOME_ARTWORK_VISIBLE_PORTRAIT = 9
internal const val HOME_ARTWORK_VISIBLE_LANDSCAPE = 6
/**
 * Extra cards loaded ahead of and behind the anchor, beyond the visible count.
 */
internal const val HOME_ARTWORK_PRELOAD = 1
internal const val HOME_ARTWORK_BACK_PRELOAD = 2
/**
 * Scroll offsets of this many pixels or fewer count as no scroll in the viewport and snap helpers.
 */
internal const val HOME_ROW_VIEWPORT_SLOP_PX = 2

internal fun homeArtworkVisibleCount(cardType: HomeCardType): Int =
    if (cardType == HomeCardType.Portrait) HOME_ARTWORK_VISIBLE_PORTRAIT else HOME_ARTWORK_VISIBLE_LANDSCAPE

/**
 * Returns the vertical scroll that brings a row into the viewport; positive values scroll down. A
 * row as tall as the viewport or taller aligns its top. A row overflowing the bottom scrolls just
 * enough to show its bottom, unless that would push its top out, in which case its top aligns. A
 * row above the top scrolls up to it. Example: viewport 0..1000 with row 900..1200 gives 200, row
 * -50..250 gives -50, and row -2..100 gives 0 through the slop.
 */
internal fun homeRowViewportScrollDy(
    rowTop: Int,
    rowBottom: Int,
    viewportTop: Int,
    viewportBottom: Int,
    slop: Int = HOME_ROW_VIEWPORT_SLOP_PX,
): Int {
    val rowHeight = rowBottom - rowTop
    val viewportHeight = viewportBottom - viewportTop
    // A zero or negative viewport height yields no scroll.
    if (viewportHeight <= 0) return 0
    val target = when {
        rowHeight >= viewportHeight -> rowTop - viewportTop
        rowBottom > viewportBottom -> (rowBottom - viewportBottom).let { scrollDown ->
            if (rowTop - scrollDown < viewportTop) rowTop - viewportTop else scrollDown
        }
        else -> if (rowTop < viewportTop) rowTop - viewportTop else 0
    }
    return if (abs(target) <= slop) 0 else target
}

/**
 * Gives how far the list has scrolled, from where the first row sits against the top padding, or
 * null when the first row's top is unknown. Example: padding 48 with row top -152 gives 200.
 */
internal fun homeRowsMeasuredScrollY(
    firstRowTop: Int?,
    paddingTop: Int,
): Int? = firstRowTop?.let { paddingTop - it }

/**
 * Clamps the measured scroll to 0..maxShift. With no measurement, it assumes a full shift once
 * firstVisiblePosition is past 0, and none otherwise.
 */
internal fun homeRowsHeroShift(
    firstRowTop: Int?,
    paddingTop: Int,
    maxShift: Int,
    firstVisiblePosition: Int,
): Int = homeRowsMeasuredScrollY(firstRowTop, paddingTop)?.coerceIn(0, maxShift)
    ?: if (firstVisiblePosition > 0) maxShift else 0

/**
 * Gives the offset still needed to move the measured scroll to sourceOffset, or 0 when unmeasured
 * or within slop. Example: sourceOffset 120 with measured 100 gives 20.
 */
internal fun firstHomeRowSnapDy(
    measuredScrollY: Int?,
    sourceOffset: Int,
    slop: Int = HOME_ROW_VIEWPORT_SLOP_PX,
): Int {
    measuredScrollY ?: return 0
    val dy = sourceOffset - measuredScrollY
    return if (abs(dy) <= slop) 0 else dy
}

/**
 * True when index lies in the window running from backPreload before the anchor to visibleCount
 * plus preload after it, end exclusive. A null or negative anchor counts as 0, and a visibleCount
 * below 1 counts as 1. Example: anchor 5 with portrait count 9 gives start 3 and end 15, so
 * indices 3..14 load.
 */
internal fun homeShouldLoadArtwork(
    index: Int,
    anchorIndex: Int?,
    visibleCount: Int,
    preload: Int = HOME_ARTWORK_PRELOAD,
    backPreload: Int = HOME_ARTWORK_BACK_PRELOAD,
): Boolean {
    val safeAnchor = max(0, anchorIndex ?: 0)
    val start = max(0, safeAnchor - backPreload)
    val end = safeAnchor + max(1, visibleCount) + preload
    return index in start until end
}

/**
 * Each pair holds a position and its card's center x. Returns the position closest to
 * sourceCenterX, the first one listed on a tie, or null for an empty list.
 */
internal fun nearestHomeCardPositionByCenterX(
    cardCenterXs: List<Pair<Int, Int>>,
    sourceCenterX: Int,
): Int? = cardCenterXs.minByOrNull { (_, centerX) -> abs(centerX - sourceCenterX) }?.first

/**
 * Steps one card at a time toward the sign of direction, skipping cards that cannot take focus.
 * Returns null for an out-of-range start, a zero direction, or no focusable card before the end.
 */
internal fun nextFocusableHomeCardPosition(
    cards: List<HomeShelfItem>,
    currentPosition: Int,
    direction: Int,
): Int? {
    if (currentPosition !in cards.indices || direction == 0) return null
    val step = if (direction > 0) 1 else -1
    var position = currentPosition
    while (true) {
        position += step
        if (position !in cards.indices) return null
        if (cards[position].canReceiveFocus) return position
    }
}

/**
 * With delta 0, only the current row itself is checked. Otherwise it steps by delta as given, so a
 * delta of 2 checks every second row, and returns null once it leaves 0 until rowCount.
 */
internal fun nextFocusableHomeRowIndex(
    rowCount: Int,
    current: Int,
    delta: Int,
    hasFocusableCards: (Int) -> Boolean,
): Int? {
    if (delta == 0) {
        return current.takeIf { it in 0 until rowCount && hasFocusableCards(it) }
    }
    var row = current
    while (true) {
        row += delta
        if (row !in 0 until rowCount) return null
        if (hasFocusableCards(row)) return row
    }
}

/**
 * Folds each UTF-16 char code into the running value with xor and then multiply, letting Long
 * overflow wrap. Equal strings always give equal ids, so a row or card slot keeps its id across
 * updates.
 */
internal fun stableHomeAdapterId(value: String): Long {
    var hash = FNV_OFFSET_BASIS
    value.forEach { char ->
        hash = hash xor char.code.toLong()
        hash *= FNV_PRIME
    }
    return hash
}

// True when moving focus to the candidate would leave the home rows or jump backwards against the key direction.
internal fun homeFocusCandidateIsWrap(
    direction: Int,
    focusedCenterX: Int,
    focusedCenterY: Int,
    candidateCenterX: Int,
    candidateCenterY: Int,
    candidateInHomeRows: Boolean,
): Boolean = when (direction) {
    // Left and right reject candidates outside the home rows, or ones past the focused center in
    // the opposite direction. Example: pressing right at center x 400 and being offered x 100 in
    // the next row is a wrap.
    View.FOCUS_LEFT -> !candidateInHomeRows || candidateCenterX > focusedCenterX
    View.FOCUS_RIGHT -> !candidateInHomeRows || candidateCenterX < focusedCenterX
    // Up treats candidates outside the home rows as valid, so focus can leave upward, while down
    // rejects them. Any other direction, such as forward, is never a wrap.
    View.FOCUS_UP -> candidateInHomeRows && candidateCenterY > focusedCenterY
    View.FOCUS_DOWN -> !candidateInHomeRows || candidateCenterY < focusedCenterY
    else -> false
}

/**
 * The vertical list of home rows. Each row holds a titled horizontal shelf of cards; stable ids
 * come from the row id, so a row keeps its holder and shelf position across updates.
 */
internal class HomeRowsAdapter(
    private val onItemSelected: (HomeRow, HomeShelfItem) -> Unit,
    private val onItemFocused: (HomeRow, Int) -> Unit,
) : ListAdapter<HomeRow, HomeRowsAdapter.RowViewHolder>(RowDiff) {
    /**
     * Must run before the adapter gains observers, since RecyclerView refuses to change stable-id
     * mode after that.
     */
    init {
        setHasStableIds(true)
    }

    override fun getItemId(position: Int): Long = stableHomeAdapterId(getItem(position).id)

    fun rowAt(index: Int): HomeRow? = currentList.getOrNull(index)

    /** Safe for any index: rows out of range have no focusable cards. */
    fun hasFocusableCards(rowIndex: Int): Boolean = rowAt(rowIndex)?.cards?.any { it.canReceiveFocus } == true

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowViewHolder =
        RowViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.include_home_row, parent, false))

    override fun onBindViewHolder(holder: RowViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    /**
     * Holds a row's header views and its horizontal card list. cards is not private, so code
     * outside the holder can reach the shelf list.
     */
    inner class RowViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val title: TextView = itemView.findViewById(R.id.home_row_title)
        private val titleSkeleton: View = itemView.findViewById(R.id.home_row_title_skeleton)
        private val count: TextView = itemView.findViewById(R.id.home_row_count)
        private val empty: TextView = itemView.findViewById(R.id.home_row_empty)
        val cards: RecyclerView = itemView.findViewById(R.id.home_row_cards)
        /**
         * Latest row bound here. The shelf adapter's callbacks read it at call time, so they
         * report the current row rather than the one present when the adapter was made.
         */
        private var row: HomeRow? = null
        /**
         * Reused while the row id stays the same, and replaced when the holder moves to another
         * row.
         */
        private var cardAdapter: HomeShelfCardAdapter? = null

        init {
            cards.layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
            // With no item animator, shelf updates apply without change animations.
            cards.itemAnimator = null
            cards.setItemViewCacheSize(HOME_SHELF_ITEM_CACHE)
        }

        fun bind(next: HomeRow) {
            // Also true on the first bind, since row starts null and a row id is never null.
            val rowChanged = row?.id != next.id
            row = next
            title.text = next.title
            title.visibility = if (next.showTitleSkeleton) View.GONE else View.VISIBLE
            titleSkeleton.visibility = if (next.showTitleSkeleton) View.VISIBLE else View.GONE
            count.text = next.trailingCount?.toString().orEmpty()
            // The count shows only when the row has a trailing count.
            count.visibility = if (next.trailingCount != null) View.VISIBLE else View.GONE
            empty.text = next.emptyMessage
            // An empty row shows its empty message in place of the card list.
            empty.visibility = if (next.cards.isEmpty()) View.VISIBLE else View.GONE
            cards.visibility = if (next.cards.isEmpty()) View.GONE else View.VISIBLE
            // A new row gets its own shelf adapter, which carries the row's accessibility prefix.
            val adapter = cardAdapter?.takeUnless { rowChanged } ?: HomeShelfCardAdapter(
                onClick = { item -> row?.let { onItemSelected(it, item) } },
                accessibilityPrefix = next.id,
                onFocus = { _, index -> row?.let { onItemFocused(it, index) } },
                focusActionTextRes = if (next.kind == HomeRowKind.Resume) R.string.action_primary_continue else null,
            ).also {
                cardAdapter = it
                // Passing true to swapAdapter recycles the old shelf's views instead of reusing
                // them under the new adapter.
                cards.swapAdapter(it, true)
            }
            // rowChanged forces a submit even when the new list equals what the shelf showed
            // before.
            adapter.setCards(next.cards, rowChanged)
        }
    }

    /**
     * DiffUtil matches rows by id and treats any change in the data class, cards included, as
     * changed content.
     */
    private object RowDiff : DiffUtil.ItemCallback<HomeRow>() {
        override fun areItemsTheSame(oldItem: HomeRow, newItem: HomeRow): Boolean = oldItem.id == newItem.id

        override fun areContentsTheSame(oldItem: HomeRow, newItem: HomeRow): Boolean = oldItem == newItem
    }
}
