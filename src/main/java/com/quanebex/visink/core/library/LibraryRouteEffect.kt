/*
 * Navigation outcomes a library screen can emit: open a nested collection folder, or a movie or
 * series detail page.
 */
package com.quanebex.visink.core.library

sealed interface LibraryRouteEffect {
    data class OpenCollection(
        val folderId: String,
        val folderTitle: String,
    ) : LibraryRouteEffect

    data class OpenMovieDetail(val itemId: String) : LibraryRouteEffect

    data class OpenSeriesDetail(val seriesId: String) : LibraryRouteEffect
}
