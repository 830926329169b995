/*
 * Turns a server playback-info response into a ready-to-play request: for each media source it
 * picks direct play, direct stream or transcode and builds an authenticated stream URL, plus
 * subtitle, audio and stream details. resolveResult builds these source options and the play
 * session id. resolve wraps that result, applies PlaybackSelectionPolicy to choose a source and
 * tracks, and returns a PlaybackRequest. If a server burn-in request leaves no usable source, the
 * options are rebuilt once under Automatic delivery. Same-origin URLs carry the session token as
 * an api_key query plus identity headers; URLs on any other origin are built without the token.
 */
package com.quanebex.visink.data

import android.net.Uri
import com.quanebex.visink.core.player.AudioTrack
import com.quanebex.visink.core.player.PlaybackCredentialPolicy
import com.quanebex.visink.core.player.PlaybackFailure
import com.quanebex.visink.core.player.PlaybackLaunchContext
import com.quanebex.visink.core.player.PlaybackMediaSourceOption
import com.quanebex.visink.core.player.PlaybackMediaStreamInfo
import com.quanebex.visink.core.player.PlaybackPlaySessionIdentity
import com.quanebex.visink.core.player.PlaybackRequest
import com.quanebex.visink.core.player.PlaybackResolveResponse
import com.quanebex.visink.core.player.PlaybackResolveResult
import com.quanebex.visink.core.player.PlaybackSelectionPolicy
import com.quanebex.visink.core.player.PlaybackSessionRef
import com.quanebex.visink.core.player.PlaybackStreamLocator
import com.quanebex.visink.core.player.PlaybackSubtitleDeliveryPolicy
import com.quanebex.visink.core.player.PlaybackSubtitleDeliveryPreference
import com.quanebex.visink.core.player.PlaybackSubtitleLocatorPolicy
import com.quanebex.visink.core.player.PlaybackTranscodeSubtitlePolicy
import com.quanebex.visink.core.player.StreamDecision
import com.quanebex.visink.core.player.SubtitleTrack
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale

class PlaybackInfoResolver {
    /**
     * Builds a PlaybackRequest or throws IllegalStateException via error(). It throws when
     * resolveResult reports a Failure, and also when a Success holds no options at all, which can
     * happen when the requested delivery is not ServerBurnIn. The launch context it builds is
     * later copied with the source, tracks and delivery preference actually chosen, so the
     * returned resolveRequest reflects the final choice and not the caller's hints.
     */
    fun resolve(
        session: EmbySession,
        itemId: String,
        title: String,
        itemType: String,
        seriesId: String?,
        resumeTicks: Long,
        sourceRoute: String = "legacy.repository.buildPlaybackRequest",
        info: PlaybackInfoResponse,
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
        val launchContext = PlaybackLaunchContext(
            itemId = itemId,
            sessionRef = session.toPlaybackSessionRef(),
            displayTitle = title,
            sourceRoute = sourceRoute,
            resumeTicks = resumeTicks,
            audioStreamIndex = audioStreamIndex,
            subtitleStreamIndex = subtitleStreamIndex,
            subtitleDeliveryPreference = subtitleDeliveryPreference,
            mediaSourceId = mediaSourceId,
            preferredMediaSourceName = preferredMediaSourceName,
            preferredAudioLanguage = preferredAudioLanguage,
            preferredSubtitleLanguage = preferredSubtitleLanguage,
            forceTranscoding = forceTranscoding,
            forceVideoEncoding = forceVideoEncoding,
            officialRating = officialRating,
        )
        val result = resolveResult(
            session = session,
            launchContext = launchContext,
            info = info,
        )
        return when (result) {
            is PlaybackResolveResult.Success -> {
                val response = result.response
                // The delivery preference from the response wins. If resolveResult fell back from
                // ServerBurnIn to Automatic, track selection and the stored launch context must
                // use Automatic too, or they would disagree with the stream URLs that were built.
                val selectionPreference = response.effectiveSubtitleDeliveryPreference ?: subtitleDeliveryPreference
                val selection = PlaybackSelectionPolicy.resolve(
                    sources = response.mediaSources,
                    requestedMediaSourceId = mediaSourceId,
                    preferredMediaSourceName = preferredMediaSourceName,
                    requestedAudioStreamIndex = audioStreamIndex,
                    preferredAudioLanguage = preferredAudioLanguage,
                    requestedSubtitleStreamIndex = subtitleStreamIndex,
                    preferredSubtitleLanguage = preferredSubtitleLanguage,
                    subtitleDeliveryPreference = selectionPreference,
                )
                // If the selected id matches no option, the first option is used. An empty option
                // list ends in the error instead.
                val selectedSource = response.mediaSources.firstOrNull { it.id == selection.mediaSourceId }
                    ?: response.mediaSources.firstOrNull()
                    ?: error("服务器没有返回可播放媒体源。")
                val updatedContext = launchContext.copy(
                    mediaSourceId = selectedSource.id,
                    audioStreamIndex = selection.audioStreamIndex,
                    subtitleStreamIndex = selection.subtitleStreamIndex,
                    subtitleDeliveryPreference = selectionPreference,
                )
                PlaybackRequest(
                    itemId = itemId,
                    title = title,
                    itemType = itemType,
                    seriesId = seriesId,
                    mediaSourceId = selectedSource.id,
                    streamUrl = selectedSource.streamLocator.resolvedUrl(),
                    subtitleTracks = selectedSource.subtitleTracks,
                    audioTracks = selectedSource.audioTracks,
                    startPositionMs = resumeTicks / 10_000L,
                    headers = selectedSource.streamLocator.resolvedHeaders(),
                    playSessionId = response.playSessionId,
                    decision = selectedSource.decision,
                    launchContext = updatedContext,
                    resolveRequest = updatedContext.toResolveRequest(),
                    streamLocator = selectedSource.streamLocator,
                    availableMediaSources = response.mediaSources,
                )
            }
            is PlaybackResolveResult.Failure -> error(result.reason.toUserMessage())
        }
    }

