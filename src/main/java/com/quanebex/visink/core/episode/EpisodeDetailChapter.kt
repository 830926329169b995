/*
 * Holds one episode chapter marker with a title and optional artwork.
 */
package com.quanebex.visink.core.episode

import com.quanebex.visink.core.artwork.ArtworkResource

data class EpisodeDetailChapter(
    val startPositionTicks: Long,
    val title: String,
    val artwork: ArtworkResource? = null,
) {
    /**
     * Chapters with equal start ticks get equal ids.
     */
    val id: String
        get() = startPositionTicks.toString()
}
