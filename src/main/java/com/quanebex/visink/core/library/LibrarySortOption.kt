/*
 * Sort options a library page can request, each carrying the direction used when a request leaves
 * its direction unset.
 */
package com.quanebex.visink.core.library

enum class LibrarySortOption(
    val defaultDirection: LibrarySortDirection,
) {
    /**
     * Name, Random and OfficialRating default to Ascending, and every other option defaults to
     * Descending.
     */
    Name(LibrarySortDirection.Ascending),
    RecentlyAdded(LibrarySortDirection.Descending),
    ReleaseDate(LibrarySortDirection.Descending),
    Year(LibrarySortDirection.Descending),
    ImdbRating(LibrarySortDirection.Descending),
    CriticRating(LibrarySortDirection.Descending),
    DatePlayed(LibrarySortDirection.Descending),
    LastEpisodeAdded(LibrarySortDirection.Descending),
    PlayCount(LibrarySortDirection.Descending),
    Random(LibrarySortDirection.Ascending),
    OfficialRating(LibrarySortDirection.Ascending),
}