    /**
     * Returns Failure(NoMediaSources) for a null or empty source list. It returns
     * Failure(UnsupportedMediaSource) only when ServerBurnIn was requested and both the first
     * build and the Automatic retry yield no options. In every other case it returns Success, even
     * with an empty option list.
     */
    fun resolveResult(
        session: EmbySession,
        launchContext: PlaybackLaunchContext,
        info: PlaybackInfoResponse,
    ): PlaybackResolveResult {
        val mediaSources = info.mediaSources
        if (mediaSources.isNullOrEmpty()) {
            return PlaybackResolveResult.Failure(PlaybackFailure.NoMediaSources)
        }
        val initialSubtitleDeliveryPreference = launchContext.subtitleDeliveryPreference
        var effectiveSubtitleDeliveryPreference: PlaybackSubtitleDeliveryPreference
        var mediaSourceOptions = buildSourceOptions(
            session = session,
            launchContext = launchContext,
            mediaSources = mediaSources,
            subtitleDeliveryPreference = initialSubtitleDeliveryPreference,
        )
        // Burn-in forces transcoding in buildSourceOptions, so sources that cannot transcode are
        // dropped. When that empties the list, a second pass with Automatic delivery lets direct
        // play and direct stream sources back in.
        if (mediaSourceOptions.isEmpty() &&
            initialSubtitleDeliveryPreference == PlaybackSubtitleDeliveryPreference.ServerBurnIn
        ) {
            effectiveSubtitleDeliveryPreference = PlaybackSubtitleDeliveryPreference.Automatic
            mediaSourceOptions = buildSourceOptions(
                session = session,
                launchContext = launchContext,
                mediaSources = mediaSources,
                subtitleDeliveryPreference = effectiveSubtitleDeliveryPreference,
                forceTranscodingOverride = false,
            )
            if (mediaSourceOptions.isEmpty()) {
                return PlaybackResolveResult.Failure(PlaybackFailure.UnsupportedMediaSource)
            }
        } else {
            effectiveSubtitleDeliveryPreference = initialSubtitleDeliveryPreference
        }
        // The default source id is computed over the filtered options, not the raw server list, so
        // it can only point at a source that got a stream locator.
        val defaultMediaSourceId = PlaybackSelectionPolicy.mediaSourceId(
            sources = mediaSourceOptions,
            requestedId = launchContext.mediaSourceId,
            preferredName = launchContext.preferredMediaSourceName,
        )
        // The session id comes from PlaybackPlaySessionIdentity, which gets the server's value,
        // the item id and the chosen source id.
        val playSessionId = PlaybackPlaySessionIdentity.resolve(
            serverValue = info.playSessionId,
            itemId = launchContext.itemId,
            mediaSourceId = defaultMediaSourceId,
        )
        return PlaybackResolveResult.Success(
            PlaybackResolveResponse(
                mediaSources = mediaSourceOptions,
                playSessionId = playSessionId,
                selectedMediaSourceId = defaultMediaSourceId,
                effectiveSubtitleDeliveryPreference = effectiveSubtitleDeliveryPreference,
            ),
        )
    }

