package com.quanebex.visink.ui.library

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.quanebex.visink.R
import com.quanebex.visink.core.content.ContentCard
import com.quanebex.visink.core.library.LibraryBrowseSettings
import com.quanebex.visink.core.library.LibraryFilter
import com.quanebex.visink.core.library.LibraryFlowState
import com.quanebex.visink.core.library.LibraryItem
import com.quanebex.visink.core.library.LibraryMediaKind
import com.quanebex.visink.core.library.LibraryRouteEffect
import com.quanebex.visink.core.navigation.ContentDetailRouter
import com.quanebex.visink.core.navigation.RootDestination
import com.quanebex.visink.ui.card.VisInkPortraitCardPresentation
import com.quanebex.visink.ui.navigation.AndroidRootNavigator
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * 媒体库内容列表页：分页加载合集内容并以海报卡片网格展示，
 * 空结果时显示空状态并把焦点移到当前筛选对应的筛选项上。
 */
class LibraryCategoryActivity : AppCompatActivity() {

    private val loadedItems = mutableListOf<LibraryCategoryCard>()
    private var totalCount = 0
    private var loadedOffset = 0
    private var isPageLoading = false
    private var collectionParentId: String? = null
    private val pageSize = 60

    internal lateinit var chipRow: ChipFlowLayout
    internal lateinit var grid: LibraryCategoryGridView
    private lateinit var countView: TextView
    private lateinit var loading: LibraryLoadingSkeletonView
    private lateinit var emptyContainer: LinearLayout
    private lateinit var emptyMsg: TextView
    private lateinit var errorContainer: LinearLayout
    private lateinit var adapter: LibraryCategoryCardAdapter
    private var settings: LibraryBrowseSettings = LibraryBrowseSettings()
    internal lateinit var libraryFlow: LibraryFlowState

    // ---------------- 路由分发 ----------------

    private fun dispatchLibraryRoute(route: LibraryRouteEffect?) {
        val target: RootDestination? = when (route) {
            is LibraryRouteEffect.OpenMovieDetail ->
                ContentDetailRouter.resolve("Movie", route.itemId, null, "")
            is LibraryRouteEffect.OpenSeriesDetail ->
                ContentDetailRouter.resolve("Series", route.seriesId, route.seriesId, "")
            is LibraryRouteEffect.OpenCollection -> {
                // A collection opens another instance of this page. The effect is consumed before
                // returning so it is not dispatched twice.
                startActivity(createIntent(this, route.folderId, route.folderTitle, false, true))
                libraryFlow.consumeRouteEffect()
                return
            }
            null -> null
        }
        // The effect is consumed even when no destination resolves.
        if (route != null) {
            libraryFlow.consumeRouteEffect()
        }
        if (target != null) {
            AndroidRootNavigator.detailIntent(this, target)?.let(::startActivity)
        }
    }

    private fun toLibraryCard(item: LibraryItem): LibraryCategoryCard = LibraryCategoryCard(
        id = item.id,
        title = item.title,
        subtitle = VisInkPortraitCardPresentation.libraryLeadingMeta(
            year = item.year,
            episodeMeta = item.episodeCount?.let { getString(R.string.library_episode_count, it) },
            genres = item.genres,
        ).orEmpty(),
        qualityBadge = item.qualityBadge.orEmpty(),
        kind = item.kind,
        seriesId = item.seriesId,
        communityRating = item.communityRating,
        primaryArtwork = item.posterArtwork,
        artworkFallbackKey = item.artworkFallbackKey,
    )

    private fun toCompatibilityLibraryCard(card: ContentCard): LibraryCategoryCard = LibraryCategoryCard(
        id = card.id,
        title = card.itemName.ifBlank { card.title },
        subtitle = VisInkPortraitCardPresentation.libraryLeadingMeta(
            year = card.productionYear?.toString(),
            episodeMeta = card.episodeCount?.let { getString(R.string.library_episode_count, it) },
            genres = card.genres.ifEmpty { listOfNotNull(card.primaryGenre.takeIf { it.isNotBlank() }) },
        ) ?: card.subtitle,
        qualityBadge = card.qualityBadge.orEmpty(),
        kind = toLibraryMediaKind(card.type),
        seriesId = card.seriesId.takeIf { it.isNotBlank() },
        communityRating = card.communityRating,
        primaryArtwork = card.primaryArtwork,
        artworkFallbackKey = card.artworkFallbackKey,
    )

