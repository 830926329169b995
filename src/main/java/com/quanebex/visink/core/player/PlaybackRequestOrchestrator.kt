/*
 * Rebuilds a playback request from one of several rebuild intents (recovery, media source switch,
 * preference change, track switch, next-up episode) and resolves it through the injected resolver.
 * Each intent is first turned into a PreparedResolve, which holds a resolve command and, for every
 * intent except next-up, the current launch context to carry forward. After resolving, the result
 * is checked against the command's launch descriptor. The launch context is then rebuilt so that
 * server-chosen stream and source values sit alongside the command's preferences. Invalid or
 * inconsistent input fails fast with IllegalArgumentException before the resolver is called.
 */
package com.quanebex.visink.core.player

/**
 * Applies domain rebuild intents before delegating to the resolve side effect.
 */
internal class PlaybackRequestOrchestrator(
    private val resolver: PlaybackRequestResolving,
) {
    /**
     * The order is fixed: validation inside prepare throws before any resolver call, the contract
     * check runs before normalization, and normalization needs both the verified request and the
     * same prepared value that produced the command.
     */
    suspend fun resolve(input: PlaybackRebuildInput): PlaybackRequest {
        val prepared = prepare(input)
        val resolved = resolver.resolve(prepared.command)
        val verified = PlaybackLaunchContract.requireResolved(
            descriptor = prepared.command.toLaunchDescriptor(),
            request = resolved,
        )
        return normalizeResolvedRequest(verified, prepared)
    }

    /**
     * Each intent maps to exactly one prepare function, and all of them return the command
     * together with the context to preserve (null for next-up).
     */
    private fun prepare(input: PlaybackRebuildInput): PreparedResolve {
        return when (input) {
            is PlaybackRebuildInput.Recovery -> prepareRecovery(input)
            is PlaybackRebuildInput.MediaSource -> prepareMediaSource(input)
            is PlaybackRebuildInput.PreferencesChanged -> preparePreferences(input)
            is PlaybackRebuildInput.TrackSelection -> prepareTrackSelection(input)
            is PlaybackRebuildInput.NextUp -> prepareNextUp(input)
        }
    }

    /**
     * Recovery keeps the active context and re-resolves at the given position, passing the
     * caller's transcoding and video-encoding flags straight through.
     */
    private fun prepareRecovery(input: PlaybackRebuildInput.Recovery): PreparedResolve {
        val currentContext = requireCurrentContext(input.currentRequest)
        val selection = validatedSelection(input.currentRequest, input.selection)
        return PreparedResolve(
            command = currentCommand(
                request = input.currentRequest,
                context = currentContext,
                positionMs = input.positionMs,
                preferences = input.preferences,
                selection = selection,
                forceTranscoding = input.forceTranscoding,
                forceVideoEncoding = input.forceVideoEncoding,
            ),
            preservedContext = currentContext,
        )
    }

    /**
     * The target id is trimmed before it is compared to source ids, so " abc " matches a source
     * with id "abc".
     */
    private fun prepareMediaSource(input: PlaybackRebuildInput.MediaSource): PreparedResolve {
        val targetMediaSourceId = input.targetMediaSourceId.trim()
        require(targetMediaSourceId.isNotEmpty()) {
            "Playback media source identity cannot be blank."
        }
        val targetSource = input.currentRequest.availableMediaSources
            .firstOrNull { it.id == targetMediaSourceId }
            ?: throw IllegalArgumentException("Playback media source is not available for this item.")
        // A null from versionSwitchContext is treated as the target already being the active
        // source, so switching to the current version fails instead of re-resolving.
        val context = PlayerMediaInfo.versionSwitchContext(
            request = input.currentRequest,
            targetMediaSourceId = targetMediaSourceId,
            positionMs = input.positionMs,
        ) ?: throw IllegalArgumentException("Playback media source is already active.")
        // When direct play is not preferred, both the preserved context and the command force
        // transcoding for the new source.
        val replacementContext = context.copy(
            forceTranscoding = !input.preferences.preferDirectPlay,
        )
        return PreparedResolve(
            command = currentCommand(
                request = input.currentRequest,
                context = replacementContext,
                positionMs = input.positionMs,
                preferences = input.preferences,
                selection = PlaybackActiveSelection(
                    audioStreamIndex = null,
                    subtitleStreamIndex = null,
                    preferredAudioLanguage = null,
                    preferredSubtitleLanguage = null,
                    subtitleDeliveryPreference = PlaybackSubtitleDeliveryPreference.Automatic,
                ),
                forceTranscoding = !input.preferences.preferDirectPlay,
                mediaSourceId = targetMediaSourceId,
                preferredMediaSourceName = targetSource.name,
            ),
            preservedContext = replacementContext,
        )
    }

    private fun preparePreferences(input: PlaybackRebuildInput.PreferencesChanged): PreparedResolve {
        val currentContext = requireCurrentContext(input.currentRequest)
        val selection = validatedSelection(input.currentRequest, input.selection)
        // Server delivery is forced when direct play is turned off or subtitles must be burned in,
        // since either needs a server-side stream.
        val forceServerDelivery = !input.preferences.preferDirectPlay ||
            selection.subtitleDeliveryPreference == PlaybackSubtitleDeliveryPreference.ServerBurnIn
        return PreparedResolve(
            command = currentCommand(
                request = input.currentRequest,
                context = currentContext,
                positionMs = input.positionMs,
                preferences = input.preferences,
                selection = selection,
                forceTranscoding = forceServerDelivery,
            ),
            preservedContext = currentContext,
        )
    }

    private fun prepareTrackSelection(input: PlaybackRebuildInput.TrackSelection): PreparedResolve {
        // Only Rebuild plans reach the server, so any other mode is rejected before the context or
        // the indices are checked.
        require(input.plan.mode == PlaybackTrackSwitchMode.Rebuild) {
            "Only server rebuild track plans can resolve a replacement request."
        }
        val currentContext = requireCurrentContext(input.currentRequest)
        val audio = validatedAudioStreamIndex(input.currentRequest, input.plan.audioStreamIndex)
        // The server uses -1 to mean no subtitle. If the user picked "off" in the subtitle menu,
        // or changed audio while subtitles were already off, a null from the plan becomes -1.
        // Otherwise a null would not carry that meaning.
        var subtitle = input.plan.subtitleStreamIndex
        // These two cases carry the server-side meaning of "no subtitle".
        if (
            input.kind == PlaybackTrackSelectionKind.Subtitle &&
            input.plan.subtitleStreamIndex == null
        ) {
            subtitle = -1
        } else if (
            input.kind == PlaybackTrackSelectionKind.Audio &&
            input.plan.subtitleStreamIndex == null &&
            currentContext.subtitleStreamIndex == -1
        ) {
            subtitle = -1
        }
        // Runs after the -1 rewrite, which always passes validation, so only real indices are
        // checked against the subtitle tracks.
        subtitle = validatedSubtitleStreamIndex(input.currentRequest, subtitle)

        // Track ids are strings, so they are parsed to Int to find the language of the chosen
        // stream. An id that does not parse never matches, and the language is then null.
        val selectedAudio = input.currentRequest.audioTracks
            .firstOrNull { audio != null && it.id.toIntOrNull() == audio }
        val selectedSubtitle = input.currentRequest.subtitleTracks
            .firstOrNull { subtitle != null && it.id.toIntOrNull() == subtitle }
        val selection = PlaybackActiveSelection(
            audioStreamIndex = audio,
            subtitleStreamIndex = subtitle,
            preferredAudioLanguage = selectedAudio?.language,
            preferredSubtitleLanguage = selectedSubtitle?.language,
            subtitleDeliveryPreference = if (subtitle != -1) {
                input.plan.subtitleDeliveryPreference
            } else {
                PlaybackSubtitleDeliveryPreference.Automatic
            },
        )

        return PreparedResolve(
            command = currentCommand(
                request = input.currentRequest,
                context = currentContext,
                positionMs = input.positionMs,
                preferences = input.preferences,
                selection = selection,
                forceTranscoding = input.plan.forceTranscoding,
            ),
            preservedContext = currentContext,
        )
    }

    /**
     * Next-up builds a command from scratch for a different item, so there is no current context
     * to validate or preserve.
     */
    private fun prepareNextUp(input: PlaybackRebuildInput.NextUp): PreparedResolve {
        val itemId = input.episode.id.trim()
        require(itemId.isNotEmpty()) { "Next-up item identity cannot be blank." }
        val remembered = input.selection
        // A null selection or a null index passes these checks. Audio must be 0 or more, and
        // subtitle must be -1 or more.
        require(remembered?.audioStreamIndex?.let { it >= 0 } ?: true) {
            "Remembered audio stream index cannot be negative."
        }
        require(remembered?.subtitleStreamIndex?.let { it >= -1 } ?: true) {
            "Remembered subtitle stream index is invalid."
        }
        // The remembered delivery preference is kept only for a real subtitle stream. For none, -1
        // or a missing selection it becomes Automatic.
        val subtitleDeliveryPreference = remembered
            ?.takeIf { it.subtitleStreamIndex != null && it.subtitleStreamIndex != -1 }
            ?.subtitleDeliveryPreference
            ?: PlaybackSubtitleDeliveryPreference.Automatic
        val command = PlaybackResolveCommand(
            itemId = itemId,
            title = input.episode.seriesName
                ?.takeIf { it.isNotBlank() }
                ?.let { "$it · ${input.episode.title}" }
                ?: input.episode.title,
            itemType = EPISODE_ITEM_TYPE,
            seriesId = input.episode.seriesId,
            resumeTicks = 0L,
            sourceRoute = PlaybackSourceRoutes.nextUp(itemId),
            maxStreamingBitrate = input.preferences.maxStreamingBitrate,
            mediaSourceId = remembered?.mediaSourceId?.trim()?.takeIf { it.isNotEmpty() },
            audioStreamIndex = remembered?.audioStreamIndex,
            subtitleStreamIndex = remembered?.subtitleStreamIndex,
            preferredMediaSourceName = remembered?.mediaSourceName
                ?.trim()
                ?.takeIf { it.isNotEmpty() },
            preferredAudioLanguage = remembered?.audioLanguage?.trim()?.takeIf { it.isNotEmpty() },
            preferredSubtitleLanguage = remembered?.subtitleLanguage
                ?.trim()
                ?.takeIf { it.isNotEmpty() },
            subtitleDeliveryPreference = subtitleDeliveryPreference,
            forceTranscoding = !input.preferences.preferDirectPlay ||
                subtitleDeliveryPreference == PlaybackSubtitleDeliveryPreference.ServerBurnIn,
            officialRating = input.episode.officialRating?.trim()?.takeIf { it.isNotEmpty() },
        )
        return PreparedResolve(command, preservedContext = null)
    }

    /**
     * Default parameters are evaluated in order, so preferredMediaSourceName looks up the name of
     * whichever mediaSourceId was passed in. The media-source switch passes both explicitly.
     */
    private fun currentCommand(
        request: PlaybackRequest,
        context: PlaybackLaunchContext,
        positionMs: Long,
        preferences: PlaybackResolvePreferences,
        selection: PlaybackActiveSelection,
        forceTranscoding: Boolean,
        forceVideoEncoding: Boolean = false,
        mediaSourceId: String? = request.mediaSourceId,
        preferredMediaSourceName: String? = request.availableMediaSources
            .firstOrNull { it.id == mediaSourceId }
            ?.name,
    ): PlaybackResolveCommand {
        return PlaybackResolveCommand(
            itemId = request.itemId,
            title = request.title,
            itemType = request.itemType,
            seriesId = request.seriesId,
            resumeTicks = millisecondsToTicks(positionMs),
            sourceRoute = context.sourceRoute.takeIf { it.isNotBlank() }
                ?: PlaybackSourceRoutes.playerFallback(request.itemId),
            maxStreamingBitrate = preferences.maxStreamingBitrate,
            mediaSourceId = mediaSourceId,
            audioStreamIndex = selection.audioStreamIndex,
            subtitleStreamIndex = selection.subtitleStreamIndex,
            preferredMediaSourceName = preferredMediaSourceName,
            preferredAudioLanguage = selection.preferredAudioLanguage,
            preferredSubtitleLanguage = selection.preferredSubtitleLanguage,
            subtitleDeliveryPreference = selection.subtitleDeliveryPreference,
            forceTranscoding = forceTranscoding,
            forceVideoEncoding = forceVideoEncoding,
            officialRating = context.officialRating,
        )
    }

    /**
     * Replacing a request requires an active launch context that belongs to the same item as the
     * request.
     */
    private fun requireCurrentContext(request: PlaybackRequest): PlaybackLaunchContext {
        require(request.itemId.isNotBlank()) { "Playback item identity cannot be blank." }
        val context = requireNotNull(request.launchContext) {
            "Playback replacement requires the active launch context."
        }
        require(context.itemId == request.itemId) {
            "Playback request and launch context item identities do not match."
        }
        return context
    }

    /**
     * Language and delivery preferences are kept only when a matching track is still selected. For
     * example, subtitle -1 with language "en" and burn-in becomes null language and Automatic
     * delivery.
     */
    private fun validatedSelection(
        request: PlaybackRequest,
        selection: PlaybackActiveSelection,
    ): PlaybackActiveSelection {
        val audio = validatedAudioStreamIndex(request, selection.audioStreamIndex)
        val subtitle = validatedSubtitleStreamIndex(request, selection.subtitleStreamIndex)
        val hasAudio = audio != null
        val hasSubtitle = subtitle != null && subtitle != -1
        return selection.copy(
            audioStreamIndex = audio,
            subtitleStreamIndex = subtitle,
            preferredAudioLanguage = if (hasAudio) {
                selection.preferredAudioLanguage
            } else {
                null
            },
            preferredSubtitleLanguage = if (hasSubtitle) {
                selection.preferredSubtitleLanguage
            } else {
                null
            },
            subtitleDeliveryPreference = if (hasSubtitle) {
                selection.subtitleDeliveryPreference
            } else {
                PlaybackSubtitleDeliveryPreference.Automatic
            },
        )
    }

    private fun validatedAudioStreamIndex(
        request: PlaybackRequest,
        index: Int?,
    ): Int? {
        // A null index means no explicit audio choice and is accepted without checking.
        index ?: return null
        // Negative indices are rejected outright, and a non-negative one must match the id of a
        // track in the current request.
        val valid = index >= 0 && request.audioTracks.any { it.id.toIntOrNull() == index }
        require(valid) {
            "Selected audio stream is not available in the active media source."
        }
        return index
    }

    private fun validatedSubtitleStreamIndex(
        request: PlaybackRequest,
        index: Int?,
    ): Int? {
        // Null (no choice) and -1 (subtitles off) are returned as they are. Only other values must
        // match a subtitle track.
        if (index == null || index == -1) {
            return index
        }
        val valid = index >= 0 && request.subtitleTracks.any { it.id.toIntOrNull() == index }
        require(valid) {
            "Selected subtitle stream is not available in the active media source."
        }
        return index
    }

    private fun normalizeResolvedRequest(
        request: PlaybackRequest,
        prepared: PreparedResolve,
    ): PlaybackRequest {
        val resolvedContext = requireNotNull(request.launchContext) {
            "Resolved playback request must contain a launch context."
        }
        val preservedContext = prepared.preservedContext
        // Without a preserved context, as in next-up, the server's context is used unchanged.
        val normalizedContext = if (preservedContext == null) {
            resolvedContext
        } else {
            // Stream indices, delivery preference, media source and session come from the server's
            // answer, while route, resume point, preferred names and languages, and forcing flags
            // come from the command that was sent.
            preservedContext.copy(
                sessionRef = resolvedContext.sessionRef,
                sourceRoute = prepared.command.sourceRoute,
                resumeTicks = prepared.command.resumeTicks,
                audioStreamIndex = resolvedContext.audioStreamIndex,
                subtitleStreamIndex = resolvedContext.subtitleStreamIndex,
                subtitleDeliveryPreference = resolvedContext.subtitleDeliveryPreference,
                mediaSourceId = resolvedContext.mediaSourceId,
                preferredMediaSourceName = prepared.command.preferredMediaSourceName,
                preferredAudioLanguage = prepared.command.preferredAudioLanguage,
                preferredSubtitleLanguage = prepared.command.preferredSubtitleLanguage,
                forceTranscoding = prepared.command.forceTranscoding,
                forceVideoEncoding = prepared.command.forceVideoEncoding,
            )
        }
        return request.copy(
            mediaSourceId = resolvedContext.mediaSourceId ?: request.mediaSourceId,
            launchContext = normalizedContext,
            resolveRequest = normalizedContext.toResolveRequest(prepared.command.maxStreamingBitrate),
        )
    }

    private fun millisecondsToTicks(positionMs: Long): Long {
        // The position is clamped before multiplying so the product cannot overflow, and negative
        // positions become 0. For example, 1,500 ms gives 15,000,000 ticks.
        return positionMs.coerceIn(0L, Long.MAX_VALUE / TICKS_PER_MILLISECOND) *
            TICKS_PER_MILLISECOND
    }

    /**
     * A null preservedContext tells normalizeResolvedRequest to take the resolved launch context
     * as it is.
     */
    private data class PreparedResolve(
        val command: PlaybackResolveCommand,
        val preservedContext: PlaybackLaunchContext?,
    )

    private companion object {
        /**
         * At 10,000 ticks per millisecond, one tick is 100 nanoseconds.
         */
        const val TICKS_PER_MILLISECOND = 10_000L
        const val EPISODE_ITEM_TYPE = "Episode"
    }
}
