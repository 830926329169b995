/*
 * Records playback-quality samples from a Media3 player for strict QA checks. Analytics callbacks
 * store the decoder counters, the audio input format and a cue event count under one lock, while
 * an audio processor placed in the renderers factory watches the audio that reaches the sink. Each
 * capture call turns player state and current tracks into an observation, maps the selected audio
 * and text tracks to catalog ids, and adds a sample to a bounded queue. Decoder counts stay null
 * unless this listener is added to the player, and probe data needs the factory built by
 * createRenderersFactory.
 */
package com.quanebex.visink.ui.player

import android.content.Context
import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.text.CueGroup
import androidx.media3.exoplayer.DecoderCounters
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.analytics.AnalyticsListener
import com.quanebex.visink.core.player.PlaybackMediaStreamInfo
import com.quanebex.visink.core.player.PlaybackTrackFingerprint
import com.quanebex.visink.core.player.PlaybackTrackMappingCandidate
import com.quanebex.visink.core.player.PlaybackTrackMappingPolicy
import com.quanebex.visink.core.player.StrictPlaybackSample
import kotlin.collections.ArrayDeque

/**
 * The clock and the three catalog suppliers are read again on every recorded capture, so they may
 * return changing values during playback.
 */
internal class Media3StrictPlaybackTelemetry(
    private val elapsedRealtimeMs: () -> Long = SystemClock::elapsedRealtime,
    private val diagnostics: (String) -> Unit = {},
    private val maxSamples: Int = DEFAULT_MAX_SAMPLES,
    private val mediaStreamCatalog: () -> List<PlaybackMediaStreamInfo> = { emptyList() },
    private val requestedAudioCatalogId: () -> String? = { null },
    private val requestedSubtitleCatalogId: () -> String? = { null }
) : AnalyticsListener {
    // Guards the fields written from analytics callbacks: both counter references, the latest
    // audio format and the cue event count.
    private val stateLock = Any()
    // Holds at most maxSamples entries; when it is full, the oldest sample is dropped before a new
    // one is added.
    private val samples = ArrayDeque<StrictPlaybackSample>()
    // Keeps the live counter objects rather than copies, so each capture reads the current totals
    // through snapshot().
    private var videoDecoderCounters: DecoderCounters? = null
    private var audioDecoderCounters: DecoderCounters? = null
    // When set, this format is used ahead of the selected track's format for channels and sample
    // rate.
    private var latestAudioInputFormat: Format? = null
    private var lastObservedPositionMs: Long? = null
    // Once set it is never cleared, so later buffering captures are recorded as well.
    private var hasConfirmedAdvancement = false
    // Counts onCues callbacks, not individual cues.
    private var cueEventCount = 0L
    // Runs as an extra audio processor inside the renderers factory; its snapshot provides the
    // non-silent buffer count, channel count and sample rate.
    private val audioProbe = Media3StrictPlaybackAudioProbe()
    // Counts audio underruns and adds them to the decoder's lost-buffer count when snapshotted.
    private val audioLossProbe = Media3StrictPlaybackAudioLossProbe()

    init {
        // With zero, the eviction loop would call removeFirst on an empty deque and throw.
        require(maxSamples > 0)
    }

    fun createRenderersFactory(
        context: Context,
        hardwareDecodeEnabled: Boolean = true
    ): DefaultRenderersFactory {
        // The audio probe is only fed if the player is built with this factory.
        return Media3DecoderPolicy.createStrictQaRenderersFactory(
            context = context,
            hardwareDecodeEnabled = hardwareDecodeEnabled,
            extraAudioProcessors = arrayOf(audioProbe)
        )
    }

    fun capture(player: Player): StrictPlaybackSample? {
        return capture(
            playbackState = player.playbackState,
            currentPositionMs = player.currentPosition,
            observation = observationFor(player.currentTracks)
        )
    }

    // Takes explicit state so a sample can be built without a Player; the default observation
    // leaves every counter and track field at its default.
    internal fun capture(
        playbackState: Int,
        currentPositionMs: Long,
        observation: Media3StrictPlaybackObservation = Media3StrictPlaybackObservation()
    ): StrictPlaybackSample? {
        // Idle and ended states return null right away and do not touch the advancement gate.
        val buffering = when (playbackState) {
            Player.STATE_BUFFERING -> true
            Player.STATE_READY -> false
            else -> return null
        }
        // A negative position is stored as 0.
        val mediaPositionMs = currentPositionMs.coerceAtLeast(0L)
        // No samples are recorded until the position has been seen advancing while ready.
        if (!hasConfirmedAdvancement) {
            // Example: ready at 0 ms with no prior position stores 0 and returns null; ready at 0
            // again returns null; ready at 40 ms confirms advancement and records a sample. A
            // buffering capture before confirmation updates the stored position but still returns
            // null.
            val previousMediaPositionMs = lastObservedPositionMs
            lastObservedPositionMs = mediaPositionMs
            if (
                playbackState != Player.STATE_READY ||
                previousMediaPositionMs == null ||
                mediaPositionMs <= previousMediaPositionMs
            ) {
                return null
            }
            hasConfirmedAdvancement = true
        }
        // The clock is only read when a sample is actually recorded.
        val sample = StrictPlaybackSample(
            elapsedRealtimeMs = elapsedRealtimeMs(),
            mediaPositionMs = mediaPositionMs,
            backend = BACKEND_MEDIA3,
            isBuffering = buffering,
            droppedVideoFrames = observation.droppedVideoFrames,
            decodedVideoFrames = observation.decodedVideoFrames,
            displayedVideoFrames = observation.displayedVideoFrames,
            decodedAudioBuffers = observation.decodedAudioBuffers,
            renderedAudioBuffers = observation.renderedAudioBuffers,
            nonSilentAudioBuffers = observation.nonSilentAudioBuffers,
            lostAudioBuffers = observation.lostAudioBuffers,
            audioChannels = observation.audioChannels,
            audioSampleRateHz = observation.audioSampleRateHz,
            selectedAudioTrackId = observation.selectedAudioTrackId,
            selectedSubtitleTrackId = observation.selectedSubtitleTrackId,
            textTrackCount = observation.textTrackCount,
            cueEventCount = observation.cueEventCount
        )
        // A while loop rather than a single removal keeps the bound intact even if the deque
        // already holds too many entries.
        while (samples.size >= maxSamples) samples.removeFirst()
        samples.addLast(sample)
        // Only reports whether counters were present, not their values.
        diagnostics(
            "strict_sample backend=$BACKEND_MEDIA3 " +
                "wallMs=${sample.elapsedRealtimeMs} " +
                "positionMs=${sample.mediaPositionMs} " +
                "buffering=$buffering " +
                "videoCounters=${sample.decodedVideoFrames != null} " +
                "audioCounters=${sample.decodedAudioBuffers != null}"
        )
        return sample
    }

    override fun onVideoEnabled(eventTime: AnalyticsListener.EventTime, decoderCounters: DecoderCounters) {
        synchronized(stateLock) { videoDecoderCounters = decoderCounters }
    }

    override fun onVideoDisabled(eventTime: AnalyticsListener.EventTime, decoderCounters: DecoderCounters) {
        // Disable callbacks also store the counters, so final totals stay readable after the
        // renderer stops.
        synchronized(stateLock) { videoDecoderCounters = decoderCounters }
    }

    override fun onAudioEnabled(eventTime: AnalyticsListener.EventTime, decoderCounters: DecoderCounters) {
        synchronized(stateLock) { audioDecoderCounters = decoderCounters }
    }

    override fun onAudioDisabled(eventTime: AnalyticsListener.EventTime, decoderCounters: DecoderCounters) {
        synchronized(stateLock) { audioDecoderCounters = decoderCounters }
    }

    override fun onAudioInputFormatChanged(
        eventTime: AnalyticsListener.EventTime,
        format: Format,
        decoderReuseEvaluation: DecoderReuseEvaluation?
    ) {
        synchronized(stateLock) { latestAudioInputFormat = format }
    }

    override fun onCues(eventTime: AnalyticsListener.EventTime, cueGroup: CueGroup) {
        // The cue count is only written to diagnostics; the sample counts events.
        recordCues(size = cueGroup.cues.size)
    }

    internal fun recordCues(size: Int) {
        // The increment and the read happen under one lock, so the logged total matches this
        // event.
        val totalEvents = synchronized(stateLock) {
            cueEventCount += 1
            cueEventCount
        }
        diagnostics(
            "strict_cues " +
                "events=$totalEvents " +
                "size=$size"
        )
    }

    override fun onAudioUnderrun(
        eventTime: AnalyticsListener.EventTime,
        bufferSize: Int,
        bufferSizeMs: Long,
        elapsedSinceLastFeedMs: Long
    ) {
        // Each underrun is added to the lost-buffer figure of later captures.
        audioLossProbe.recordUnderrun()
        diagnostics(
            "strict_audio_underrun " +
                "bufferSize=$bufferSize " +
                "bufferSizeMs=$bufferSizeMs " +
                "elapsedSinceLastFeedMs=$elapsedSinceLastFeedMs"
        )
    }

    // Returns a copy, so later captures do not change a list already handed out.
    fun samples(): List<StrictPlaybackSample> = samples.toList()

    private fun observationFor(tracks: Tracks): Media3StrictPlaybackObservation {
        val videoCounters: DecoderCounterSnapshot?
        val audioCounters: DecoderCounterSnapshot?
        val audioFormat: Format?
        synchronized(stateLock) {
            videoCounters = videoDecoderCounters.snapshot()
            audioCounters = audioDecoderCounters.snapshot()
            audioFormat = latestAudioInputFormat
        }
        val selectedAudioFormats = selectedFormats(tracks, C.TRACK_TYPE_AUDIO)
        val selectedTextFormats = selectedFormats(tracks, C.TRACK_TYPE_TEXT)
        // Null when no audio track or more than one audio track is selected.
        val selectedAudioFormat = selectedAudioFormats.singleOrNull()
        val audioProbeSnapshot = audioProbe.snapshot()
        // The decoder's input format wins; the selected track format is only a fallback.
        val finalAudioFormat = audioFormat ?: selectedAudioFormat
        val audioCandidates = mappingCandidates(tracks, C.TRACK_TYPE_AUDIO)
        val textCandidates = mappingCandidates(tracks, C.TRACK_TYPE_TEXT)
        // Catalog entries are filtered by kind, ignoring case; the supplier is called again
        // separately for subtitles.
        val audioMediaStreams = mediaStreamCatalog()
            .filter { it.kind.equals("Audio", ignoreCase = true) }
        val selectedAudioMappingIndex = selectedMappingIndex(tracks, C.TRACK_TYPE_AUDIO)
        val requestedAudioId = requestedAudioCatalogId()
        val selectedAudioCatalogId = PlaybackTrackMappingPolicy.catalogIdForSelectedMedia3Stream(
            selectedMedia3Id = selectedAudioFormats.singleTrackId(),
            catalogStreams = audioMediaStreams,
            media3Candidates = audioCandidates,
            selectedCandidateIndex = selectedAudioMappingIndex,
            requestedCatalogId = requestedAudioId
        )
        diagnostics(
            "strict_audio_map " +
                "id=$selectedAudioCatalogId " +
                "catalog=${audioMediaStreams.size} " +
                "requested=$requestedAudioId " +
                "selIdx=$selectedAudioMappingIndex " +
                "candidates=${
                    audioCandidates.joinToString { 
                        "${it.media3Id}:${it.isSupported}" 
                    }
                }"
        )
        val decoderChannels = finalAudioFormat?.channelCount?.knownMedia3Value()
        val selectedTrackChannels = selectedAudioFormat?.channelCount?.knownMedia3Value()
        // The mapped id must parse as an integer, and a channel count of zero or less is treated
        // as unknown.
        val catalogChannels = selectedAudioCatalogId?.toIntOrNull()
            ?.let { id -> audioMediaStreams.firstOrNull { it.id == id }?.channels }
            ?.takeIf { it > 0 }
        // Catalog channel count wins when it is stereo or less, or when the selected track doesn't report a larger layout.
        val bitstreamChannels = when {
            // Example: catalog 2 and track 6 gives 2; catalog 6 and track 8 gives 6; catalog 6 and
            // track 2 gives 2 from the track; no catalog value gives the track's count.
            catalogChannels != null && catalogChannels <= 2 ->
                catalogChannels
            (selectedTrackChannels == null || selectedTrackChannels > 2) &&
                catalogChannels != null ->
                catalogChannels
            else ->
                selectedTrackChannels
        }
        diagnostics(
            "strict_audio_channels " +
                "decoder=$decoderChannels " +
                "selected=$selectedTrackChannels " +
                "catalog=$catalogChannels " +
                "bitstream=$bitstreamChannels " +
                "probe=${audioProbeSnapshot.channelCount}"
        )
        // Without audio counters, only underruns count as lost buffers.
        val selectedAudioLostBufferCount = audioCounters?.lostBuffers ?: 0L
        // Decoded video frames come from queued input buffers; the sample rate takes the probe's
        // value first, then the format's.
        return Media3StrictPlaybackObservation(
            droppedVideoFrames = videoCounters?.droppedBuffers,
            decodedVideoFrames = videoCounters?.queuedInputBuffers,
            displayedVideoFrames = videoCounters?.renderedOutputBuffers,
            decodedAudioBuffers = audioCounters?.queuedInputBuffers,
            renderedAudioBuffers = audioCounters?.renderedOutputBuffers,
            nonSilentAudioBuffers = audioProbeSnapshot.nonSilentBufferCount,
            lostAudioBuffers = audioLossProbe.snapshot(selectedAudioLostBufferCount),
            audioChannels = resolveObservedAudioChannels(
                decoderChannels = decoderChannels,
                probeChannels = audioProbeSnapshot.channelCount,
                bitstreamChannels = bitstreamChannels
            ),
            audioSampleRateHz = audioProbeSnapshot.sampleRateHz ?: finalAudioFormat?.sampleRate?.knownMedia3Value(),
            selectedAudioTrackId = selectedAudioCatalogId,
            selectedSubtitleTrackId = PlaybackTrackMappingPolicy.catalogIdForSelectedMedia3Stream(
                selectedMedia3Id = selectedTextFormats.singleTrackId(),
                catalogStreams = mediaStreamCatalog()
                    .filter { it.kind.equals("Subtitle", ignoreCase = true) },
                media3Candidates = textCandidates,
                selectedCandidateIndex = selectedMappingIndex(tracks, C.TRACK_TYPE_TEXT),
                requestedCatalogId = requestedSubtitleCatalogId()
            ),
            textTrackCount = textCandidates.size,
            cueEventCount = synchronized(stateLock) { cueEventCount }
        )
    }

    // ensureUpdated runs before reading so the copied Int counts are current; they are widened to
    // Long.
    private fun DecoderCounters?.snapshot(): DecoderCounterSnapshot? {
        val counters = this ?: return null
        counters.ensureUpdated()
        return DecoderCounterSnapshot(
            queuedInputBuffers = counters.queuedInputBufferCount.toLong(),
            renderedOutputBuffers = counters.renderedOutputBufferCount.toLong(),
            droppedBuffers = counters.droppedBufferCount.toLong(),
            lostBuffers = counters.strictAudioLostBufferCount()
        )
    }

    // Collects selected formats from every group of the given type, in group order.
    private fun selectedFormats(tracks: Tracks, trackType: Int): List<Format> {
        return tracks.groups.flatMap { group ->
            if (group.type != trackType) return@flatMap emptyList()
            (0 until group.length)
                .filter(group::isTrackSelected)
                .map(group::getTrackFormat)
        }
    }

    private fun List<Format>.singleTrackId(): String? {
        // Blank ids are dropped and repeats collapse, so two selected formats with the same id
        // still give that id, while two different ids give null.
        return mapNotNull { format -> format.id.takeUnless { it.isNullOrBlank() } }
            .distinct()
            .singleOrNull()
    }

    // Numbers every track of the type across groups, selected or not. Example: groups of 2 and 3
    // tracks with the second track of the second group selected gives index 3. Returns null when
    // zero or several tracks are selected.
    private fun selectedMappingIndex(tracks: Tracks, trackType: Int): Int? {
        var mappingIndex = 0
        val selectedIndexes = buildList {
            tracks.groups
                .filter { it.type == trackType }
                .forEach { group ->
                    repeat(group.length) { trackIndex ->
                        if (group.isTrackSelected(trackIndex)) add(mappingIndex)
                        mappingIndex += 1
                    }
                }
        }
        return selectedIndexes.singleOrNull()
    }

    // Lists every track of the type in the same order used by selectedMappingIndex, so that index
    // points into this list.
    private fun mappingCandidates(
        tracks: Tracks,
        trackType: Int
    ): List<PlaybackTrackMappingCandidate> {
        return tracks.groups
            .filter { it.type == trackType }
            .flatMap { group ->
                (0 until group.length).map { trackIndex ->
                    val format = group.getTrackFormat(trackIndex)
                    // The codec is the sample MIME type, or the codecs string when that is
                    // missing.
                    PlaybackTrackMappingCandidate(
                        media3Id = format.id,
                        isSupported = group.isTrackSupported(trackIndex),
                        fingerprint = PlaybackTrackFingerprint(
                            codec = format.sampleMimeType ?: format.codecs,
                            language = format.language,
                            channels = format.channelCount.knownMedia3Value(),
                            sampleRate = format.sampleRate.knownMedia3Value(),
                            displayTitle = format.label
                        )
                    )
                }
            }
    }

    // Turns Media3's NO_VALUE marker into null.
    private fun Int.knownMedia3Value(): Int? = takeIf { it != Format.NO_VALUE }

    private data class DecoderCounterSnapshot(
        val queuedInputBuffers: Long,
        val renderedOutputBuffers: Long,
        val droppedBuffers: Long,
        val lostBuffers: Long
    )

    companion object {
        /**
         * Written into every sample and diagnostics line to name the backend.
         */
        const val BACKEND_MEDIA3 = "media3"
        private const val DEFAULT_MAX_SAMPLES = 256
    }
}

/** The stream's own layout first, then what the decoder reported, then what the sink saw. */
internal fun resolveObservedAudioChannels(decoderChannels: Int?, probeChannels: Int?, bitstreamChannels: Int?): Int? =
    bitstreamChannels ?: decoderChannels ?: probeChannels

/**
 * Lost audio buffers are taken to be the audio decoder's dropped buffer count.
 */
internal fun DecoderCounters.strictAudioLostBufferCount(): Long = droppedBufferCount.toLong()
