/*
 * Connects the app to an Emby server: it signs users in, browses and searches libraries, builds
 * playback requests, reports playback and keeps the saved session. Most methods pass their
 * arguments straight to EmbyApiClient. Playback setup takes more steps. First the server is asked
 * for playback info, and PlaybackInfoResolver turns the answer into a request. The server is asked
 * a second time when the resolved selection calls for it. Finally the request is given previous
 * and next episode links from the current season. The session store is touched only by sign-in,
 * loading the saved session and clearing it.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.content.ContentCard
import com.quanebex.visink.core.content.ContentItemsPage
import com.quanebex.visink.core.episode.EpisodeDetailItem
import com.quanebex.visink.core.library.LibraryBrowseSettings
import com.quanebex.visink.core.player.PlaybackEnhancements
import com.quanebex.visink.core.player.PlaybackEpisodeChainEntry
import com.quanebex.visink.core.player.PlaybackLaunchContract
import com.quanebex.visink.core.player.PlaybackLaunchDescriptor
import com.quanebex.visink.core.player.PlaybackMediaSourceOption
import com.quanebex.visink.core.player.PlaybackReportPayload
import com.quanebex.visink.core.player.PlaybackRequest
import com.quanebex.visink.core.player.PlaybackSelectionPolicy
import com.quanebex.visink.core.player.PlaybackSubtitleDeliveryPreference
import com.quanebex.visink.core.provider.ProviderSessionStore

/**
 * Holds no mutable state of its own; every method takes the EmbySession to use as an argument,
 * except the ones that read or write sessionStore.
 */
