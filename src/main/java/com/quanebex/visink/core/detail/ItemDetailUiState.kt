/*
 * Holds the detail screen's state for one movie or series item and derives what the screen shows
 * from it. Selections are stored as ids or stream indexes, and the computed properties resolve
 * them against the current item or episode. When a stored selection is null or no longer matches,
 * each falls back to a default or first entry, so a stale id still yields a value while any
 * options exist.
 */
package com.quanebex.visink.core.detail

data class ItemDetailUiState(
    val kind: ItemDetailKind,
    val itemId: String,
    val visualState: ItemDetailVisualState = ItemDetailVisualState.Idle,
    val item: ItemDetailItem? = null,
    val seasons: List<ItemDetailSeason> = emptyList(),
    val selectedSeasonIndex: Int? = null,
    val episodes: List<ItemDetailEpisode> = emptyList(),
    val resumeEpisode: ItemDetailEpisode? = null,
    val selectedEpisodeId: String? = null,
    val similarItems: List<ItemDetailSummary> = emptyList(),
    val selectedMediaSourceId: String? = null,
    val selectedAudioStreamIndex: Int? = null,
    val selectedSubtitleStreamIndex: Int? = null,
    val trackSheet: ItemDetailTrackSheet? = null,
    val favoriteWriteInFlight: Boolean = false,
    val playedWriteInFlight: Boolean = false,
    val errorMessage: String? = null,
    val fieldError: String? = null,
    val routeRequest: ItemDetailRouteRequest? = null,
) {
    /**
     * If the stored id matches no loaded episode, the first episode is used. The result is null
     * only when the episodes list is empty.
     */
    val selectedEpisode: ItemDetailEpisode?
        get() = selectedEpisodeId
            ?.let { selectedId -> episodes.firstOrNull { it.id == selectedId } }
            ?: episodes.firstOrNull()

    val activeMediaSources: List<ItemDetailMediaSource>
        get() = when (kind) {
            ItemDetailKind.Movie -> item?.mediaSources.orEmpty()
            // For a series, versions come from the selected episode, so switching episodes changes
            // the available sources.
            ItemDetailKind.Series -> selectedEpisode?.mediaSources.orEmpty()
        }

    /**
     * The takeIf step discards an id carried over from another episode, which then falls back to
     * the first source.
     */
    val selectedMediaSource: ItemDetailMediaSource?
        get() = selectedMediaSourceId
            ?.takeIf { id -> activeMediaSources.any { it.id == id } }
            ?.let { id -> activeMediaSources.firstOrNull { it.id == id } }
            ?: activeMediaSources.firstOrNull()

    /**
     * Resolves in order: the stored index, then a stream flagged default, then the first stream.
     * For example, a stored index of 3 that is absent on the new source lands on the default
     * stream.
     */
    val currentAudioStream: ItemDetailMediaStream?
        get() = selectedAudioStreamIndex
            ?.let { index -> selectedMediaSource?.audioStreams?.firstOrNull { it.index == index } }
            ?: selectedMediaSource?.audioStreams?.firstOrNull { it.isDefault }
            ?: selectedMediaSource?.audioStreams?.firstOrNull()

    val currentSubtitleStream: ItemDetailMediaStream?
        get() = selectedSubtitleStreamIndex
            ?.let { index -> selectedMediaSource?.subtitleStreams?.firstOrNull { it.index == index } }
            ?: selectedMediaSource?.subtitleStreams?.firstOrNull { it.isDefault }
            ?: selectedMediaSource?.subtitleStreams?.firstOrNull()

    /**
     * Returns an empty ItemDetailUserData instead of null when no item or episode is loaded.
     */
    val activeUserData: ItemDetailUserData
        get() = when (kind) {
            ItemDetailKind.Movie -> item?.userData ?: ItemDetailUserData()
            ItemDetailKind.Series -> selectedEpisode?.userData ?: ItemDetailUserData()
        }

    /**
     * These flags follow the resolved source, so they update whenever the episode or version
     * changes.
     */
    val canExpandVersion: Boolean
        get() = ItemDetailTrackExpansion.hasMultipleSources(activeMediaSources)

    val canExpandAudio: Boolean
        get() = ItemDetailTrackExpansion.hasMultipleStreams(selectedMediaSource?.audioStreams.orEmpty())

    val canExpandSubtitle: Boolean
        get() = ItemDetailTrackExpansion.hasMultipleStreams(selectedMediaSource?.subtitleStreams.orEmpty())
}