    /**
     * Maps each server source to a playable option and silently drops sources that get no stream
     * decision or no locator. The output can therefore be shorter than the input, or empty.
     * Surviving options keep the server's order.
     */
    private fun buildSourceOptions(
        session: EmbySession,
        launchContext: PlaybackLaunchContext,
        mediaSources: List<PlaybackMediaSource>,
        subtitleDeliveryPreference: PlaybackSubtitleDeliveryPreference = launchContext.subtitleDeliveryPreference,
        forceTranscodingOverride: Boolean? = null,
    ): List<PlaybackMediaSourceOption> {
        // A non-null override replaces the computed flag entirely. Without one, transcoding is
        // forced when the launch asks for it or when subtitles are to be burned in by the server.
        val forceTranscoding = forceTranscodingOverride
            ?: (
                launchContext.forceTranscoding ||
                    subtitleDeliveryPreference == PlaybackSubtitleDeliveryPreference.ServerBurnIn
                )
        return mediaSources.mapNotNull { mediaSource ->
            val decision = mediaSource.toStreamDecision(forceTranscoding = forceTranscoding) ?: return@mapNotNull null
            val locator = buildStreamLocator(
                session = session,
                itemId = launchContext.itemId,
                mediaSource = mediaSource,
                decision = decision,
                subtitleStreamIndex = launchContext.subtitleStreamIndex,
                subtitleDeliveryPreference = subtitleDeliveryPreference,
            ) ?: return@mapNotNull null
            // Streams without an index or a type are dropped here. The first Video and first Audio
            // entries supply fallback codec, size and range values when the source-level fields
            // are null.
            val mediaStreams = mediaSource.mediaStreams.orEmpty().mapNotNull { it.toMediaStreamInfo() }
            val videoStreamInfo = mediaStreams.firstOrNull { it.kind.equals("Video", ignoreCase = true) }
            val audioStreamInfo = mediaStreams.firstOrNull { it.kind.equals("Audio", ignoreCase = true) }
            // Source-level codecs take priority over stream codecs. The resolved values feed both
            // the option and the transcode output-codec fallback in serverDeliveryFacts.
            val resolvedVideoCodec = mediaSource.videoCodec ?: videoStreamInfo?.codec
            val resolvedAudioCodec = mediaSource.audioCodec ?: audioStreamInfo?.codec
            val serverFacts = mediaSource.serverDeliveryFacts(
                decision = decision,
                videoCodec = resolvedVideoCodec,
                audioCodec = resolvedAudioCodec,
            )
            PlaybackMediaSourceOption(
                id = mediaSource.id,
                container = mediaSource.container,
                decision = decision,
                streamLocator = locator,
                subtitleTracks = mediaSource.mediaStreams.orEmpty()
                    .filter { it.type.equals("Subtitle", ignoreCase = true) }
                    .mapNotNull { it.toSubtitleTrack(session, launchContext.itemId, mediaSource.id) },
                audioTracks = mediaSource.mediaStreams.orEmpty()
                    .filter { it.type.equals("Audio", ignoreCase = true) }
                    .mapNotNull { it.toAudioTrack() },
                name = mediaSource.name,
                path = mediaSource.path,
                sizeBytes = mediaSource.size,
                bitrate = mediaSource.bitrate,
                width = mediaSource.width ?: videoStreamInfo?.width,
                height = mediaSource.height ?: videoStreamInfo?.height,
                videoRange = mediaSource.videoRange ?: videoStreamInfo?.videoRange,
                videoCodec = resolvedVideoCodec,
                audioCodec = resolvedAudioCodec,
                mediaStreams = mediaStreams,
                serverDeliveryNegotiated = serverFacts.negotiated,
                serverDeliveryMode = serverFacts.mode,
                serverOutputContainer = serverFacts.outputContainer,
                serverOutputVideoCodec = serverFacts.outputVideoCodec,
                serverOutputAudioCodec = serverFacts.outputAudioCodec,
            )
        }
    }

