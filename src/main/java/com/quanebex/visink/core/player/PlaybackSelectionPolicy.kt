/*
 * Chooses the media source, audio stream and subtitle stream for playback, and how subtitles are
 * delivered, from explicit requests, preferred names and languages, and the available tracks.
 * resolve first picks a source with mediaSourceId, then resolves audio and subtitle indices
 * against only that source's tracks. A track's id is compared with the decimal string of a stream
 * index. requiresServerSelectionRefetch compares the original request with a ResolvedSelection,
 * and memoryKey builds a namespaced key per item or series.
 */
package com.quanebex.visink.core.player

object PlaybackSelectionPolicy {
    /**
     * Marks subtitles as explicitly turned off: resolvedSubtitleStreamIndex passes it through, and
     * serverSubtitleStreamIndex maps it to null.
     */
    const val SUBTITLE_OFF_STREAM_INDEX = -1

    data class ResolvedSelection(
        val mediaSourceId: String?,
        val audioStreamIndex: Int?,
        val subtitleStreamIndex: Int?,
        val subtitleDeliveryPreference: PlaybackSubtitleDeliveryPreference
    )

    fun resolve(
        sources: List<PlaybackMediaSourceOption>,
        requestedMediaSourceId: String?,
        preferredMediaSourceName: String?,
        requestedAudioStreamIndex: Int?,
        preferredAudioLanguage: String?,
        requestedSubtitleStreamIndex: Int?,
        preferredSubtitleLanguage: String?,
        subtitleDeliveryPreference: PlaybackSubtitleDeliveryPreference
    ): ResolvedSelection {
        val selectedSource = mediaSourceId(
            sources = sources,
            requestedId = requestedMediaSourceId,
            preferredName = preferredMediaSourceName
        )
        /**
         * With an empty sources list, selectedSource is null and both track lists are empty, so
         * audio resolves to null and subtitle resolves to null or the off sentinel.
         */
        val selectedOption = sources.firstOrNull { it.id == selectedSource }
        val audioTracks = selectedOption?.audioTracks.orEmpty()
        val subtitleTracks = selectedOption?.subtitleTracks.orEmpty()
        val audio = resolvedAudioStreamIndex(
            tracks = audioTracks,
            requestedStreamIndex = requestedAudioStreamIndex,
            preferredLanguage = preferredAudioLanguage
        )
        val subtitle = resolvedSubtitleStreamIndex(
            tracks = subtitleTracks,
            requestedStreamIndex = requestedSubtitleStreamIndex,
            preferredLanguage = preferredSubtitleLanguage
        )
        /**
         * Matches on the string form of the index, so null or -1 finds no track.
         */
        val subtitleTrack = subtitleTracks.firstOrNull { it.id == subtitle?.toString() }
        // A track that needs burn-in overrides the caller's preference; no subtitle means automatic delivery.
        val resolvedSubtitleDelivery = when {
            subtitle == null || subtitle == SUBTITLE_OFF_STREAM_INDEX -> {
                PlaybackSubtitleDeliveryPreference.Automatic
            }
            subtitleTrack?.deliveryPreference == PlaybackSubtitleDeliveryPreference.ServerBurnIn -> {
                PlaybackSubtitleDeliveryPreference.ServerBurnIn
            }
            else -> subtitleDeliveryPreference
        }
        return ResolvedSelection(
            mediaSourceId = selectedSource,
            audioStreamIndex = audio,
            subtitleStreamIndex = subtitle,
            subtitleDeliveryPreference = resolvedSubtitleDelivery
        )
    }

    fun mediaSourceId(
        sources: List<PlaybackMediaSourceOption>,
        requestedId: String?,
        preferredName: String?
    ): String? {
        // The requested id wins only if a source has it; then comes a case-insensitive name match,
        // with blank names skipped; then the first source. The result is null only when sources is
        // empty.
        return requestedId?.takeIf { id -> sources.any { it.id == id } }
            ?: preferredName?.takeIf { it.isNotBlank() }?.let { name ->
                sources.firstOrNull { it.name.equals(name, ignoreCase = true) }?.id
            }
            ?: sources.firstOrNull()?.id
    }

    /**
     * Returns a list position, not a stream id: for tracks with ids "3" and "5", a request of 5
     * gives 1. After a requested id and a language match, it falls back to the first isDefault
     * track.
     */
    fun audioIndex(
        tracks: List<AudioTrack>,
        requestedStreamIndex: Int?,
        preferredLanguage: String?
    ): Int? {
        requestedStreamIndex
            ?.let { requested ->
                tracks.indexOfFirst { it.id == requested.toString() }
                    .takeIf { it >= 0 }
            }
            ?.let { return it }
        preferredLanguage
            ?.takeIf { it.isNotBlank() }
            ?.let { language ->
                tracks.indexOfFirst { it.language.equals(language, ignoreCase = true) }
                    .takeIf { it >= 0 }
            }
            ?.let { return it }
        return tracks.indexOfFirst { it.isDefault }
            .takeIf { it >= 0 }
    }

