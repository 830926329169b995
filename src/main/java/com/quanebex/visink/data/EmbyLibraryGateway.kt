/*
 * Declares the suspend server calls the library layer needs, each taking an EmbySession.
 * Implementers must also provide the members of EmbyItemBatchGateway.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.library.LibraryFacetKind

interface EmbyLibraryGateway : EmbyItemBatchGateway {
    suspend fun getLibraryItems(
        session: EmbySession,
        query: Map<String, String>,
    ): ItemListResponse

    suspend fun getLibraryFacetItems(
        session: EmbySession,
        kind: LibraryFacetKind,
        query: Map<String, String>,
    ): ItemListResponse

    suspend fun getLibraryItemDetail(
        session: EmbySession,
        itemId: String,
    ): EmbyItemDetail

    /**
     * The result is nullable, so callers must handle the case where no sample is returned.
     */
    suspend fun getLibrarySeriesSample(
        session: EmbySession,
        seriesId: String,
    ): EmbyItem?
}
