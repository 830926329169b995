/*
 * Represents one media-info choice: a whole source by id, or an audio or subtitle stream
 * identified by its source id and stream index.
 */
package com.quanebex.visink.core.detail

/**
 * Being sealed, a when over its three cases can be exhaustive.
 */
sealed interface ItemDetailMediaInfoSelection {
    data class Version(
        val sourceId: String,
    ) : ItemDetailMediaInfoSelection

    data class Audio(
        val sourceId: String,
        val streamIndex: Int,
    ) : ItemDetailMediaInfoSelection

    data class Subtitle(
        val sourceId: String,
        val streamIndex: Int,
    ) : ItemDetailMediaInfoSelection
}