    /**
     * Returns null when the chosen decision has no usable URL: a blank or missing direct stream
     * URL, or a blank or missing transcoding URL. The caller then drops that source. Direct play
     * always yields a locator.
     */
    private fun buildStreamLocator(
        session: EmbySession,
        itemId: String,
        mediaSource: PlaybackMediaSource,
        decision: StreamDecision,
        subtitleStreamIndex: Int? = null,
        subtitleDeliveryPreference: PlaybackSubtitleDeliveryPreference = PlaybackSubtitleDeliveryPreference.Automatic,
    ): PlaybackStreamLocator? {
        val base = session.serverUrl.trimEnd(*charArrayOf())
        val mediaSourceId = mediaSource.id.orEmpty()
        val streamHeaders = streamIdentityHeaders(session, userAgent = "")
        val legacyStreamHeaders = streamIdentityHeaders(session, userAgent = "Emby")
        return when (decision) {
            StreamDecision.DirectPlay -> {
                val container = mediaSource.container?.takeIf { it.isNotBlank() } ?: ""
                // Direct play uses a path built on the client with Static=true and the source id,
                // rather than any server-supplied URL. The token goes in as an api_key query
                // parameter, alongside the primary and fallback identity headers.
                val path = "${base}/Videos/${itemId}/stream.${container}?Static=true&MediaSourceId=$mediaSourceId"
                PlaybackStreamLocator.queryAuthenticated(
                    url = path,
                    name = "api_key",
                    value = session.accessToken,
                    headers = streamHeaders,
                    fallbackHeaders = legacyStreamHeaders,
                )
            }
            StreamDecision.DirectStream -> {
                // Relative URLs are resolved against the server base before authentication. That
                // way authenticatedLocator can compare origins and decide whether the token may be
                // attached.
                mediaSource.directStreamUrl?.trim()?.takeIf { it.isNotEmpty() }?.let { url ->
                    authenticatedLocator(
                        session = session,
                        resolvedUrl = PlaybackCredentialPolicy.resolveAgainstServer(base, url),
                    )
                }
            }
            StreamDecision.Transcode -> {
                mediaSource.transcodingUrl?.takeIf { it.isNotBlank() }?.let { transcodingUrl ->
                    val resolved = PlaybackCredentialPolicy.resolveAgainstServer(base, transcodingUrl)
                    // 服务端烧录字幕时，由 ensureEncode 把所选字幕轨写进转码地址。
                    val burnedUrl = if (
                        subtitleDeliveryPreference == PlaybackSubtitleDeliveryPreference.ServerBurnIn &&
                        subtitleStreamIndex != null &&
                        subtitleStreamIndex >= 0
                    ) {
                        PlaybackTranscodeSubtitlePolicy.ensureEncode(
                            url = resolved,
                            subtitleStreamIndex = subtitleStreamIndex,
                        )
                    } else {
                        resolved
                    }
                    authenticatedLocator(session = session, resolvedUrl = burnedUrl)
                }
            }
        }
    }

    /**
     * Returns null when the source declares no usable capability, and buildSourceOptions then
     * drops the source. A capability counts only when it is exactly true, so a null flag is
     * treated as unsupported.
     */
    private fun PlaybackMediaSource.toStreamDecision(
        forceTranscoding: Boolean = false,
    ): StreamDecision? {
        // 强制转码且源支持转码时直接转码。
        if (forceTranscoding && supportsTranscoding == true) {
            // Forced transcoding only wins when the source supports transcoding. Otherwise the
            // normal order below still applies, so a forced request can still end in direct play.
            return StreamDecision.Transcode
        }
        // 其余情况按服务端声明的能力依次选择直连、直通、转码，都不支持时返回 null。
        return when {
            supportsDirectPlay == true -> StreamDecision.DirectPlay
            // Direct stream also needs a non-blank direct stream URL. Without one the source falls
            // through to transcode if it supports that, and otherwise gets no decision.
            supportsDirectStream == true &&
                !directStreamUrl.isNullOrBlank() -> StreamDecision.DirectStream
            supportsDirectStream == true &&
                supportsTranscoding == true -> StreamDecision.Transcode
            supportsTranscoding == true -> StreamDecision.Transcode
            else -> null
        }
    }

