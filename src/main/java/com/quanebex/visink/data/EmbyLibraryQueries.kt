/*
 * Builds the query-parameter maps for an Emby items request: page for a paged item listing and
 * facet for loading filter groups. Both start from the folder id and a recursion flag, then use
 * the shared private helpers to add item types, the content filter and the selected genre and
 * studio facets. page also adds paging, requested fields, image options and the chosen sort, while
 * facet always sorts by name ascending. Both return a LinkedHashMap, so parameters keep the order
 * they were added in.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.library.LibraryContentFilter
import com.quanebex.visink.core.library.LibraryFacetKind
import com.quanebex.visink.core.library.LibraryFacetSelection
import com.quanebex.visink.core.library.LibraryFilterGroupsRequest
import com.quanebex.visink.core.library.LibraryPageRequest
import com.quanebex.visink.core.library.LibrarySortDirection
import com.quanebex.visink.core.library.LibrarySortOption

internal object EmbyLibraryQueries {
    const val PAGE_FIELDS =
        "ProductionYear,UserData,Genres,GenreItems,Studios,PrimaryImageAspectRatio,BackdropImageTags," +
            "RecursiveItemCount,CommunityRating,MediaStreams,MediaSources,SeriesId,SeriesName," +
            "SeriesPrimaryImageTag,ImageTags"

    fun page(request: LibraryPageRequest): Map<String, String> = linkedMapOf(
        "ParentId" to request.folderId,
        "Recursive" to if (request.listsCollectionItems) "false" else "true",
    ).apply {
        includeItemTypes(
            containsCollections = request.containsCollections,
            listsCollectionItems = request.listsCollectionItems,
            filter = request.filter,
        )?.let { put("IncludeItemTypes", it) }
        put("StartIndex", request.startIndex.toString())
        put("Limit", request.limit.toString())
        put("Fields", PAGE_FIELDS)
        put("EnableUserData", "true")
        put("ImageTypeLimit", "1")
        put("EnableImageTypes", "Primary,Backdrop,Thumb")
        // The SortBy and SortOrder values come from sort, which falls back to the option's default
        // direction when the request has none.
        putAll(sort(request.sort, request.sortDirection))
        putAll(EmbyLibraryQueries.filter(request.filter))
        putAll(facets(request.facetSelections))
    }

    /**
     * The first matching case wins, so containsCollections gives BoxSet even when the other flags
     * are set. Listing collection items sends no type limit, Resumable asks for Movie,Episode, and
     * every other filter asks for Movie,Series.
     */
    private fun includeItemTypes(
        containsCollections: Boolean,
        listsCollectionItems: Boolean,
        filter: LibraryContentFilter,
    ): String? = when {
        containsCollections -> "BoxSet"
        listsCollectionItems -> null
        filter == LibraryContentFilter.Resumable -> "Movie,Episode"
        else -> "Movie,Series"
    }

    fun facet(request: LibraryFilterGroupsRequest): Map<String, String> = linkedMapOf(
        "ParentId" to request.folderId,
        "Recursive" to if (request.listsCollectionItems) "false" else "true",
    ).apply {
        includeItemTypes(
            containsCollections = request.containsCollections,
            listsCollectionItems = request.listsCollectionItems,
            filter = request.filter,
        )?.let { put("IncludeItemTypes", it) }
        put("EnableUserData", "true")
        put("SortBy", "SortName")
        put("SortOrder", "Ascending")
        putAll(EmbyLibraryQueries.filter(request.filter))
        putAll(facets(request.facetSelections))
    }

    private fun sort(
        sort: LibrarySortOption,
        direction: LibrarySortDirection?,
    ): Map<String, String> {
        // toEmbySort maps the option to an EmbyLibrarySort.
        val embySort = sort.toEmbySort()
        return mapOf(
            "SortBy" to embySort.sortBy,
            "SortOrder" to (direction ?: embySort.defaultDirection).toEmbyValue(),
        )
    }

    private fun filter(filter: LibraryContentFilter): Map<String, String> = when (filter) {
        LibraryContentFilter.All -> emptyMap()
        // Unwatched sends both the IsUnplayed flag and IsPlayed=false.
        LibraryContentFilter.Unwatched -> mapOf(
            "Filters" to "IsUnplayed",
            "IsPlayed" to "false",
        )
        LibraryContentFilter.Resumable -> mapOf("Filters" to "IsResumable")
    }

    /**
     * Genre selections add their queryValue and studio selections add their id. Blank values are
     * dropped, and a kind with nothing left adds no key. For example, genres Drama and Comedy give
     * Genres=Drama|Comedy.
     */
    private fun facets(selections: List<LibraryFacetSelection>): Map<String, String> {
        return buildMap {
            selections
                .filter { it.kind == LibraryFacetKind.Genre }
                .map { it.queryValue }
                .filter { it.isNotBlank() }
                .takeIf { it.isNotEmpty() }
                ?.let { put("Genres", it.joinToString("|")) }
            selections
                .filter { it.kind == LibraryFacetKind.Studio }
                .map { it.id }
                .filter { it.isNotBlank() }
                .takeIf { it.isNotEmpty() }
                ?.let { put("StudioIds", it.joinToString("|")) }
        }
    }

    private fun LibrarySortDirection.toEmbyValue(): String = when (this) {
        LibrarySortDirection.Ascending -> "Ascending"
        LibrarySortDirection.Descending -> "Descending"
    }
}
