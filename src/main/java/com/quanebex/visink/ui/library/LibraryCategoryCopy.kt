package com.quanebex.visink.ui.library

import android.content.Context
import com.quanebex.visink.R
import com.quanebex.visink.core.library.LibraryContentFilter
import com.quanebex.visink.core.library.LibraryFacetKind
import com.quanebex.visink.core.library.LibrarySortDirection
import com.quanebex.visink.core.library.LibrarySortOption

/** Labels of the library page's chips and overlays. */
object LibraryCategoryCopy {
    fun sortChipLabel(context: Context, sort: LibrarySortOption): String = sortOptionLabel(context, sort)

    fun sortSummary(context: Context, sort: LibrarySortOption, direction: LibrarySortDirection): String =
        context.getString(R.string.libcat_sort_summary, sortOptionLabel(context, sort), sortDirectionLabel(context, direction))

    fun sortDirectionLabel(context: Context, direction: LibrarySortDirection): String = context.getString(
        when (direction) {
            LibrarySortDirection.Ascending -> R.string.libcat_sort_ascending
            LibrarySortDirection.Descending -> R.string.libcat_sort_descending
        },
    )

    fun sortOptionLabel(context: Context, option: LibrarySortOption): String = context.getString(
        when (option) {
            LibrarySortOption.Name -> R.string.libcat_sort_name
            LibrarySortOption.RecentlyAdded -> R.string.libcat_sort_recently_added
            LibrarySortOption.ReleaseDate -> R.string.libcat_sort_release_date
            LibrarySortOption.Year -> R.string.libcat_sort_year
            LibrarySortOption.ImdbRating -> R.string.libcat_sort_imdb_rating
            LibrarySortOption.CriticRating -> R.string.libcat_sort_critic_rating
            LibrarySortOption.DatePlayed -> R.string.libcat_sort_date_played
            LibrarySortOption.LastEpisodeAdded -> R.string.libcat_sort_last_episode_added
            LibrarySortOption.PlayCount -> R.string.libcat_sort_play_count
            LibrarySortOption.Random -> R.string.libcat_sort_random
            LibrarySortOption.OfficialRating -> R.string.libcat_sort_official_rating
        },
    )

    fun filterLabel(context: Context, filter: LibraryContentFilter): String = context.getString(
        when (filter) {
            LibraryContentFilter.All -> R.string.library_filter_all
            LibraryContentFilter.Unwatched -> R.string.library_filter_unplayed
            LibraryContentFilter.Resumable -> R.string.libcat_filter_resumable
        },
    )

    fun facetLabel(context: Context, kind: LibraryFacetKind): String = context.getString(
        when (kind) {
            LibraryFacetKind.Genre -> R.string.libcat_facet_genre
            LibraryFacetKind.Studio -> R.string.libcat_facet_studio
        },
    )

    fun facetClearLabel(context: Context, kind: LibraryFacetKind): String = context.getString(
        when (kind) {
            LibraryFacetKind.Genre -> R.string.libcat_facet_genre_all
            LibraryFacetKind.Studio -> R.string.libcat_facet_studio_all
        },
    )
}