    /**
     * Describes what the server will output for the decision. Direct play and direct stream report
     * no output format. Transcode values are read from the transcoding URL's query and the
     * source's declared transcoding fields, and all codec and container values are lowercased.
     */
    private fun PlaybackMediaSource.serverDeliveryFacts(
        decision: StreamDecision,
        videoCodec: String?,
        audioCodec: String?,
    ): ServerDeliveryFacts = when (decision) {
        StreamDecision.DirectPlay -> ServerDeliveryFacts(
            mode = "direct_play",
            negotiated = true,
            outputContainer = null,
            outputVideoCodec = null,
            outputAudioCodec = null,
        )
        StreamDecision.DirectStream -> ServerDeliveryFacts(
            mode = "direct_stream",
            negotiated = true,
            outputContainer = null,
            outputVideoCodec = null,
            outputAudioCodec = null,
        )
        StreamDecision.Transcode -> {
            val transcodingUrl = transcodingUrl?.trim().orEmpty()
            // A transcode decision without a transcoding URL is reported as not negotiated and has
            // no mode.
            if (transcodingUrl.isEmpty()) {
                ServerDeliveryFacts(
                    mode = null,
                    negotiated = false,
                    outputContainer = null,
                    outputVideoCodec = null,
                    outputAudioCodec = null,
                )
            } else {
                val query = queryValues(transcodingUrl)
                val allowVideoCopy = queryBoolean(query, "AllowVideoStreamCopy")
                val allowAudioCopy = queryBoolean(query, "AllowAudioStreamCopy")
                val subtitleMethod = queryValue(query, "SubtitleMethod")
                val subtitleStreamIndex = queryValue(query, "SubtitleStreamIndex")?.toIntOrNull()
                // Subtitle burn-in takes priority. For example, SubtitleMethod=Encode, or
                // SubtitleStreamIndex=2, gives server_burn_in whatever the copy flags say.
                // AllowVideoStreamCopy=true with AllowAudioStreamCopy=false gives server_remux.
                // Any other mix, including a missing audio flag, gives server_transcode.
                val mode = when {
                    subtitleMethod.equals("Encode", ignoreCase = true) ||
                        (subtitleStreamIndex != null && subtitleStreamIndex >= 0) -> "server_burn_in"
                    allowVideoCopy == true && allowAudioCopy == false -> "server_remux"
                    else -> "server_transcode"
                }
                // The container is the first non-blank value in this order: the source's declared
                // field, then the TranscodingContainer, Container and OutputContainer query
                // values, then the URL path.
                val outputContainer = firstNonBlank(
                    transcodingContainer,
                    queryValue(query, "TranscodingContainer"),
                    queryValue(query, "Container"),
                    queryValue(query, "OutputContainer"),
                    pathExtensionOrHls(transcodingUrl),
                )?.lowercase(Locale.ROOT)
                // The input video codec is reported as the output only when the query explicitly
                // allows video stream copy. The same rule applies to audio below.
                val outputVideoCodec = firstNonBlank(
                    transcodingVideoCodec,
                    queryValue(query, "VideoCodec"),
                    videoCodec.takeIf { allowVideoCopy == true },
                )?.lowercase(Locale.ROOT)
                val outputAudioCodec = firstNonBlank(
                    transcodingAudioCodec,
                    queryValue(query, "AudioCodec"),
                    audioCodec.takeIf { allowAudioCopy == true },
                )?.lowercase(Locale.ROOT)
                ServerDeliveryFacts(
                    mode = mode,
                    negotiated = true,
                    outputContainer = outputContainer,
                    outputVideoCodec = outputVideoCodec,
                    outputAudioCodec = outputAudioCodec,
                )
            }
        }
    }

    /**
     * Keys are lowercased so that lookups ignore case. If two names differ only in case, associate
     * keeps the later entry. A parse failure gives an empty map, so every lookup then returns
     * null.
     */
    private fun queryValues(path: String): Map<String, String> =
        runCatching {
            Uri.parse(path)
        }.getOrNull()?.let { uri ->
            uri.queryParameterNames.associate { it.lowercase(Locale.ROOT) to uri.getQueryParameter(it).orEmpty() }
        }.orEmpty()

    private fun queryValue(query: Map<String, String>, name: String): String? =
        query[name.lowercase(Locale.ROOT)]

