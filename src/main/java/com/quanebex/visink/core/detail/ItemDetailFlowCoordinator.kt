/*
 * Drives a movie or series detail screen: it loads the item, seasons, episodes, resume episode and
 * similar items through the injected providers and publishes everything as one StateFlow of
 * ItemDetailUiState. User actions such as season switches, episode focus, track-sheet choices and
 * favorite or watched toggles change that state in place. Navigation is signalled by setting
 * routeRequest, which the UI clears with consumeRoute. Source, audio and subtitle choices are
 * saved through the selection memory gateway and applied again after each load; for series, the
 * preferred source name and languages carry over from one episode to the next. Generation counters
 * drop the results of superseded loads and season fetches, and two mutexes drop overlapping
 * favorite and watched writes.
 */
package com.quanebex.visink.core.detail

import com.quanebex.visink.core.player.NoOpPlaybackSelectionMemoryGateway
import com.quanebex.visink.core.player.PlaybackSelectionMemory
import com.quanebex.visink.core.player.PlaybackSelectionMemoryGateway
import com.quanebex.visink.core.player.PlaybackSelectionPolicy
import com.quanebex.visink.core.player.PlaybackSubtitleDeliveryPreference
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * The injected scope is used only to launch the delayed episode-focus commit; all other work runs
 * in the caller's coroutine. focusCommitDelayMs sets how long focus must stay on an episode before
 * it becomes the selected episode.
 */
