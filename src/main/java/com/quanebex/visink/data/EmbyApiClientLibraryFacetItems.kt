/*
 * Fetches a library facet's entries by mapping the kind to the Genres or Studios path, passing the
 * caller's query unchanged and parsing an ItemListResponse.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.library.LibraryFacetKind

internal suspend fun EmbyApiClient.getLibraryFacetItems(
    kind: LibraryFacetKind,
    session: EmbySession,
    query: Map<String, String>
): ItemListResponse {
    val path =
        when (kind) {
            LibraryFacetKind.Genre -> "Genres"
            LibraryFacetKind.Studio -> "Studios"
        }
    return gson.fromJson(
        execute(authorizedRequest(session, path, query)),
        ItemListResponse::class.java
    )
}