    /**
     * Three results are possible. true, 1 or yes means true. false, 0 or an empty value means
     * false. A missing parameter or any other text gives null, which callers treat as not
     * explicitly allowed.
     */
    private fun queryBoolean(query: Map<String, String>, name: String): Boolean? =
        when (queryValue(query, name)?.trim()?.lowercase(Locale.ROOT)) {
            "true", "1", "yes" -> true
            "false", "0", "" -> false
            else -> null
        }

    private fun firstNonBlank(vararg values: String?): String? =
        values.firstOrNull { !it.isNullOrBlank() }

    private fun pathExtensionOrHls(path: String): String? {
        // The query and fragment are removed before the path is inspected, so parameters after '?'
        // or '#' cannot supply the extension.
        val trimmed = path.substringBefore('?').substringBefore('#').lowercase(Locale.ROOT)
        if (trimmed.contains("") || trimmed.endsWith("")) return ""
        val extension = trimmed.substringAfterLast('.', missingDelimiterValue = "")
        return extension.takeIf { it.isNotBlank() && it.length <= 8 }
    }

    /**
     * The negotiated flag is false only for a transcode decision that has no transcoding URL.
     */
    private data class ServerDeliveryFacts(
        val mode: String?,
        val negotiated: Boolean,
        val outputContainer: String?,
        val outputVideoCodec: String?,
        val outputAudioCodec: String?,
    )

    /**
     * Returns null for a stream without an index, so the track id is always the stream index as
     * text. The delivery preference chosen here follows the codec: native render, server burn-in,
     * or Automatic.
     */
    private fun PlaybackMediaStream.toSubtitleTrack(
        session: EmbySession,
        itemId: String,
        mediaSourceId: String?,
    ): SubtitleTrack? {
        val streamIndex = index ?: return null
        val codec = codec?.lowercase(Locale.ROOT)
        val isInBandText = PlaybackSubtitleDeliveryPolicy.isInBandText(codec)
        val nativeRender = PlaybackSubtitleDeliveryPolicy.isNativeRender(codec)
        val directUrl = deliveryUrl?.trim()?.takeIf { it.isNotEmpty() }
        val burnIn = PlaybackSubtitleDeliveryPolicy.preferenceForCodec(codec) ==
            PlaybackSubtitleDeliveryPreference.ServerBurnIn
        /**
         * No WebVTT URL is built for codecs that are burned in on the server or rendered natively.
         */
        val vttUrl = if (burnIn || nativeRender) {
            null
        } else {
            PlaybackSubtitleLocatorPolicy.streamVttUrl(
                serverUrl = session.serverUrl,
                itemId = itemId,
                mediaSourceId = mediaSourceId,
                subtitleIndex = streamIndex,
            )
        }
        /**
         * If resolving against the server throws, the delivery URL is simply appended to the
         * server URL after a slash.
         */
        val deliveryPath = directUrl?.let { url ->
            // 无法按服务器地址解析时，直接拼接到服务器地址之后。
            runCatching {
                PlaybackCredentialPolicy.resolveAgainstServer(session.serverUrl, url)
            }.getOrElse {
                "${session.serverUrl.trimEnd(*charArrayOf())}/${url.trimStart(*charArrayOf())}"
            }
        }
        /**
         * In-band text codecs prefer the server's WebVTT URL over the delivery URL; every other
         * codec prefers the delivery URL. When neither exists, the server URL itself becomes the
         * base.
         */
        val candidates = if (isInBandText) listOfNotNull(vttUrl, deliveryPath) else listOfNotNull(deliveryPath, vttUrl)
        val baseUrl = candidates.firstOrNull() ?: session.serverUrl
        return SubtitleTrack(
            id = streamIndex.toString(),
            title = displayTitle.orEmpty().ifBlank { language.orEmpty().ifBlank { "Subtitle $streamIndex" } },
            language = language,
            streamLocator = authenticatedLocator(session, baseUrl),
            mimeType = when {
                nativeRender -> "application/pgs"
                burnIn -> PlaybackSubtitleDeliveryPolicy.mimeType(codec, directUrl)
                isInBandText -> ""
                else -> PlaybackSubtitleDeliveryPolicy.mimeType(codec, directUrl)
            },
            isDefault = isDefault == true,
            isForced = isForced == true,
            deliveryPreference = when {
                nativeRender -> PlaybackSubtitleDeliveryPreference.NativeRender
                burnIn -> PlaybackSubtitleDeliveryPreference.ServerBurnIn
                else -> PlaybackSubtitleDeliveryPreference.Automatic
            },
            isContainerEmbedded = isInBandText && vttUrl == null && deliveryPath == null,
        )
    }