class ItemDetailFlowCoordinator(
    private val kind: ItemDetailKind,
    internal val itemId: String,
    internal val itemProvider: ItemDetailProvider,
    private val episodesProvider: ItemDetailEpisodesProvider? = null,
    private val favoriteWriter: ItemDetailFavoriteWriter? = null,
    private val playedWriter: ItemDetailPlayedWriter? = null,
    private val selectionMemoryStore: PlaybackSelectionMemoryGateway = NoOpPlaybackSelectionMemoryGateway,
    private val scope: CoroutineScope,
    private val focusCommitDelayMs: Long = 600,
) {
    init {
        // Series detail cannot work without episodes, so building a Series coordinator with a null
        // episodesProvider throws IllegalArgumentException here; a Movie may omit it.
        require(kind == ItemDetailKind.Movie || episodesProvider != null) {
            "Series detail requires an episodes provider"
        }
    }

    /**
     * Starts with only kind and itemId, so the UI can render before loadInitial has run.
     */
    private val _state = MutableStateFlow(ItemDetailUiState(kind = kind, itemId = itemId))
    val state: StateFlow<ItemDetailUiState> = _state.asStateFlow()
    val defaultFocusTarget: ItemDetailFocusTarget = ItemDetailFocusTarget.Primary

    // Bumped on every load so results of superseded loads are dropped.
    private var loadGeneration = 0
    /**
     * Incremented by each selectSeason call and checked independently of loadGeneration, so a
     * newer season request makes an older season fetch result stale.
     */
    private var seasonGeneration = 0
    /**
     * Holds the single pending delayed focus commit; each new focus cancels it before launching a
     * replacement.
     */
    private var focusCommitJob: Job? = null
    /**
     * Holds the episode that last received focus. The delayed job compares against it, and
     * selectSeason clears it so a commit still pending from the old season is skipped.
     */
    private var focusedEpisodeId: String? = null
    /**
     * The preferred source name and languages are written by the select methods only for series,
     * but applySelectionMemory overwrites them for both kinds; resolveTrackSelectionsForSource
     * reads them to pick tracks whenever the source or episode changes.
     */
    private var preferredMediaSourceName: String? = null
    private var preferredAudioLanguage: String? = null
    private var preferredSubtitleLanguage: String? = null
    /**
     * Once true, every track resolution forces subtitle index -1 (off) until a subtitle stream is
     * explicitly chosen again.
     */
    private var prefersSubtitleOff = false
    /**
     * Used only with tryLock, so a second toggle while a write is still running is dropped rather
     * than queued.
     */
    private val favoriteMutex = Mutex()
    private val playedMutex = Mutex()

    /**
     * Each call takes a new generation, so a load that is still running keeps going but cannot
     * publish its results. The first load shows ColdLoading; once an item exists, a reload shows
     * RefreshLoading and keeps the old content visible.
     */
    suspend fun loadInitial(fresh: Boolean = false) {
        val generation = ++loadGeneration
        _state.update {
            it.copy(
                visualState = if (it.item == null) {
                    ItemDetailVisualState.ColdLoading
                } else {
                    ItemDetailVisualState.RefreshLoading
                },
                errorMessage = null,
                fieldError = null,
            )
        }
        // Any failure from the load, including item, seasons or episodes errors, ends here; resume
        // and similar failures were already absorbed by their helpers.
        runCatching {
            when (kind) {
                ItemDetailKind.Series -> loadSeries(generation, fresh)
                ItemDetailKind.Movie -> loadMovie(generation, fresh)
            }
        }.onFailure { throwable ->
            if (throwable is CancellationException) throw throwable
            // A failure from a superseded load must not overwrite the state of a newer load with
            // an error.
            if (generation != loadGeneration) return
            applyLoadFailure(throwable)
        }
    }

    suspend fun retry() {
        // Retry always bypasses caches by passing fresh = true.
        loadInitial(fresh = true)
    }

    fun applyPresentationOverrideForTesting(visualState: ItemDetailVisualState) {
        // Does nothing before an item has loaded, because the overridden states expect content to
        // exist.
        if (_state.value.item == null) return
        // Resets to Loaded and then opens a real Version sheet built from the current sources; if
        // there is no selected source or no options, the state stays Loaded instead of
        // TrackSheetOpen.
        if (visualState == ItemDetailVisualState.TrackSheetOpen) {
            _state.update {
                it.copy(
                    visualState = ItemDetailVisualState.Loaded,
                    trackSheet = null,
                )
            }
            openTrackSheet(ItemDetailTrackKind.Version)
            return
        }
        // Error states get fixed messages so the error screens have text to show; every other
        // state clears the message.
        _state.update {
            it.copy(
                visualState = visualState,
                trackSheet = null,
                errorMessage = when (visualState) {
                    ItemDetailVisualState.ErrorAuth -> "auth required"
                    ItemDetailVisualState.ErrorNotFound -> "item not found"
                    ItemDetailVisualState.ErrorNetwork -> "network"
                    else -> null
                },
            )
        }
    }

    /**
     * Item, seasons, resume episode and similar items are requested in parallel inside
     * coroutineScope, so an item or seasons failure cancels the siblings and propagates to
     * loadInitial. The item is awaited first and published with RefreshLoading so the header can
     * appear before the episodes arrive. Episodes depend on the season chosen from the resume
     * episode, so they are fetched only after seasons and resume have arrived.
     */
    private suspend fun loadSeries(generation: Int, fresh: Boolean) {
        coroutineScope {
            val provider = requireNotNull(episodesProvider)
            val itemDeferred = async { itemProvider.fetchItem(itemId, fresh) }
            val seasonsDeferred = async { provider.fetchSeasons(itemId, fresh) }
            val resumeDeferred = async { fetchResumeOrNull(provider, fresh) }
            val similarDeferred = async { fetchSimilarOrEmpty() }

            val item = itemDeferred.await()
            // After every suspension point the generation is checked again, because loadInitial
            // may have started a newer load in the meantime.
            if (generation != loadGeneration) return@coroutineScope
            _state.update {
                it.copy(
                    visualState = ItemDetailVisualState.RefreshLoading,
                    item = item,
                )
            }

            val seasons = seasonsDeferred.await()
            val resumeEpisode = resumeDeferred.await()
            if (generation != loadGeneration) return@coroutineScope

            // ItemDetailResumePlacement derives the season index from the resume episode and the
            // season list.
            val selectedSeasonIndex = ItemDetailResumePlacement.selectedSeasonIndex(
                resumeEpisode = resumeEpisode,
                seasons = seasons,
            )
            // When no season has that index, seasonId is null and the provider receives only the
            // index.
            val selectedSeason = seasons.firstOrNull { it.index == selectedSeasonIndex }
            val episodes = provider.fetchEpisodes(
                seriesId = itemId,
                seasonId = selectedSeason?.id,
                seasonIndex = selectedSeasonIndex,
                fresh = fresh,
            )
            if (generation != loadGeneration) return@coroutineScope

            val similar = similarDeferred.await()
            if (generation != loadGeneration) return@coroutineScope

            val selectedEpisodeId = ItemDetailResumePlacement.selectedEpisodeId(
                resumeEpisode = resumeEpisode,
                selectedSeasonIndex = selectedSeasonIndex,
                episodes = episodes,
            )
            // Replaces the whole state rather than copying it, so earlier selections, errors, any
            // open track sheet and any unconsumed routeRequest are reset. applySelectionMemory
            // then fills in the source and track selections.
            _state.value = ItemDetailUiState(
                kind = kind,
                itemId = itemId,
                visualState = ItemDetailVisualState.Loaded,
                item = item,
                seasons = seasons,
                selectedSeasonIndex = selectedSeasonIndex,
                episodes = episodes,
                resumeEpisode = resumeEpisode,
                selectedEpisodeId = selectedEpisodeId,
                similarItems = similar,
            )
            applySelectionMemory()
        }
    }

    /**
     * Similar items load in parallel while the item is fetched directly. The movie is published as
     * Loaded before the similar items arrive, so that list fills in later. A failure fetching the
     * item cancels the similar request through coroutineScope.
     */
    private suspend fun loadMovie(generation: Int, fresh: Boolean) {
        coroutineScope {
            val similarDeferred = async { fetchSimilarOrEmpty() }
            val item = itemProvider.fetchItem(itemId, fresh)
            if (generation != loadGeneration) return@coroutineScope
            // The first media source is preselected; applySelectionMemory may then replace it with
            // a remembered one.
            _state.value = ItemDetailUiState(
                kind = kind,
                itemId = itemId,
                visualState = ItemDetailVisualState.Loaded,
                item = item,
                selectedMediaSourceId = item.mediaSources.firstOrNull()?.id,
            )
            applySelectionMemory()

            val similar = similarDeferred.await()
            // The similar list is dropped if a newer load started while it was in flight.
            if (generation != loadGeneration) return@coroutineScope
            _state.update { it.copy(similarItems = similar) }
        }
    }

    private suspend fun loadSimilar(generation: Int) {
        val similar = fetchSimilarOrEmpty()
        if (generation != loadGeneration) return
        _state.update { it.copy(similarItems = similar) }
    }

    /**
     * Any failure other than cancellation becomes an empty list, so similar items can never fail
     * or block a load.
     */
    internal suspend fun fetchSimilarOrEmpty(): List<ItemDetailSummary> =
        runCatching { itemProvider.fetchSimilar(itemId, 6) }
            .getOrElse { throwable ->
                if (throwable is CancellationException) throw throwable
                emptyList()
            }

    /**
     * A failing resume lookup yields null, and the series then loads as if nothing were in
     * progress.
     */
    internal suspend fun fetchResumeOrNull(
        provider: ItemDetailEpisodesProvider,
        fresh: Boolean,
    ): ItemDetailEpisode? = runCatching {
        provider.fetchResumeEpisode(itemId, fresh)
    }.getOrElse { throwable ->
        if (throwable is CancellationException) throw throwable
        null
    }

    /**
     * Auth and not-found exceptions get their own screens; everything else shows as a network
     * error. Because this uses update, an item from an earlier successful load stays in state
     * beneath the error.
     */
    private fun applyLoadFailure(throwable: Throwable) {
        val visualState = when (throwable) {
            is ItemDetailException.AuthRequired -> ItemDetailVisualState.ErrorAuth
            is ItemDetailException.NotFound -> ItemDetailVisualState.ErrorNotFound
            else -> ItemDetailVisualState.ErrorNetwork
        }
        // Falls back to the exception class name when there is no message; this is null for
        // anonymous classes.
        val message = throwable.message ?: throwable::class.simpleName
        _state.update {
            it.copy(
                visualState = visualState,
                trackSheet = null,
                errorMessage = message,
            )
        }
    }

    /**
     * Ignored for movies and for the season that is already selected. The new index is shown at
     * once with SeasonSwitching, and the episodes are fetched fresh. For example, switching from
     * season 1 to 2 and then to 3 quickly gives generations 1 and 2; when the season-2 result
     * arrives with generation 1, it is dropped.
     */
    suspend fun selectSeason(seasonIndex: Int) {
        if (kind != ItemDetailKind.Series) return
        val provider = requireNotNull(episodesProvider)
        val current = _state.value
        // The current state is captured before the update so a failure can restore the previous
        // season index.
        if (seasonIndex == current.selectedSeasonIndex) return

        val generation = ++seasonGeneration
        _state.update {
            it.copy(
                visualState = ItemDetailVisualState.SeasonSwitching,
                selectedSeasonIndex = seasonIndex,
                fieldError = null,
            )
        }
        runCatching {
            // Seasons are read from the current state, so this relies on a series load having
            // already filled them in.
            val selectedSeason = _state.value.seasons.firstOrNull { it.index == seasonIndex }
            provider.fetchEpisodes(
                seriesId = itemId,
                seasonId = selectedSeason?.id,
                seasonIndex = seasonIndex,
                fresh = true,
            )
        }.onSuccess { episodes ->
            if (generation != seasonGeneration || _state.value.selectedSeasonIndex != seasonIndex) return
            // The resume episode is placed again for the new season; ItemDetailResumePlacement
            // decides which episode ends up selected.
            val resolvedEpisodeId = ItemDetailResumePlacement.selectedEpisodeId(
                resumeEpisode = _state.value.resumeEpisode,
                selectedSeasonIndex = seasonIndex,
                episodes = episodes,
            )
            _state.update {
                it.copy(
                    visualState = ItemDetailVisualState.Loaded,
                    episodes = episodes,
                    selectedEpisodeId = resolvedEpisodeId,
                )
            }
            // Cancels the effect of any pending delayed focus from the old season, then resolves
            // the source and tracks again for the new selected episode.
            focusedEpisodeId = null
            resolveSelectionsForCurrentEpisode()
        }.onFailure { throwable ->
            if (throwable is CancellationException) throw throwable
            // A stale failure is ignored; a current one rolls back to the previous season and
            // shows a field error instead of replacing the whole screen.
            if (generation != seasonGeneration || _state.value.selectedSeasonIndex != seasonIndex) return
            _state.update {
                it.copy(
                    visualState = ItemDetailVisualState.Loaded,
                    selectedSeasonIndex = current.selectedSeasonIndex,
                    fieldError = throwable.message ?: "episodes load failed",
                )
            }
        }
    }

    /**
     * Debounces focus changes. For example, with the default 600 ms, focus on A at 0 ms and then
     * on B at 300 ms cancels A's job, and B is committed at 900 ms. Calls for movies, or with ids
     * not in the current episode list, are ignored.
     */
    fun rememberEpisodeFocus(episodeId: String) {
        if (kind != ItemDetailKind.Series) return
        val episodes = _state.value.episodes
        if (episodes.none { it.id == episodeId }) return
        focusedEpisodeId = episodeId
        focusCommitJob?.cancel()
        // Commit only if focus is still on this episode after the delay.
        focusCommitJob = scope.launch {
            delay(focusCommitDelayMs)
            if (focusedEpisodeId == episodeId) {
                commitEpisodeFocus(episodeId)
            }
        }
    }

    /**
     * Skips the debounce, for example when an episode is clicked; a pending delayed commit is
     * cancelled first so it cannot fire later.
     */
    fun commitEpisodeFocusNow(episodeId: String) {
        focusCommitJob?.cancel()
        focusedEpisodeId = episodeId
        commitEpisodeFocus(episodeId)
    }

    /**
     * Checks the id against the current episode list, because the list may have changed since the
     * focus was recorded.
     */
    private fun commitEpisodeFocus(episodeId: String) {
        val episodes = _state.value.episodes
        if (episodes.none { it.id == episodeId }) return
        val current = _state.value
        // Re-selecting the same episode returns early so track resolution does not run again and
        // reset explicit track choices to the language preferences.
        if (current.selectedEpisodeId == episodeId) return
        _state.update { it.copy(selectedEpisodeId = episodeId) }
        resolveSelectionsForCurrentEpisode()
    }

    /**
     * Requires a selected media source. Version options list every active source, while audio and
     * subtitle options list the streams of the selected source, with stream indices turned into
     * string ids that selectTrackOption parses back.
     */
    fun openTrackSheet(trackKind: ItemDetailTrackKind) {
        val current = _state.value
        val source = current.selectedMediaSource ?: return
        val options = when (trackKind) {
            ItemDetailTrackKind.Version -> current.activeMediaSources.map {
                ItemDetailTrackOption(
                    id = it.id,
                    title = versionOptionTitle(it),
                    subtitle = versionOptionSubtitle(it),
                    selected = it.id == current.selectedMediaSource?.id,
                )
            }
            ItemDetailTrackKind.Audio -> source.audioStreams.map {
                ItemDetailTrackOption(
                    id = it.index.toString(),
                    title = it.title,
                    subtitle = it.subtitle,
                    selected = it.index == current.currentAudioStream?.index,
                )
            }
            ItemDetailTrackKind.Subtitle -> source.subtitleStreams.map {
                ItemDetailTrackOption(
                    id = it.index.toString(),
                    title = it.title,
                    subtitle = it.subtitle,
                    selected = it.index == current.currentSubtitleStream?.index,
                )
            }
        }
        // With no options the sheet is not opened and the state stays unchanged.
        if (options.isEmpty()) return
        // The returnFocus stored in the sheet lets closeTrackSheet send focus back to the button
        // that opened it.
        val focusTarget = when (trackKind) {
            ItemDetailTrackKind.Version -> ItemDetailFocusTarget.Version
            ItemDetailTrackKind.Audio -> ItemDetailFocusTarget.Audio
            ItemDetailTrackKind.Subtitle -> ItemDetailFocusTarget.Subtitle
        }
        _state.update {
            it.copy(
                visualState = ItemDetailVisualState.TrackSheetOpen,
                trackSheet = ItemDetailTrackSheet(
                    kind = trackKind,
                    options = options,
                    returnFocus = focusTarget,
                ),
            )
        }
    }

    /**
     * Uses the open sheet's kind to interpret the id. A non-numeric audio or subtitle id returns
     * early and leaves the sheet open; every handled choice closes it.
     */
    fun selectTrackOption(optionId: String) {
        val kind = _state.value.trackSheet?.kind ?: return
        when (kind) {
            ItemDetailTrackKind.Version -> selectMediaSource(optionId)
            ItemDetailTrackKind.Audio -> selectAudio(optionId.toIntOrNull() ?: return)
            ItemDetailTrackKind.Subtitle -> selectSubtitle(optionId.toIntOrNull() ?: return)
        }
        closeTrackSheet()
    }

    /**
     * The source is selected first because selectAudio and selectSubtitle look up streams only in
     * the selected source. If the source id is unknown, selectMediaSource does nothing and the
     * stream is looked up in the source that was already selected.
     */
    fun selectMediaInfo(selection: ItemDetailMediaInfoSelection) {
        when (selection) {
            is ItemDetailMediaInfoSelection.Version -> selectMediaSource(selection.sourceId)
            is ItemDetailMediaInfoSelection.Audio -> {
                selectMediaSource(selection.sourceId)
                selectAudio(selection.streamIndex)
            }
            is ItemDetailMediaInfoSelection.Subtitle -> {
                selectMediaSource(selection.sourceId)
                selectSubtitle(selection.streamIndex)
            }
        }
    }

    /**
     * Null means no explicit audio track. Both the live state and the stored memory are cleared,
     * so the choice does not come back on the next load.
     */
    fun clearAudioSelection() {
        preferredAudioLanguage = null
        _state.update { it.copy(selectedAudioStreamIndex = null) }
        updateMemory {
            it.copy(
                audioStreamIndex = null,
                audioLanguage = null,
            )
        }
        closeTrackSheet()
    }

    /**
     * Index -1 means subtitles off. prefersSubtitleOff keeps it off across source and episode
     * changes, and the stored -1 makes applySelectionMemory restore the off state after the next
     * load.
     */
    fun clearSubtitleSelection() {
        preferredSubtitleLanguage = null
        prefersSubtitleOff = true
        _state.update { it.copy(selectedSubtitleStreamIndex = -1) }
        updateMemory {
            it.copy(
                subtitleStreamIndex = -1,
                subtitleLanguage = null,
                subtitleDeliveryPreference = PlaybackSubtitleDeliveryPreference.Automatic,
            )
        }
        closeTrackSheet()
    }

    /**
     * Returns the focus target of the open sheet, or null when none was open. The visual state
     * goes back to Idle when no item has loaded, otherwise to Loaded.
     */
    fun closeTrackSheet(): ItemDetailFocusTarget? {
        val returnFocus = _state.value.trackSheet?.returnFocus
        _state.update {
            it.copy(
                visualState = if (it.item == null) {
                    ItemDetailVisualState.Idle
                } else {
                    ItemDetailVisualState.Loaded
                },
                trackSheet = null,
            )
        }
        return returnFocus
    }

    private fun selectMediaSource(id: String) {
        // Ids that match no active source are ignored.
        val source = _state.value.activeMediaSources.firstOrNull { it.id == id } ?: return
        if (kind == ItemDetailKind.Series) {
            // For series the source name (blank becomes null) is remembered so that later episodes
            // pick the version with the same name.
            preferredMediaSourceName = source.name?.takeIf(String::isNotBlank)
        }
        _state.update { it.copy(selectedMediaSourceId = source.id) }
        // Tracks are resolved again for the new source from the language preferences, which can
        // clear explicit index selections when no preferred language matches.
        resolveTrackSelectionsForSource()
        updateMemory {
            it.copy(
                mediaSourceId = source.id,
                mediaSourceName = source.name,
            )
        }
    }

    /**
     * Builds a label from the first video stream, the audio streams and the source name. For
     * example, 3840x2160 gives 4K, 1920x800 gives 1080P by width, 1280x720 gives 720P, and a
     * source with no video stream (width and height 0) falls back to its title. A result could be
     * "4K · HDR · Dolby · TITLE · 12 GB".
     */
    private fun versionOptionTitle(source: ItemDetailMediaSource): String {
        val video = source.videoStreams.firstOrNull()
        val width = video?.width ?: 0
        val height = video?.height ?: 0
        val resolution = when {
            width >= 3800 || height >= 2100 -> "4K"
            width >= 1900 || height >= 1080 -> "1080P"
            height >= 720 -> "720P"
            else -> source.title
        }
        // Anything whose videoRange does not mention HDR, including a missing range, is labelled
        // SDR.
        val hdr = if ((video?.videoRange ?: "").contains("HDR", ignoreCase = true)) "HDR" else "SDR"
        val dolby = source.audioStreams.any { stream ->
            val codec = (stream.codec ?: "").lowercase()
            codec in setOf("ac3", "eac3", "truehd", "mlp") ||
                stream.title.contains("Dolby", ignoreCase = true) ||
                stream.title.contains("Atmos", ignoreCase = true)
        }
        val title = source.title.uppercase()
        // The size is taken from the last " · " segment of the source name, and only when that
        // segment mentions GB.
        val size = source.name?.split(" · ")?.lastOrNull()?.takeIf { it.contains("GB", ignoreCase = true) }
        return listOfNotNull(
            resolution,
            hdr,
            "Dolby".takeIf { dolby },
            title,
            size,
        ).joinToString(" · ")
    }

    /**
     * Formats with Locale.US so the decimal separator is always a dot. For example, 2_147_483_648
     * bytes gives "2.0 GB" and a bitrate of 8_500_000 gives "8.5 Mbps". Missing or non-positive
     * values are left out, and when all parts are missing the joined string is blank, so the
     * source's own subtitle is used instead.
     */
    private fun versionOptionSubtitle(source: ItemDetailMediaSource): String {
        val size = source.sizeBytes?.takeIf { it > 0 }
            ?.let { String.format(Locale.US, "%.1f GB", it / GIB) }
        val bitrate = source.bitrate?.takeIf { it > 0 }
            ?.let { String.format(Locale.US, "%.1f Mbps", it / 1_000_000.0) }
        return listOfNotNull(source.container?.uppercase(), size, bitrate).joinToString(" · ")
            .ifBlank { source.subtitle }
    }

    private fun selectAudio(index: Int) {
        // Indices that are not present in the selected source are ignored, so nothing in state or
        // memory changes.
        val source = _state.value.selectedMediaSource ?: return
        val stream = source.audioStreams.firstOrNull { it.index == index } ?: return
        if (kind == ItemDetailKind.Series) {
            // Only series keep the language as a preference for later episodes; a blank language
            // becomes null.
            preferredAudioLanguage = stream.language?.takeIf(String::isNotBlank)
        }
        _state.update { it.copy(selectedAudioStreamIndex = index) }
        updateMemory {
            it.copy(
                audioStreamIndex = index,
                audioLanguage = stream.language,
            )
        }
    }

    private fun selectSubtitle(index: Int) {
        val source = _state.value.selectedMediaSource ?: return
        val stream = source.subtitleStreams.firstOrNull { it.index == index } ?: return
        // Choosing a real subtitle turns off the sticky subtitles-off preference.
        prefersSubtitleOff = false
        if (kind == ItemDetailKind.Series) {
            preferredSubtitleLanguage = stream.language?.takeIf(String::isNotBlank)
        }
        _state.update { it.copy(selectedSubtitleStreamIndex = index) }
        updateMemory {
            it.copy(
                subtitleStreamIndex = index,
                subtitleLanguage = stream.language,
                subtitleDeliveryPreference = PlaybackSelectionPolicy.subtitleDeliveryPreference(stream.codec),
            )
        }
    }

    /**
     * Picks the active source whose name equals the preferred name, otherwise the first one, and
     * null when there are no candidates; the tracks are then resolved again for that source.
     */
    private fun resolveSelectionsForCurrentEpisode() {
        val candidates = _state.value.activeMediaSources
        val selectedSource = preferredMediaSourceName
            ?.let { name -> candidates.firstOrNull { it.name == name } ?: candidates.firstOrNull() }
            ?: candidates.firstOrNull()
        _state.update { it.copy(selectedMediaSourceId = selectedSource?.id) }
        resolveTrackSelectionsForSource()
    }

    /**
     * Audio and subtitles are chosen only by preferred language. Without a preference, or when no
     * stream matches, the selection becomes null, so explicit index choices made earlier do not
     * survive a source or episode change unless their language was remembered.
     */
    private fun resolveTrackSelectionsForSource() {
        val source = _state.value.selectedMediaSource
        val audio = preferredAudioLanguage?.let { language ->
            source?.audioStreams?.firstOrNull { it.language == language }
        }
        val subtitle = preferredSubtitleLanguage?.let { language ->
            source?.subtitleStreams?.firstOrNull { it.language == language }
        }
        _state.update {
            it.copy(
                selectedAudioStreamIndex = audio?.index,
                selectedSubtitleStreamIndex = when {
                    prefersSubtitleOff -> -1
                    else -> subtitle?.index
                },
            )
        }
    }

    /**
     * Without stored memory it falls back to the in-memory preferences. Otherwise the source is
     * matched by remembered id, then by name, then the first candidate is used, and the
     * preferences are overwritten from memory for both kinds.
     */
    private fun applySelectionMemory() {
        val memory = selectionMemoryStore.load(memoryKey())
            ?: run {
                resolveSelectionsForCurrentEpisode()
                return
            }
        val candidates = _state.value.activeMediaSources
        val selectedSource = candidates.firstOrNull { it.id == memory.mediaSourceId }
            ?: memory.mediaSourceName?.let { name -> candidates.firstOrNull { it.name == name } }
            ?: candidates.firstOrNull()
        preferredMediaSourceName = memory.mediaSourceName
        preferredAudioLanguage = memory.audioLanguage
        preferredSubtitleLanguage = memory.subtitleLanguage
        // A stored subtitle index of -1 restores subtitles-off; in that case the subtitle found
        // below is ignored.
        prefersSubtitleOff = memory.subtitleStreamIndex == -1

        // Prefer the remembered stream index, then fall back to the remembered language.
        val audio = selectedSource?.audioStreams
            ?.firstOrNull { it.index == memory.audioStreamIndex }
            ?: memory.audioLanguage?.let { language -> selectedSource?.audioStreams?.firstOrNull { it.language == language } }
        // Subtitle lookup uses the same order as audio: remembered index first, then remembered
        // language.
        val subtitle = selectedSource?.subtitleStreams
            ?.firstOrNull { it.index == memory.subtitleStreamIndex }
            ?: memory.subtitleLanguage?.let { language -> selectedSource?.subtitleStreams?.firstOrNull { it.language == language } }
        _state.update {
            it.copy(
                selectedMediaSourceId = selectedSource?.id,
                selectedAudioStreamIndex = audio?.index,
                selectedSubtitleStreamIndex = when {
                    prefersSubtitleOff -> -1
                    else -> subtitle?.index
                },
            )
        }
    }

    /**
     * Series share one key across all their episodes while movies get one per item; for an itemId
     * "abc" the keys are "series:abc" and "item:abc".
     */
    private fun memoryKey(): String = if (kind == ItemDetailKind.Series) {
        "series:$itemId"
    } else {
        "item:$itemId"
    }

    /**
     * Read-modify-write: fields the transform does not touch keep their stored values, and a
     * missing record starts from a default PlaybackSelectionMemory().
     */
    private fun updateMemory(
        transform: (PlaybackSelectionMemory) -> PlaybackSelectionMemory,
    ) {
        val current = selectionMemoryStore.load(memoryKey()) ?: PlaybackSelectionMemory()
        selectionMemoryStore.save(memoryKey(), transform(current))
    }

    /**
     * The early returns inside try still run finally, so the in-flight flag is cleared and the
     * mutex released on every path, including cancellation. The flag is flipped in state before
     * the write and restored to the captured previous value if the write fails.
     */
    suspend fun toggleFavorite() {
        if (!favoriteMutex.tryLock()) return
        try {
            val writer = favoriteWriter ?: return
            val target = activeTarget() ?: return
            val previous = target.userData.favorite
            // Optimistic update, rolled back if the write fails.
            patchTarget(target.id) { it.copy(favorite = !previous) }
            _state.update { it.copy(favoriteWriteInFlight = true, fieldError = null) }
            runCatching { writer.setFavorite(target.id, !previous) }
                .onFailure { throwable ->
                    if (throwable is CancellationException) throw throwable
                    patchTarget(target.id) { it.copy(favorite = previous) }
                    _state.update { it.copy(fieldError = throwable.message ?: "favorite failed") }
                }
        } finally {
            _state.update { it.copy(favoriteWriteInFlight = false) }
            favoriteMutex.unlock()
        }
    }

    /**
     * Same optimistic pattern as toggleFavorite, applied to the played flag, with its own mutex so
     * a favorite write and a watched write can run at the same time.
     */
    suspend fun toggleWatched() {
        if (!playedMutex.tryLock()) return
        try {
            val writer = playedWriter ?: return
            val target = activeTarget() ?: return
            val previous = target.userData.played
            // The target is patched by id, so if the episode list was replaced while the write was
            // running, only a copy that still has that id is updated or rolled back.
            patchTarget(target.id) { it.copy(played = !previous) }
            _state.update { it.copy(playedWriteInFlight = true, fieldError = null) }
            runCatching { writer.setPlayed(target.id, !previous) }
                .onFailure { throwable ->
                    if (throwable is CancellationException) throw throwable
                    patchTarget(target.id) { it.copy(played = previous) }
                    _state.update { it.copy(fieldError = throwable.message ?: "watched failed") }
                }
        } finally {
            _state.update { it.copy(playedWriteInFlight = false) }
            playedMutex.unlock()
        }
    }

    /**
     * For series the toggles act on the selected episode and do nothing when none is selected; for
     * movies they act on the item itself.
     */
    private fun activeTarget(): ActiveTarget? = when (kind) {
        ItemDetailKind.Series -> _state.value.selectedEpisode?.let {
            ActiveTarget(id = it.id, userData = it.userData)
        }
        ItemDetailKind.Movie -> _state.value.item?.let {
            ActiveTarget(id = it.id, userData = it.userData)
        }
    }

    /**
     * For series, both the matching entry in the episode list and the resume episode are patched
     * so the two copies stay consistent; the series item's own user data is not touched.
     */
    private fun patchTarget(
        id: String,
        transform: (ItemDetailUserData) -> ItemDetailUserData,
    ) {
        when (kind) {
            ItemDetailKind.Series -> _state.update {
                it.copy(
                    episodes = it.episodes.map { episode ->
                        if (episode.id == id) episode.copy(userData = transform(episode.userData))
                        else episode
                    },
                    resumeEpisode = it.resumeEpisode?.let { episode ->
                        if (episode.id == id) episode.copy(userData = transform(episode.userData))
                        else episode
                    },
                )
            }
            ItemDetailKind.Movie -> _state.update {
                it.copy(
                    item = it.item?.let { item ->
                        if (item.id == id) item.copy(userData = transform(item.userData))
                        else item
                    },
                )
            }
        }
    }

    /**
     * For series it plays the selected episode, titled "Series · Episode" or just the episode
     * title when the series title is blank. resume = false sends 0 ticks so playback starts from
     * the beginning. Without a selected episode or loaded item it does nothing.
     */
    fun selectPrimary(resume: Boolean = true) {
        when (kind) {
            ItemDetailKind.Series -> {
                val episode = _state.value.selectedEpisode ?: return
                val title = _state.value.item?.title.orEmpty()
                emitPlayer(
                    id = episode.id,
                    title = if (title.isNotBlank()) "$title · ${episode.title}" else episode.title,
                    typeLabel = "Episode",
                    seriesId = episode.seriesId,
                    resumeTicks = if (resume) episode.userData.playbackPositionTicks else 0L,
                )
            }
            ItemDetailKind.Movie -> {
                val item = _state.value.item ?: return
                emitPlayer(
                    id = item.id,
                    title = item.title,
                    typeLabel = "Movie",
                    seriesId = null,
                    resumeTicks = if (resume) item.userData.playbackPositionTicks else 0L,
                )
            }
        }
    }

    fun selectRestart() {
        selectPrimary(resume = false)
    }

    /**
     * Takes a snapshot of the current source and track selections for the player route. The
     * subtitle index is passed as stored, so -1 (off) reaches the player, and a blank official
     * rating becomes null.
     */
    private fun emitPlayer(
        id: String,
        title: String,
        typeLabel: String,
        seriesId: String?,
        resumeTicks: Long,
    ) {
        val current = _state.value
        emitRoute(
            ItemDetailRouteRequest.Player(
                itemId = id,
                title = title,
                itemType = typeLabel,
                seriesId = seriesId,
                resumePositionTicks = resumeTicks,
                selection = ItemDetailPlaybackSelection(
                    mediaSourceId = current.selectedMediaSource?.id,
                    audioStreamIndex = current.currentAudioStream?.index,
                    subtitleStreamIndex = current.selectedSubtitleStreamIndex,
                    preferredMediaSourceName = current.selectedMediaSource?.name,
                    preferredAudioLanguage = current.currentAudioStream?.language,
                    preferredSubtitleLanguage = current.currentSubtitleStream?.language,
                    subtitleDeliveryPreference = PlaybackSelectionPolicy.subtitleDeliveryPreference(
                        current.currentSubtitleStream?.codec,
                    ),
                ),
                officialRating = current.item?.officialRating?.trim()?.takeIf { it.isNotEmpty() },
            ),
        )
    }

    fun selectEpisode(episodeId: String) {
        // Unknown ids are ignored, and so is every call for a movie, whose episode list stays
        // empty.
        val episode = _state.value.episodes.firstOrNull { it.id == episodeId } ?: return
        // Committing first makes the clicked episode selected and its source and tracks resolved
        // synchronously, before emitPlayer reads the state. Unlike selectRestart, playback always
        // resumes from the stored position.
        commitEpisodeFocusNow(episodeId)
        val title = _state.value.item?.title.orEmpty()
        emitPlayer(
            id = episode.id,
            title = if (title.isNotBlank()) "$title · ${episode.title}" else episode.title,
            typeLabel = "Episode",
            seriesId = episode.seriesId,
            resumeTicks = episode.userData.playbackPositionTicks,
        )
    }

    fun selectSearch() {
        // Uses the loaded item's title as the search query; nothing happens before the item loads.
        val title = _state.value.item?.title ?: return
        emitRoute(ItemDetailRouteRequest.Search(query = title))
    }

    fun selectCast(index: Int) {
        // Out-of-range indices are ignored through getOrNull.
        val person = _state.value.item?.people?.getOrNull(index) ?: return
        emitRoute(ItemDetailRouteRequest.PersonDetail(personId = person.id, name = person.name))
    }

    fun selectSimilar(index: Int) {
        val item = _state.value.similarItems.getOrNull(index) ?: return
        emitRoute(
            when (item.kind) {
                ItemDetailKind.Series -> ItemDetailRouteRequest.ItemDetail(item.id)
                ItemDetailKind.Movie -> ItemDetailRouteRequest.MovieDetail(item.id)
            },
        )
    }

    fun selectAvatar() {
        emitRoute(ItemDetailRouteRequest.AccountMenu)
    }

    /**
     * Back closes an open track sheet first and returns its focus target; only when no sheet is
     * open does it request navigation back and return null.
     */
    fun handleBack(): ItemDetailFocusTarget? {
        if (_state.value.trackSheet != null) {
            return closeTrackSheet()
        }
        emitRoute(ItemDetailRouteRequest.NavigateBack)
        return null
    }

    fun consumeRoute() {
        // The UI must call this after acting on a route; otherwise the request stays in state, and
        // emitRoute simply overwrites any request that has not been consumed.
        _state.update { it.copy(routeRequest = null) }
    }

    fun dismissFieldError() {
        _state.update { it.copy(fieldError = null) }
    }

    private fun emitRoute(route: ItemDetailRouteRequest) {
        _state.update { it.copy(routeRequest = route) }
    }

    /**
     * Holds the id and user data captured before a write, so a failed write can roll back to those
     * values.
     */
    private data class ActiveTarget(
        val id: String,
        val userData: ItemDetailUserData,
    )

    private companion object {
        /**
         * Bytes per gibibyte (1024^3), used by versionOptionSubtitle to show sizes in GB.
         */
        const val GIB = 1_073_741_824.0
    }
}