    private fun toContentType(kind: LibraryMediaKind): String = when (kind) {
        LibraryMediaKind.Movie -> "Movie"
        LibraryMediaKind.Series -> "Series"
        LibraryMediaKind.Episode -> "Episode"
        LibraryMediaKind.Collection -> "BoxSet"
        LibraryMediaKind.Person -> "Person"
        LibraryMediaKind.Unknown -> ""
    }

    private fun toLibraryMediaKind(value: String): LibraryMediaKind = when {
        value.equals("Movie", ignoreCase = true) -> LibraryMediaKind.Movie
        value.equals("Series", ignoreCase = true) -> LibraryMediaKind.Series
        value.equals("Episode", ignoreCase = true) -> LibraryMediaKind.Episode
        // Both "BoxSet" and "Folder" map to Collection, and toContentType maps Collection back to
        // "BoxSet" only.
        value.equals("BoxSet", ignoreCase = true) || value.equals("Folder", ignoreCase = true) -> LibraryMediaKind.Collection
        value.equals("Person", ignoreCase = true) -> LibraryMediaKind.Person
        else -> LibraryMediaKind.Unknown
    }

    // ---------------- 数据加载 ----------------

    private fun loadPage(reset: Boolean) {
        // Any call made while a page is in flight returns here, including a reset request, so at
        // most one fetch runs at a time.
        if (isPageLoading) return
        isPageLoading = true
        if (reset) {
            grid.resetToPageOrigin()
            loadedOffset = 0; loadedItems.clear(); adapter.submitList(emptyList()); countView.text = ""
            loading.visibility = View.VISIBLE; emptyContainer.visibility = View.GONE; errorContainer.visibility = View.GONE
        }
        // The offset is captured before launching, so the result is appended at the position it
        // was requested for. For example, with 60 items loaded, start is 60 and a full page moves
        // loadedOffset to 120.
        val start = loadedOffset
        lifecycleScope.launch {
            // Both a thrown error and a blank collectionParentId produce a null page, so they are
            // handled the same way.
            val page = runCatching {
                val parentId = collectionParentId
                if (parentId.isNullOrBlank()) {
                    null
                } else {
                    LibraryCategoryAcceptanceOverrides.fetch(parentId, start, pageSize, settings, null)
                }
            }.getOrNull()
            loading.visibility = View.GONE
            // isPageLoading must be cleared on this path too, or no later page could load. The
            // empty state appears only when nothing is loaded yet, so a failed later page keeps
            // the existing items on screen.
            if (page == null) { isPageLoading = false; if (loadedItems.isEmpty()) { countView.text = ""; showEmpty() }; return@launch }
            totalCount = page.totalRecordCount
            loadedItems += page.items.map { card -> toCompatibilityLibraryCard(card) }
            loadedOffset = start + page.items.size
            // A copy is submitted so the adapter never holds the mutable list. Vertical focus is
            // relinked after the list is committed. "%,d" groups digits for the default locale, so
            // 1234 becomes "1,234" in English.
            adapter.submitList(loadedItems.toList()) { relinkLibraryGridVerticalFocus() }; countView.text = getString(R.string.library_count_items, String.format(Locale.getDefault(), "%,d", totalCount))
            if (loadedItems.isEmpty()) showEmpty() else { emptyContainer.visibility = View.GONE; errorContainer.visibility = View.GONE }
            isPageLoading = false
        }
    }

    private fun showEmpty() {
        grid.resetToPageOrigin()
        emptyMsg.setText(R.string.libcat_empty_media)
        emptyContainer.visibility = View.VISIBLE; errorContainer.visibility = View.GONE
        val focusId = when (settings.filter) {
            LibraryFilter.Unplayed -> R.id.libcat_chip_unplayed
            else -> R.id.libcat_chip_all
        }; chipRow.post { (chipRow.findViewById<View>(focusId) ?: chipRow.findViewById<View>(R.id.libcat_chip_all)).requestFocus() }
    }

    private fun toast(@StringRes res: Int) {
        // The resource id is recorded before the toast is shown.
        LibraryCategoryAcceptanceOverrides.setLastToastResId(res)
        Toast.makeText(this, res, Toast.LENGTH_SHORT).show()
    }

}