class EmbyRepository internal constructor(
    private val sessionStore: ProviderSessionStore<EmbySession>,
    private val apiClient: EmbyApiClient,
    private val playbackInfoResolver: PlaybackInfoResolver = PlaybackInfoResolver(),
    private val mediaSegmentsProvider: EmbyMediaSegmentsProvider = EmbyMediaSegmentsProvider(),
) : LoginAuthenticator, EmbyMainContentTransport {
    /**
     * Builds the client and the media segments provider with the same device id source,
     * sessionStorage::getOrCreateDeviceId, and uses sessionStorage itself as the session store.
     */
    constructor(
        sessionStorage: SessionStorage,
        apiClient: EmbyApiClient = EmbyApiClient(deviceIdProvider = sessionStorage::getOrCreateDeviceId),
        playbackInfoResolver: PlaybackInfoResolver = PlaybackInfoResolver(),
    ) : this(
        sessionStore = sessionStorage,
        apiClient = apiClient,
        playbackInfoResolver = playbackInfoResolver,
        mediaSegmentsProvider = EmbyMediaSegmentsProvider(deviceIdProvider = sessionStorage::getOrCreateDeviceId),
    )

    suspend fun fetchPublicServerName(serverUrl: String): String? =
        apiClient.fetchPublicServerName(serverUrl)

    /**
     * On success the probe's latency is returned with true, and that latency may itself be null.
     * Any failure from the probe gives false to null rather than an exception.
     */
    suspend fun checkServerHealth(serverUrl: String): Pair<Boolean, Int?> =
        runCatching {
            val latency = apiClient.probePublicServer(serverUrl)
            true to latency
        }.getOrElse { false to null }

    override suspend fun authenticate(
        serverUrls: List<String>,
        username: String,
        password: String,
    ): EmbySession {
        val session = apiClient.authenticate(
            rawServerUrls = serverUrls,
            username = username,
            password = password,
        )
        // Only this sign-in path saves the session, so a later loadSavedSession returns it.
        sessionStore.saveCurrentSession(session)
        return session
    }

    /**
     * Same server call as authenticate, but the resulting session is never saved, so the stored
     * current session is left as it was.
     */
    override suspend fun authenticateEphemeral(
        serverUrls: List<String>,
        username: String,
        password: String,
    ): EmbySession = apiClient.authenticate(
        rawServerUrls = serverUrls,
        username = username,
        password = password,
    )

    suspend fun fetchEpisodeDetail(
        session: EmbySession,
        episodeId: String,
    ): EpisodeDetailItem {
        // A new provider is made on every call, and it is asked with fresh = false.
        return EmbyEpisodeDetailProvider(
            apiClient = apiClient,
            session = session,
        ).fetchEpisode(
            episodeId = episodeId,
            fresh = false,
        )
    }

    override suspend fun fetchLibraryItems(
        session: EmbySession,
        parentId: String,
        startIndex: Int,
        limit: Int,
        settings: LibraryBrowseSettings,
        includeItemTypes: String?,
    ): ContentItemsPage = apiClient.fetchLibraryItems(
        session = session,
        parentId = parentId,
        startIndex = startIndex,
        limit = limit,
        settings = settings,
        includeItemTypes = includeItemTypes,
    )

    suspend fun fetchSeriesSeasons(
        session: EmbySession,
        seriesId: String,
    ): List<ContentCard> = apiClient.fetchSeriesSeasons(
        session = session,
        seriesId = seriesId,
    )

    suspend fun fetchSeasonEpisodes(
        session: EmbySession,
        seriesId: String,
        seasonId: String,
    ): List<ContentCard> = apiClient.fetchSeasonEpisodes(
        session = session,
        seriesId = seriesId,
        seasonId = seasonId,
    )

    suspend fun fetchNextUp(
        session: EmbySession,
        seriesId: String,
    ): ContentCard? = apiClient.fetchNextUp(
        session = session,
        seriesId = seriesId,
    )

    override suspend fun fetchFavoriteItems(
        session: EmbySession,
        startIndex: Int,
        limit: Int,
        settings: LibraryBrowseSettings,
    ): ContentItemsPage = apiClient.fetchFavoriteItems(
        session = session,
        startIndex = startIndex,
        limit = limit,
        settings = settings,
    )

    override suspend fun fetchPersonItems(
        session: EmbySession,
        personId: String,
        startIndex: Int,
        limit: Int,
        settings: LibraryBrowseSettings,
    ): ContentItemsPage = apiClient.fetchPersonItems(
        session = session,
        personId = personId,
        startIndex = startIndex,
        limit = limit,
        settings = settings,
    )

    override suspend fun searchHints(
        session: EmbySession,
        query: String,
        limit: Int,
    ): List<ContentCard> = apiClient.searchHints(
        session,
        query,
        limit,
    )

    suspend fun searchActorItems(
        session: EmbySession,
        query: String,
        limit: Int,
    ): List<ContentCard> = apiClient.searchActorItems(
        session,
        query,
        limit,
    )

    /**
     * The default sourceRoute labels callers that don't name a route; a null route reaches the
     * resolver as an empty string. The result is the base request plus, for series items, the
     * season's episode chain.
     */
    suspend fun buildPlaybackRequest(
        session: EmbySession,
        itemId: String,
        title: String,
        itemType: String?,
        seriesId: String?,
        resumeTicks: Long,
        sourceRoute: String? = "legacy.repository.buildPlaybackRequest",
        maxStreamingBitrate: Long? = null,
        mediaSourceId: String? = null,
        audioStreamIndex: Int? = null,
        subtitleStreamIndex: Int? = null,
        preferredMediaSourceName: String? = null,
        preferredAudioLanguage: String? = null,
        preferredSubtitleLanguage: String? = null,
        subtitleDeliveryPreference: PlaybackSubtitleDeliveryPreference =
            PlaybackSubtitleDeliveryPreference.Automatic,
        forceTranscoding: Boolean = false,
        forceVideoEncoding: Boolean = false,
        officialRating: String? = null,
    ): PlaybackRequest {
        val baseRequest = buildBasePlaybackRequest(
            session = session,
            itemId = itemId,
            title = title,
            itemType = itemType,
            seriesId = seriesId,
            resumeTicks = resumeTicks,
            sourceRoute = sourceRoute,
            maxStreamingBitrate = maxStreamingBitrate,
            mediaSourceId = mediaSourceId,
            audioStreamIndex = audioStreamIndex,
            subtitleStreamIndex = subtitleStreamIndex,
            preferredMediaSourceName = preferredMediaSourceName,
            preferredAudioLanguage = preferredAudioLanguage,
            preferredSubtitleLanguage = preferredSubtitleLanguage,
            subtitleDeliveryPreference = subtitleDeliveryPreference,
            forceTranscoding = forceTranscoding,
            forceVideoEncoding = forceVideoEncoding,
            officialRating = officialRating,
        )
        return withEpisodeChain(baseRequest, session, itemId, seriesId)
    }

    /**
     * Adds previous and next item ids and the full chain to the launch context. Any failure or
     * missing piece returns the request unchanged, so playback never fails because of the chain.
     */
    private suspend fun withEpisodeChain(
        request: PlaybackRequest,
        session: EmbySession,
        itemId: String,
        seriesId: String?,
    ): PlaybackRequest {
        if (seriesId.isNullOrBlank()) return request
        // Errors from the chain lookup are swallowed and treated as no chain.
        val chain = runCatching { fetchEpisodeChain(session, itemId, seriesId) }.getOrDefault(emptyList())
        if (chain.isEmpty()) return request
        // A request without a launch context has nowhere to hold the links.
        val context = request.launchContext ?: return request
        // Example: chain [A, B, C] with itemId B gives index 1, previous A and next C. For A,
        // getOrNull(-1) gives no previous item.
        val currentIndex = chain.indexOfFirst { it.id == itemId }
        // If the item is missing from the chain, the index is -1 and getOrNull(-2) is null, so no
        // previous link is made.
        val previousId = chain.getOrNull(currentIndex - 1)?.id
        // The index check also stops a missing item (index -1) from making the chain's first entry
        // look like the next episode.
        val nextId = if (currentIndex >= 0) chain.getOrNull(currentIndex + 1)?.id else null
        return request.copy(
            launchContext = context.copy(
                prevItemId = previousId,
                nextItemId = nextId,
                episodeChain = chain,
            ),
        )
    }

    /**
     * Does up to two playback info round trips. When a preference by name or language is given,
     * the matching explicit id or index is left out of the first server query so the server can
     * choose. The resolver still gets the caller's raw values along with the preferences.
     */
    private suspend fun buildBasePlaybackRequest(
        session: EmbySession,
        itemId: String,
        title: String,
        itemType: String?,
        seriesId: String?,
        resumeTicks: Long,
        sourceRoute: String?,
        maxStreamingBitrate: Long?,
        mediaSourceId: String?,
        audioStreamIndex: Int?,
        subtitleStreamIndex: Int?,
        preferredMediaSourceName: String?,
        preferredAudioLanguage: String?,
        preferredSubtitleLanguage: String?,
        subtitleDeliveryPreference: PlaybackSubtitleDeliveryPreference,
        forceTranscoding: Boolean,
        forceVideoEncoding: Boolean,
        officialRating: String?,
    ): PlaybackRequest {
        // A non-blank preferred source name wins over an explicit mediaSourceId for the server
        // query. For example, name "4K" with id "abc" sends no id.
        val effectiveMediaSourceId = if (preferredMediaSourceName.isNullOrBlank()) {
            mediaSourceId
        } else {
            null
        }
        // Without a preferred language, the explicit audio index is passed through
        // PlaybackSelectionPolicy before it is sent; with a preferred language, no index is sent.
        val effectiveAudioStreamIndex = if (preferredAudioLanguage.isNullOrBlank()) {
            PlaybackSelectionPolicy.serverAudioStreamIndex(audioStreamIndex)
        } else {
            null
        }
        // Subtitles follow the same rule as audio: a preferred language means no index is sent to
        // the server.
        val effectiveSubtitleStreamIndex = if (preferredSubtitleLanguage.isNullOrBlank()) {
            PlaybackSelectionPolicy.serverSubtitleStreamIndex(subtitleStreamIndex)
        } else {
            null
        }
        // resumeTicks goes to the server as startTimeTicks, so the server plans the stream from
        // the resume point.
        val playbackInfoResponse = apiClient.fetchPlaybackInfo(
            session = session,
            itemId = itemId,
            maxStreamingBitrate = maxStreamingBitrate,
            mediaSourceId = effectiveMediaSourceId,
            audioStreamIndex = effectiveAudioStreamIndex,
            subtitleStreamIndex = effectiveSubtitleStreamIndex,
            subtitleDeliveryPreference = subtitleDeliveryPreference,
            startTimeTicks = resumeTicks,
            forceTranscoding = forceTranscoding,
            forceVideoEncoding = forceVideoEncoding,
        )
        val resolvedRequest = playbackInfoResolver.resolve(
            session = session,
            itemId = itemId,
            title = title,
            itemType = itemType.orEmpty(),
            seriesId = seriesId,
            resumeTicks = resumeTicks,
            sourceRoute = sourceRoute.orEmpty(),
            info = playbackInfoResponse,
            mediaSourceId = mediaSourceId,
            audioStreamIndex = audioStreamIndex,
            subtitleStreamIndex = subtitleStreamIndex,
            preferredMediaSourceName = preferredMediaSourceName,
            preferredAudioLanguage = preferredAudioLanguage,
            preferredSubtitleLanguage = preferredSubtitleLanguage,
            subtitleDeliveryPreference = subtitleDeliveryPreference,
            forceTranscoding = forceTranscoding,
            forceVideoEncoding = forceVideoEncoding,
            officialRating = officialRating,
        )
        // Without a launch context there is no selection to compare, so the first resolution is
        // final.
        val launchContext = resolvedRequest.launchContext ?: return resolvedRequest
        // Gathers what the resolver actually chose, so it can be checked against what the first
        // query asked for.
        val selectedSelection = PlaybackSelectionPolicy.ResolvedSelection(
            mediaSourceId = launchContext.mediaSourceId,
            audioStreamIndex = launchContext.audioStreamIndex,
            subtitleStreamIndex = launchContext.subtitleStreamIndex,
            subtitleDeliveryPreference = launchContext.subtitleDeliveryPreference,
        )
        // True when the resolver settled on server burn-in but the caller asked for something
        // else. The first query was then not made for burn-in, so the server must be asked again.
        val subtitleEncodingRequested =
            selectedSelection.subtitleDeliveryPreference == PlaybackSubtitleDeliveryPreference.ServerBurnIn &&
                subtitleDeliveryPreference != PlaybackSubtitleDeliveryPreference.ServerBurnIn
        // Ask the server again when the resolved selection needs burn-in or differs from what was requested.
        if (
            !subtitleEncodingRequested &&
            !PlaybackSelectionPolicy.requiresServerSelectionRefetch(
                decision = resolvedRequest.decision,
                requestedMediaSourceId = effectiveMediaSourceId,
                preferredMediaSourceName = preferredMediaSourceName,
                requestedAudioStreamIndex = effectiveAudioStreamIndex,
                preferredAudioLanguage = preferredAudioLanguage,
                requestedSubtitleStreamIndex = effectiveSubtitleStreamIndex,
                preferredSubtitleLanguage = preferredSubtitleLanguage,
                resolved = selectedSelection,
            )
        ) {
            return resolvedRequest
        }
        // The second query asks for exactly the resolved source, tracks and subtitle delivery,
        // passing the track indexes through the same server mapping as the first query.
        val refetchResponse = apiClient.fetchPlaybackInfo(
            session = session,
            itemId = itemId,
            maxStreamingBitrate = maxStreamingBitrate,
            mediaSourceId = selectedSelection.mediaSourceId,
            audioStreamIndex = PlaybackSelectionPolicy.serverAudioStreamIndex(
                selectedSelection.audioStreamIndex,
            ),
            subtitleStreamIndex = PlaybackSelectionPolicy.serverSubtitleStreamIndex(
                selectedSelection.subtitleStreamIndex,
            ),
            subtitleDeliveryPreference = selectedSelection.subtitleDeliveryPreference,
            startTimeTicks = resumeTicks,
            forceTranscoding = forceTranscoding,
            forceVideoEncoding = forceVideoEncoding,
        )
        // This time the resolved selection goes to the resolver as explicit values. The caller's
        // name and language preferences are still passed.
        val refetchedRequest = playbackInfoResolver.resolve(
            session = session,
            itemId = itemId,
            title = title,
            itemType = itemType.orEmpty(),
            seriesId = seriesId,
            resumeTicks = resumeTicks,
            sourceRoute = sourceRoute.orEmpty(),
            info = refetchResponse,
            mediaSourceId = selectedSelection.mediaSourceId,
            audioStreamIndex = selectedSelection.audioStreamIndex,
            subtitleStreamIndex = selectedSelection.subtitleStreamIndex,
            preferredMediaSourceName = preferredMediaSourceName,
            preferredAudioLanguage = preferredAudioLanguage,
            preferredSubtitleLanguage = preferredSubtitleLanguage,
            subtitleDeliveryPreference = selectedSelection.subtitleDeliveryPreference,
            forceTranscoding = forceTranscoding,
            forceVideoEncoding = forceVideoEncoding,
            officialRating = officialRating,
        )
        // The refetch answer may list only the chosen source, so the first answer's source list is
        // kept, with the refetched entry for the selected source merged in.
        return refetchedRequest.copy(
            availableMediaSources = mergePlaybackMediaSources(
                discoveredSources = resolvedRequest.availableMediaSources,
                selectedSources = refetchedRequest.availableMediaSources,
                selectedMediaSourceId = refetchedRequest.mediaSourceId,
            ),
        )
    }

    /**
     * Unpacks the descriptor's item fields into the main builder. officialRating is not passed, so
     * it stays null. The built request is then handed, with the descriptor, to
     * PlaybackLaunchContract.requireResolved, and its result is returned.
     */
    suspend fun buildPlaybackRequest(
        session: EmbySession,
        descriptor: PlaybackLaunchDescriptor,
        maxStreamingBitrate: Long? = null,
        mediaSourceId: String? = null,
        audioStreamIndex: Int? = null,
        subtitleStreamIndex: Int? = null,
        preferredMediaSourceName: String? = null,
        preferredAudioLanguage: String? = null,
        preferredSubtitleLanguage: String? = null,
        subtitleDeliveryPreference: PlaybackSubtitleDeliveryPreference =
            PlaybackSubtitleDeliveryPreference.Automatic,
        forceTranscoding: Boolean = false,
        forceVideoEncoding: Boolean = false,
    ): PlaybackRequest {
        val request = buildPlaybackRequest(
            session = session,
            itemId = descriptor.itemId,
            title = descriptor.title,
            itemType = descriptor.itemType,
            seriesId = descriptor.seriesId,
            resumeTicks = descriptor.resumeTicks,
            sourceRoute = descriptor.sourceRoute,
            maxStreamingBitrate = maxStreamingBitrate,
            mediaSourceId = mediaSourceId,
            audioStreamIndex = audioStreamIndex,
            subtitleStreamIndex = subtitleStreamIndex,
            preferredMediaSourceName = preferredMediaSourceName,
            preferredAudioLanguage = preferredAudioLanguage,
            preferredSubtitleLanguage = preferredSubtitleLanguage,
            subtitleDeliveryPreference = subtitleDeliveryPreference,
            forceTranscoding = forceTranscoding,
            forceVideoEncoding = forceVideoEncoding,
        )
        return PlaybackLaunchContract.requireResolved(descriptor, request)
    }

    /**
     * Keeps the order of the discovered list and swaps in the refetched version of the selected
     * source. Example: discovered [s1, s2, s3] and selected [s2'] with id s2 give [s1, s2', s3];
     * if the id is s4, which is not discovered, the result is [s1, s2, s3, s4'].
     */
    private fun mergePlaybackMediaSources(
        discoveredSources: List<PlaybackMediaSourceOption>,
        selectedSources: List<PlaybackMediaSourceOption>,
        selectedMediaSourceId: String?,
    ): List<PlaybackMediaSourceOption> {
        // With nothing discovered, the refetched list is used as it is.
        if (discoveredSources.isEmpty()) return selectedSources
        // A blank or null selected id leaves nothing to merge, so the discovered list is kept.
        val selectedSourceId = selectedMediaSourceId?.takeIf { it.isNotBlank() } ?: return discoveredSources
        // If the refetched list lacks the selected source, the discovered list is kept as it is.
        val selectedSource = selectedSources.firstOrNull { it.id == selectedSourceId } ?: return discoveredSources
        val selectedIndex = discoveredSources.indexOfFirst { it.id == selectedSourceId }
        if (selectedIndex < 0) return discoveredSources + selectedSource
        return discoveredSources.mapIndexed { index, source ->
            if (index == selectedIndex) selectedSource else source
        }
    }

    /**
     * Uses the current item's parentId as the season id and lists that season's episodes in the
     * order the server returns them. A failed detail lookup, a missing parentId or a failed or
     * empty episode fetch each give an empty chain.
     */
    private suspend fun fetchEpisodeChain(
        session: EmbySession,
        itemId: String,
        seriesId: String,
    ): List<PlaybackEpisodeChainEntry> {
        val current = runCatching {
            apiClient.getLibraryItemDetail(session, itemId)
        }.getOrNull() ?: return emptyList()
        // A blank parentId counts as missing, so no season lookup is made.
        val seasonId = current.parentId?.takeIf { it.isNotBlank() } ?: return emptyList()
        val episodes = runCatching {
            apiClient.fetchSeasonEpisodes(session, seriesId, seasonId)
        }.getOrDefault(emptyList())
        if (episodes.isEmpty()) return emptyList()
        // Episodes with a blank id are dropped, so every chain entry has an id that can be matched
        // against itemId.
        return episodes.mapNotNull { episode ->
            val id = episode.id.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            PlaybackEpisodeChainEntry(
                id = id,
                episodeNumber = episode.indexNumber,
                title = episode.itemName,
            )
        }
    }

    /**
     * Makes two calls in turn, playback enhancements and then media segments, and attaches the
     * segments to the enhancements. Neither call is wrapped, so a failure in either reaches the
     * caller.
     */
    suspend fun fetchPlaybackEnhancements(
        session: EmbySession,
        itemId: String,
    ): PlaybackEnhancements {
        val playbackInfo = apiClient.fetchPlaybackEnhancements(
            session = session,
            itemId = itemId,
        )
        val segments = mediaSegmentsProvider.fetch(session, itemId)
        return playbackInfo.withMediaSegments(segments)
    }

    /**
     * Sends the payload unchanged, using the given session rather than the stored one.
     */
    suspend fun reportPlayback(
        session: EmbySession,
        payload: PlaybackReportPayload,
    ) = apiClient.reportPlayback(
        session = session,
        payload = payload,
    )

    override suspend fun setFavorite(
        session: EmbySession,
        itemId: String,
        isFavorite: Boolean,
    ) = apiClient.setFavorite(
        session = session,
        itemId = itemId,
        isFavorite = isFavorite,
    )

    /**
     * Reads the store directly without checking the session against the server;
     * validateSavedSession does that check.
     */
    override fun loadSavedSession(): EmbySession? = sessionStore.loadCurrentSession()

    /**
     * Any value returned by validateSession is discarded. The call is used only for its effect and
     * for whatever it throws.
     */
    suspend fun validateSavedSession(session: EmbySession) {
        apiClient.validateSession(session)
    }

    /**
     * Clears only the stored session; sessions the caller still holds, such as ones from
     * authenticateEphemeral, are untouched.
     */
    override fun clearSession() = sessionStore.clearCurrentSession()
}
