package com.quanebex.visink.data

import com.quanebex.visink.core.library.LibraryItem
import com.quanebex.visink.core.library.LibraryMediaKind
import com.quanebex.visink.core.library.LibrarySortDirection
import com.quanebex.visink.core.library.LibrarySortOption

/**
 * These are the fields that enrich reads from the detail response.
 */
private const val LIBRARY_ENRICHMENT_FIELDS = "ProductionYear,Genres,GenreItems,Studios,RecursiveItemCount,ChildCount,CommunityRating,MediaStreams,MediaSources"

/**
 * Any missing field triggers a detail fetch. An episode count is required only for series.
 */
private fun LibraryItem.needsDetailEnrichment(): Boolean =
    genres.isEmpty() ||
        studios.isEmpty() ||
        year == null ||
        communityRating == null ||
        qualityBadge == null ||
        (kind == LibraryMediaKind.Series && episodeCount == null)

fun LibrarySortOption.toEmbySort(): EmbyLibrarySort =
    when (this) {
        LibrarySortOption.Name -> EmbyLibrarySort("SortName", LibrarySortDirection.Ascending)
        // SortName is the secondary key, so items with equal primary values come back in name
        // order.
        LibrarySortOption.RecentlyAdded -> EmbyLibrarySort("DateCreated,SortName", LibrarySortDirection.Descending)
        LibrarySortOption.ReleaseDate -> EmbyLibrarySort("PremiereDate,SortName", LibrarySortDirection.Descending)
        LibrarySortOption.Year -> EmbyLibrarySort("ProductionYear,SortName", LibrarySortDirection.Descending)
        LibrarySortOption.ImdbRating -> EmbyLibrarySort("CommunityRating,SortName", LibrarySortDirection.Descending)
        LibrarySortOption.CriticRating -> EmbyLibrarySort("CriticRating,SortName", LibrarySortDirection.Descending)
        LibrarySortOption.DatePlayed -> EmbyLibrarySort("DatePlayed,SortName", LibrarySortDirection.Descending)
        LibrarySortOption.LastEpisodeAdded -> EmbyLibrarySort("DateLastContentAdded,SortName", LibrarySortDirection.Descending)
        LibrarySortOption.PlayCount -> EmbyLibrarySort("PlayCount,SortName", LibrarySortDirection.Descending)
        // Random has no tie-break key, and its direction is only the default.
        LibrarySortOption.Random -> EmbyLibrarySort("Random", LibrarySortDirection.Ascending)
        LibrarySortOption.OfficialRating -> EmbyLibrarySort("OfficialRating,SortName", LibrarySortDirection.Ascending)
    }
