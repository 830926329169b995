/*
 * Turns a loosely typed item reference into a detail destination, or null when the id is missing,
 * the type is unknown or an episode lacks a series id; type matching ignores case and surrounding
 * spaces.
 */
package com.quanebex.visink.core.navigation

import java.util.Locale

object ContentDetailRouter {
    fun resolve(
        itemType: String?,
        itemId: String?,
        seriesId: String? = null,
        personName: String? = null
    ): RootDestination? {
        // Checked first, so an episode, which routes by its series id, still needs a non-blank
        // item id.
        val targetId = itemId.normalized() ?: return null
        return when (itemType.normalized()?.lowercase(Locale.ROOT)) {
            "movie" -> RootDestination.MovieDetail(targetId)
            "series" -> RootDestination.ItemDetail(targetId)
            // Episodes open the detail page of their series
            "episode" -> seriesId.normalized()?.let(RootDestination::ItemDetail)
            "person" -> RootDestination.PersonDetail(targetId, personName.normalized())
            else -> null
        }
    }

    /**
     * Blank or all-space input counts as absent.
     */
    private fun String?.normalized(): String? = this?.trim()?.takeIf { it.isNotEmpty() }
}