    fun subtitleIndex(
        tracks: List<SubtitleTrack>,
        requestedStreamIndex: Int?,
        preferredLanguage: String?
    ): Int? {
        // An off request returns -1, the same value as the sentinel. Other results are list
        // positions, as in audioIndex.
        if (requestedStreamIndex == SUBTITLE_OFF_STREAM_INDEX) return -1
        requestedStreamIndex
            ?.let { requested ->
                tracks.indexOfFirst { it.id == requested.toString() }
                    .takeIf { it >= 0 }
            }
            ?.let { return it }
        preferredLanguage
            ?.takeIf { it.isNotBlank() }
            ?.let { language ->
                tracks.indexOfFirst { it.language.equals(language, ignoreCase = true) }
                    .takeIf { it >= 0 }
            }
            ?.let { return it }
        return tracks.indexOfFirst { it.isDefault }
            .takeIf { it >= 0 }
    }

    fun resolvedAudioStreamIndex(
        tracks: List<AudioTrack>,
        requestedStreamIndex: Int?,
        preferredLanguage: String?
    ): Int? {
        // Returns the stream index itself: a request of 5 is kept only if a track has id "5".
        // Failing that, the first language match's id is parsed as an Int, and a non-numeric id
        // gives null. Negative requests are dropped, and no default-track fallback exists.
        return requestedStreamIndex?.takeIf { it >= 0 && tracks.any { track -> track.id == it.toString() } }
            ?: preferredLanguage?.takeIf { it.isNotBlank() }?.let { language ->
                tracks.firstOrNull { track -> track.language.equals(language, ignoreCase = true) }
                    ?.id
                    ?.toIntOrNull()
            }
    }

    fun resolvedSubtitleStreamIndex(
        tracks: List<SubtitleTrack>,
        requestedStreamIndex: Int?,
        preferredLanguage: String?
    ): Int? {
        // The off request is handled before any track lookup, so it survives even when the source
        // has no subtitle tracks.
        if (requestedStreamIndex == SUBTITLE_OFF_STREAM_INDEX) return SUBTITLE_OFF_STREAM_INDEX
        return requestedStreamIndex?.takeIf { it >= 0 && tracks.any { track -> track.id == it.toString() } }
            ?: preferredLanguage?.takeIf { it.isNotBlank() }?.let { language ->
                tracks.firstOrNull { track -> track.language.equals(language, ignoreCase = true) }
                    ?.id
                    ?.toIntOrNull()
            }
    }

    /**
     * Null and negative values both become null, so "no selection" compares equal in
     * requiresServerSelectionRefetch.
     */
    fun serverAudioStreamIndex(streamIndex: Int?): Int? = streamIndex?.takeIf { it >= 0 }

    fun serverSubtitleStreamIndex(streamIndex: Int?): Int? =
        streamIndex?.takeIf { it >= 0 && it != SUBTITLE_OFF_STREAM_INDEX }

    fun subtitleDeliveryPreference(codec: String?): PlaybackSubtitleDeliveryPreference {
        return PlaybackSubtitleDeliveryPolicy.preferenceForCodec(codec)
    }

    fun requiresServerSelectionRefetch(
        decision: StreamDecision,
        requestedMediaSourceId: String?,
        preferredMediaSourceName: String?,
        requestedAudioStreamIndex: Int?,
        preferredAudioLanguage: String?,
        requestedSubtitleStreamIndex: Int?,
        preferredSubtitleLanguage: String?,
        resolved: ResolvedSelection
    ): Boolean {
        // A DirectPlay decision never refetches. Under Transcode, any source mismatch refetches at
        // once, including a null request against a defaulted first source.
        if (decision == StreamDecision.DirectPlay) return false
        if (decision == StreamDecision.Transcode && requestedMediaSourceId != resolved.mediaSourceId) {
            return true
        }
        val mediaSourceRequested = !requestedMediaSourceId.isNullOrBlank() ||
            !preferredMediaSourceName.isNullOrBlank()
        val audioRequested = requestedAudioStreamIndex != null ||
            !preferredAudioLanguage.isNullOrBlank()
        val subtitleRequested = requestedSubtitleStreamIndex != null ||
            !preferredSubtitleLanguage.isNullOrBlank()
        // For example, if audio 2 is requested but the selection resolves to null because no track
        // "2" exists and no language matches, 2 != null and a refetch is needed. If subtitles are
        // requested off as -1 and resolve to -1, both sides map to null, so subtitles force no
        // refetch.
        return (mediaSourceRequested && requestedMediaSourceId != resolved.mediaSourceId) ||
            (audioRequested && serverAudioStreamIndex(requestedAudioStreamIndex) != serverAudioStreamIndex(resolved.audioStreamIndex)) ||
            (subtitleRequested &&
                serverSubtitleStreamIndex(requestedSubtitleStreamIndex) != serverSubtitleStreamIndex(resolved.subtitleStreamIndex))
    }

    /**
     * An episode with a series id gives "series:<seriesId>", which is shared across episodes. An
     * episode without one gives "series:<itemId>", and anything else gives "item:<itemId>".
     */
    fun memoryKey(itemId: String, itemType: String, seriesId: String?): String {
        val isEpisode = itemType.equals("Episode", ignoreCase = true)
        val memorizedItemId = if (isEpisode && !seriesId.isNullOrBlank()) {
            seriesId
        } else {
            itemId
        }
        val namespace = if (isEpisode) "series" else "item"
        return "$namespace:$memorizedItemId"
    }
}
