/*
 * Reports whether a choice exists: sources count by distinct trimmed non-blank id, streams by
 * distinct non-negative index; blanks and negatives are ignored, duplicates count once.
 */
package com.quanebex.visink.core.detail

object ItemDetailTrackExpansion {
    fun hasMultipleSources(sources: List<ItemDetailMediaSource>): Boolean =
        sources
            .mapNotNull { source -> source.id.trim().takeIf { it.isNotEmpty() } }
            .distinct()
            .take(2)
            .size > 1

    fun hasMultipleStreams(streams: List<ItemDetailMediaStream>): Boolean =
        streams
            .asSequence()
            .filter { it.index >= 0 }
            .map { it.index }
            .distinct()
            .take(2)
            .count() > 1
}