    private fun String.pathSegment(): String = URLEncoder.encode(this, StandardCharsets.UTF_8.name()).replace("+", "%20")

    /**
     * The token is attached only when the URL has the same origin as the session's server. A URL
     * on another origin is passed to removeMatchingProviderCredential with the token, and the
     * locator is built from the result alone.
     */
    private fun authenticatedLocator(
        session: EmbySession,
        resolvedUrl: String,
    ): PlaybackStreamLocator = if (PlaybackCredentialPolicy.isSameOrigin(session.serverUrl, resolvedUrl)) {
        PlaybackStreamLocator.queryAuthenticated(
            url = resolvedUrl,
            name = "api_key",
            value = session.accessToken,
            headers = streamIdentityHeaders(session, userAgent = ""),
            fallbackHeaders = streamIdentityHeaders(session, userAgent = "Emby"),
        )
    } else {
        PlaybackStreamLocator.plain(
            PlaybackCredentialPolicy.removeMatchingProviderCredential(
                candidateUrl = resolvedUrl,
                credential = session.accessToken,
            ),
        )
    }

    /**
     * The token is sent both as X-Emby-Token and inside the authorization header. That header is
     * built with this file's fixed device id.
     */
    private fun streamIdentityHeaders(
        session: EmbySession,
        userAgent: String,
    ): Map<String, String> = mapOf(
        "X-Emby-Token" to session.accessToken,
        "X-Emby-Authorization" to EmbyRequestHeaders.authorization(
            session = session,
            deviceId = STREAM_DEVICE_ID,
        ),
        "User-Agent" to userAgent,
    )

    /**
     * Audio tracks use the same title fallback as subtitles, with "Audio N" as the last resort,
     * and have no stream locator.
     */
    private fun PlaybackMediaStream.toAudioTrack(): AudioTrack? {
        val streamIndex = index ?: return null
        return AudioTrack(
            id = streamIndex.toString(),
            title = displayTitle.orEmpty().ifBlank { language.orEmpty().ifBlank { "Audio $streamIndex" } },
            language = language,
            isDefault = isDefault == true,
        )
    }

    /**
     * A stream needs both an index and a non-blank type to be kept. The real frame rate is
     * preferred over the average one.
     */
    private fun PlaybackMediaStream.toMediaStreamInfo(): PlaybackMediaStreamInfo? {
        val streamIndex = index ?: return null
        val streamType = type?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return PlaybackMediaStreamInfo(
            id = streamIndex,
            kind = streamType,
            codec = codec,
            language = language,
            displayTitle = displayTitle,
            isDefault = isDefault == true,
            isForced = isForced == true,
            isExternal = isExternal == true,
            bitrate = bitRate,
            width = width,
            height = height,
            videoRange = videoRange,
            profile = profile,
            frameRate = realFrameRate ?: averageFrameRate,
            bitDepth = bitDepth,
            channels = channels,
            channelLayout = channelLayout,
            sampleRate = sampleRate,
        )
    }

    private fun EmbySession.toPlaybackSessionRef(): PlaybackSessionRef = PlaybackSessionRef(
        serverUrl = serverUrl,
        userId = userId,
        serverId = serverId,
    )

    /**
     * Network and backend failures pass their own message through. The other cases map to fixed
     * user-facing texts.
     */
    private fun PlaybackFailure.toUserMessage(): String {
        return when (this) {
            PlaybackFailure.NoMediaSources -> "服务器没有返回可播放媒体源。"
            PlaybackFailure.UnsupportedMediaSource -> "当前媒体源不支持直连、直通或转码播放。"
            PlaybackFailure.Unauthorized -> "播放令牌已失效。"
            is PlaybackFailure.Network -> message
            is PlaybackFailure.Backend -> message
        }
    }

    private companion object {
        @Deprecated("Use the client-specific device Id configured for each provider.")
        const val STREAM_DEVICE_ID = "visink-android-tv"
    }
}
