/*
 * Maps a stream id from the server's catalog to an index in a list of Media3 track candidates, and
 * maps a selected Media3 track back to a catalog id. The forward path first looks for exact id
 * matches, where the id is equal or is the part after the last colon. It then tries fingerprint
 * comparison of codec, language, channels, sample rate and title, then subtitle codec heuristics,
 * and finally a one-stream, one-candidate fallback. The reverse functions use the same id-suffix
 * and fingerprint rules. The object holds no mutable state, so calls can come in any order.
 */
package com.quanebex.visink.core.player

import java.util.Locale

object PlaybackTrackMappingPolicy {
    /**
     * Passes an empty catalog, so the singleton fallback can never apply. Only a single exact id
     * match on a supported candidate gives an index.
     */
    fun subtitleCandidateIndex(
        targetEmbyStreamId: String,
        media3Candidates: List<PlaybackTrackMappingCandidate>,
    ): Int? {
        return exactOrSingletonCandidateIndex(
            targetEmbyStreamId = targetEmbyStreamId,
            catalogIds = emptyList(),
            media3Candidates = media3Candidates,
        )
    }

    /**
     * Uses the full catalog, so fingerprint and subtitle heuristics can resolve tracks whose
     * Media3 ids do not carry the catalog id.
     */
    fun subtitleCandidateIndex(
        targetEmbyStreamId: String,
        catalogStreams: List<PlaybackMediaStreamInfo>,
        media3Candidates: List<PlaybackTrackMappingCandidate>,
    ): Int? {
        return mappedCandidateIndex(
            targetEmbyStreamId = targetEmbyStreamId,
            catalogStreams = catalogStreams,
            media3Candidates = media3Candidates,
        )
    }

    /**
     * Falls back to the only supported candidate only when the catalog holds exactly one id and
     * that id is the target.
     */
    fun audioCandidateIndex(
        targetEmbyStreamId: String,
        embyAudioStreamIds: List<String>,
        media3Candidates: List<PlaybackTrackMappingCandidate>,
    ): Int? {
        return exactOrSingletonCandidateIndex(
            targetEmbyStreamId = targetEmbyStreamId,
            catalogIds = embyAudioStreamIds,
            media3Candidates = media3Candidates,
        )
    }

    fun audioCandidateIndexForStreams(
        targetEmbyStreamId: String,
        catalogStreams: List<PlaybackMediaStreamInfo>,
        media3Candidates: List<PlaybackTrackMappingCandidate>,
    ): Int? {
        return mappedCandidateIndex(
            targetEmbyStreamId = targetEmbyStreamId,
            catalogStreams = catalogStreams,
            media3Candidates = media3Candidates,
        )
    }

    /**
     * Reverse mapping from a selected Media3 id to a catalog id. A null or blank id gives null.
     * Without an exact id or suffix match, it answers only in a fully unambiguous case. For
     * example, catalog ["7"] with one supported candidate selected gives "7".
     */
    fun catalogIdForSelectedMedia3Track(
        selectedMedia3Id: String?,
        catalogIds: List<String>,
        media3Candidates: List<PlaybackTrackMappingCandidate>,
    ): String? {
        val id = selectedMedia3Id?.takeIf(String::isNotBlank) ?: return null
        catalogIds.exactCatalogId(id)?.let { return it }
        // If two candidates share the id, singleOrNull gives null and the singleton fallback is
        // skipped.
        val selectedCandidate = media3Candidates.singleOrNull { candidate ->
            candidate.media3Id == id
        }
        if (
            selectedCandidate != null &&
            selectedCandidate.isSupported &&
            media3Candidates.count(PlaybackTrackMappingCandidate::isSupported) == 1 &&
            catalogIds.size == 1
        ) {
            return catalogIds.single()
        }
        return null
    }

    /**
     * The candidate index comes from the selected id when exactly one candidate carries it,
     * otherwise from selectedCandidateIndex. A valid requestedCatalogId can win when only one
     * candidate exists. Otherwise the fingerprint result or the singleton fallback decides.
     */
    fun catalogIdForSelectedMedia3Stream(
        selectedMedia3Id: String?,
        catalogStreams: List<PlaybackMediaStreamInfo>,
        media3Candidates: List<PlaybackTrackMappingCandidate>,
        selectedCandidateIndex: Int? = null,
        requestedCatalogId: String? = null,
    ): String? {
        val id = selectedMedia3Id?.takeIf(String::isNotBlank)
        val matchedCandidateIndex = id?.let { selectedId ->
            media3Candidates.indices.singleOrNull { index ->
                media3Candidates[index].media3Id == selectedId
            }
        }
        val resolvedCandidateIndex = matchedCandidateIndex ?: selectedCandidateIndex
        val catalogIds = catalogStreams.map { stream -> stream.id.toString() }
        val selectedId = id
        // The id-text match is tried only when the selected id names a known candidate, so a stale
        // id cannot match a catalog entry by accident.
        if (selectedId != null && matchedCandidateIndex != null) {
            catalogIds.exactCatalogId(selectedId)?.let { return it }
        }
        // An out-of-range caller index is ignored rather than throwing, and control falls through
        // to the requested or singleton fallback.
        if (resolvedCandidateIndex != null && resolvedCandidateIndex in media3Candidates.indices) {
            val candidate = media3Candidates[resolvedCandidateIndex]
            val matchingStreams = catalogStreams.filter { stream ->
                fingerprintsMatch(stream.fingerprint(), candidate.fingerprint)
            }
            // The result counts only when exactly one catalog stream matches the candidate's
            // fingerprint. Two identical-looking streams leave it null.
            val candidateCatalogId = matchingStreams.singleOrNull()?.id?.toString()
            if (candidateCatalogId != null) {
                val safeRequestedCatalogId = requestedCatalogId?.takeIf(catalogIds::contains)
                // With a single live candidate, a requested id that exists in the catalog
                // overrides the fingerprint guess. For example, if the requested id is "4", the
                // fingerprint points at "3" and there is one candidate, the result is "4".
                return if (
                    safeRequestedCatalogId != null &&
                    safeRequestedCatalogId != candidateCatalogId &&
                    media3Candidates.size == 1
                ) {
                    safeRequestedCatalogId
                } else {
                    candidateCatalogId
                }
            }
        }
        return catalogIds.requestedOrSingletonCatalogId(
            requestedCatalogId = requestedCatalogId,
            uniqueLive = media3Candidates.size == 1,
            media3CandidateCount = media3Candidates.size,
        )
    }

    /**
     * Returns the requested id if the list contains it and either there is one live candidate or
     * there are fewer candidates than catalog ids. Otherwise it returns the list's only element.
     * For example, ["3","4"] with requested "4" and one candidate gives "4". The same input with
     * two candidates gives null, because 2 is not less than 2 and the list has two elements.
     */
    private fun List<String>.requestedOrSingletonCatalogId(
        requestedCatalogId: String?,
        uniqueLive: Boolean,
        media3CandidateCount: Int = if (uniqueLive) 1 else 0,
    ): String? {
        val safeRequestedCatalogId = requestedCatalogId?.takeIf(::contains)
        if (safeRequestedCatalogId != null) {
            if (uniqueLive || media3CandidateCount < size) {
                return safeRequestedCatalogId
            }
        }
        return singleOrNull()
    }

    /**
     * Removes disabledId (default -1), then returns the first playable id whose decimal text
     * equals targetId. For example, target "5" with playable ids [2,5] gives 5.
     */
    fun playableTrackId(
        targetId: String,
        catalogIds: List<String>,
        playableIds: List<Int>,
        disabledId: Int = -1,
    ): Int? {
        val safePlayableIds = playableIds.filter { playableId -> playableId != disabledId }
        safePlayableIds.firstOrNull { playableId -> playableId.toString() == targetId }
            ?.let { directId ->
                return directId
            }
        // Both conditions together mean the catalog is exactly [targetId]. For example, target
        // "9", catalog ["9"] and playable ids [3,-1] give 3, since -1 was filtered out.
        if (catalogIds.count { catalogId -> catalogId == targetId } == 1 && catalogIds.size == 1) {
            return safePlayableIds.singleOrNull()
        }
        return null
    }

    /**
     * Resolution steps run in a fixed order, and the first step that decides returns.
     */
    private fun mappedCandidateIndex(
        targetEmbyStreamId: String,
        catalogStreams: List<PlaybackMediaStreamInfo>,
        media3Candidates: List<PlaybackTrackMappingCandidate>,
    ): Int? {
        val exactMatches = exactCandidateIndexes(targetEmbyStreamId, media3Candidates)
        // Any exact match ends the search. Several matches, or an unsupported one, give null
        // without trying metadata.
        if (exactMatches.isNotEmpty()) {
            return exactMatches.singleOrNull()?.takeIf { index -> media3Candidates[index].isSupported }
        }
        // The target must appear exactly once in the catalog, or nothing can be compared.
        val sourceStream = catalogStreams.singleOrNull { stream -> stream.id.toString() == targetEmbyStreamId }
            ?: return null
        // Exactly one supported candidate may match the source fingerprint.
        val metadataMatches = media3Candidates.indices.filter { index ->
            media3Candidates[index].isSupported &&
                fingerprintsMatch(sourceStream.fingerprint(), media3Candidates[index].fingerprint)
        }.singleOrNull()
        if (metadataMatches != null) {
            // The reverse check makes sure the candidate matches no other catalog stream. Two
            // streams with the same codec and language would both match, and the result would be
            // ambiguous.
            val candidateStreams = catalogStreams.filter { stream ->
                fingerprintsMatch(stream.fingerprint(), media3Candidates[metadataMatches].fingerprint)
            }
            if (candidateStreams.singleOrNull()?.id == sourceStream.id) {
                return metadataMatches
            }
        }
        // Subtitle-specific heuristics run only after fingerprint matching has failed.
        inBandCandidateIndex(sourceStream, catalogStreams, media3Candidates)?.let { return it }
        sidecarFallbackIndex(sourceStream, media3Candidates)?.let { return it }

        // Last resort, used only when the catalog has a single stream and exactly one candidate is
        // supported.
        val supported = media3Candidates.indices.filter { index -> media3Candidates[index].isSupported }
        return supported.takeIf { catalogStreams.size == 1 }?.singleOrNull()
    }

    /**
     * A single exact match on a supported candidate wins. Otherwise the only supported candidate
     * is used when the catalog is exactly [target].
     */
    private fun exactOrSingletonCandidateIndex(
        targetEmbyStreamId: String,
        catalogIds: List<String>,
        media3Candidates: List<PlaybackTrackMappingCandidate>,
    ): Int? {
        val exactMatches = exactCandidateIndexes(targetEmbyStreamId, media3Candidates)
        if (exactMatches.isNotEmpty()) {
            return exactMatches.singleOrNull()?.takeIf { index -> media3Candidates[index].isSupported }
        }
        val supported = media3Candidates.indices.filter { index -> media3Candidates[index].isSupported }
        return supported.takeIf {
            catalogIds.count { catalogId -> catalogId == targetEmbyStreamId } == 1 &&
                catalogIds.size == 1
        }?.singleOrNull()
    }

    /**
     * Ids that start with "sidecar:" never match. Other ids match when they are equal to the
     * target or their part after the last colon is. For example, "0:3" matches "3" but "sidecar:3"
     * does not.
     */
    private fun exactCandidateIndexes(
        targetEmbyStreamId: String,
        media3Candidates: List<PlaybackTrackMappingCandidate>,
    ): List<Int> {
        return media3Candidates.indices.filter { index ->
            val media3Id = media3Candidates[index].media3Id
            if (media3Id?.startsWith("sidecar:") == true) {
                return@filter false
            }
            media3Id == targetEmbyStreamId ||
                media3Id?.contains(':') == true &&
                media3Id.substringAfterLast(':') == targetEmbyStreamId
        }
    }

    /**
     * Applies the suffix rule in reverse, and exactly one catalog id must qualify.
     */
    private fun List<String>.exactCatalogId(selectedMedia3Id: String): String? {
        return singleOrNull { catalogId ->
            catalogId == selectedMedia3Id ||
                selectedMedia3Id.contains(':') &&
                selectedMedia3Id.substringAfterLast(':') == catalogId
        }
    }

    /**
     * Builds a comparable fingerprint from the five catalog stream fields that candidates also
     * carry.
     */
    private fun PlaybackMediaStreamInfo.fingerprint(): PlaybackTrackFingerprint {
        return PlaybackTrackFingerprint(
            codec = codec,
            language = language,
            channels = channels,
            sampleRate = sampleRate,
            displayTitle = displayTitle,
        )
    }

    /**
     * Compares a field only when both sides have a usable value: normalized text that is not null,
     * or channels and sample rate above zero. Any compared mismatch rejects.
     */
    private fun fingerprintsMatch(
        catalog: PlaybackTrackFingerprint,
        candidate: PlaybackTrackFingerprint,
    ): Boolean {
        val checks = buildList {
            comparable(canonicalCodec(catalog.codec), canonicalCodec(candidate.codec))
                ?.let { matches -> add("codec" to matches) }
            comparable(
                canonicalLanguage(catalog.language),
                canonicalLanguage(candidate.language),
            )?.let { matches -> add("language" to matches) }
            comparable(
                catalog.channels?.takeIf { channels -> channels > 0 },
                candidate.channels?.takeIf { channels -> channels > 0 },
            )?.let { matches -> add("channels" to matches) }
            comparable(
                catalog.sampleRate?.takeIf { sampleRate -> sampleRate > 0 },
                candidate.sampleRate?.takeIf { sampleRate -> sampleRate > 0 },
            )?.let { matches -> add("sampleRate" to matches) }
            comparable(
                normalizedText(catalog.displayTitle),
                normalizedText(candidate.displayTitle),
            )?.let { matches -> add("displayTitle" to matches) }
        }
        // A single differing field rules the pair out, however many other fields agree.
        if (checks.any { (_, matches) -> !matches }) return false

        val comparedFields = checks.map { (field) -> field }.toSet()
        // Acceptance needs at least two compared fields, and either codec among them, or both
        // language and title, or three or more fields. For example, language plus channels alone
        // is rejected, while codec plus language is accepted.
        return comparedFields.size >= 2 &&
            (
                "codec" in comparedFields ||
                    comparedFields.containsAll(setOf("language", "displayTitle")) ||
                    comparedFields.size >= 3
            )
    }

    /**
     * Null means "not compared", so a missing value never counts as a mismatch.
     */
    private fun <T> comparable(left: T?, right: T?): Boolean? {
        return if (left != null && right != null) left == right else null
    }

    /**
     * Folds container, MIME and codec-string variants to one name. For example, "mp4a.40.2"
     * becomes "mp4a402", which starts with mp4a and gives "aac". Unknown codecs stay in normalized
     * form, so they match only if their normalized forms are identical.
     */
    private fun canonicalCodec(codec: String?): String? {
        val normalized = normalizedText(codec)?.replace("/", "") ?: return null
        return when {
            normalized in setOf("aac", "audiomp4alatm") || normalized.startsWith("mp4a") -> {
                "aac"
            }

            normalized in setOf("ac3", "audioac3") -> "ac3"
            normalized in setOf("eac3", "eac3joc", "audioeac3", "audioeac3joc") -> "eac3"
            normalized in setOf("truehd", "mlp", "audiotruehd") -> "truehd"
            normalized in setOf("dts", "dca", "audiovnddts") -> "dts"
            normalized in setOf("dtshd", "dtsma", "audiovnddtshd") -> "dtshd"
            normalized in setOf("h264", "avc", "videoavc") || normalized.startsWith("avc1") -> {
                "h264"
            }

            normalized in setOf("h265", "hevc", "videohevc") ||
                normalized.startsWith("hev1") ||
                normalized.startsWith("hvc1") -> {
                "hevc"
            }

            normalized in setOf("subrip", "srt", "applicationxsubrip") -> "srt"
            normalized in setOf("vtt", "textvtt") -> "vtt"
            normalized in setOf("movtext", "tx3g", "applicationxquicktimetx3g") -> "tx3g"
            // The substring test also catches longer strings that contain "cea608".
            normalized in setOf(
                "cea608",
                "eia608",
                "applicationcea608",
                "applicationmp4cea608",
            ) ||
                "cea608" in normalized -> {
                "cea608"
            }

            normalized in setOf("cea708", "eia708", "applicationcea708") ||
                "cea708" in normalized -> {
                "cea708"
            }

            normalized in setOf("dvbsub", "dvbsubtitle", "applicationdvbsubs") -> "dvbsub"
            normalized in setOf(
                "pgs",
                "pgssub",
                "hdmvpgs",
                "hdmvpgssubtitle",
                "applicationpgs",
            ) -> "pgs"

            else -> normalized
        }
    }

    /**
     * Applies only when PlaybackSubtitleDeliveryPolicy.isInBandText accepts the target codec, and
     * the target's canonical codec must be unique among in-band text streams in the catalog.
     */
    private fun inBandCandidateIndex(
        target: PlaybackMediaStreamInfo,
        catalogStreams: List<PlaybackMediaStreamInfo>,
        media3Candidates: List<PlaybackTrackMappingCandidate>,
    ): Int? {
        if (!PlaybackSubtitleDeliveryPolicy.isInBandText(target.codec)) return null
        val targetCodec = canonicalCodec(target.codec) ?: return null
        val sourcesWithCodec = catalogStreams.count { stream ->
            PlaybackSubtitleDeliveryPolicy.isInBandText(stream.codec) &&
                canonicalCodec(stream.codec) == targetCodec
        }
        if (sourcesWithCodec != 1) return null
        val matches = media3Candidates.indices.filter { index ->
            val candidate = media3Candidates[index]
            candidate.isSupported &&
                PlaybackSubtitleDeliveryPolicy.isInBandText(candidate.fingerprint.codec) &&
                canonicalCodec(candidate.fingerprint.codec) == targetCodec
        }
        // When several supported candidates share the codec, the lowest index is taken. No
        // candidates give null.
        return matches.singleOrNull() ?: matches.minOrNull()
    }

    /**
     * For an in-band text target, uses the one supported candidate whose codec isSidecarText
     * accepts, and only when exactly one such candidate exists.
     */
    private fun sidecarFallbackIndex(
        target: PlaybackMediaStreamInfo,
        media3Candidates: List<PlaybackTrackMappingCandidate>,
    ): Int? {
        if (!PlaybackSubtitleDeliveryPolicy.isInBandText(target.codec)) return null
        val sidecarCandidates = media3Candidates.indices.filter { index ->
            val candidate = media3Candidates[index]
            candidate.isSupported &&
                PlaybackSubtitleDeliveryPolicy.isSidecarText(candidate.fingerprint.codec)
        }
        return sidecarCandidates.singleOrNull()
    }

    private fun canonicalLanguage(language: String?): String? {
        val normalized = normalizedText(language) ?: return null
        // Undefined languages are treated as absent, so they are skipped rather than counted as a
        // mismatch.
        if (normalized == "und" || normalized == "unknown") return null
        // Known aliases come first, then, for anything other than a three-letter code, a two-letter
        // prefix if it is a listed ISO 639-1 code. For example, "english" gives "en" and "rus"
        // gives "ru"; anything else is kept as is.
        return LANGUAGE_ALIASES[normalized]
            ?: normalized.takeIf { it.length != 3 }?.take(2)?.takeIf(ISO_639_1::contains)
            ?: normalized
    }

    /**
     * Trims, lowercases with the root locale and keeps only letters and digits. For example, "
     * E-AC-3 " becomes "eac3". An empty result becomes null, so the field is not compared.
     */
    private fun normalizedText(text: String?): String? {
        return text
            ?.trim()
            ?.lowercase(Locale.ROOT)
            ?.filter(Char::isLetterOrDigit)
            ?.takeIf(String::isNotEmpty)
    }

    /**
     * Maps three-letter and common short forms to two-letter codes, so "ger" and "de" compare
     * equal.
     */
    private val LANGUAGE_ALIASES = mapOf(
        "eng" to "en",
        "en" to "en",
        "jpn" to "ja",
        "ja" to "ja",
        "jp" to "ja",
        "zho" to "zh",
        "chi" to "zh",
        "cmn" to "zh",
        "zh" to "zh",
        "kor" to "ko",
        "ko" to "ko",
        "fra" to "fr",
        "fre" to "fr",
        "fr" to "fr",
        "deu" to "de",
        "ger" to "de",
        "de" to "de",
        "spa" to "es",
        "es" to "es",
        "por" to "pt",
        "pt" to "pt",
        "rus" to "ru",
        "ita" to "it",
        "ara" to "ar",
        "hin" to "hi",
        "tha" to "th",
        "vie" to "vi",
        "nld" to "nl",
        "dut" to "nl",
        "swe" to "sv",
        "pol" to "pl",
        "tur" to "tr",
        "ces" to "cs",
        "cze" to "cs",
        "ukr" to "uk",
        "ell" to "el",
        "gre" to "el",
        "heb" to "he",
        "ind" to "id",
        "msa" to "ms",
        "may" to "ms",
        "ron" to "ro",
        "rum" to "ro",
        "hun" to "hu",
        "fin" to "fi",
        "dan" to "da",
        "nor" to "no",
        "nob" to "nb",
    )

    /**
     * Lists the two-letter codes that the prefix fallback may return. For example, "japanese"
     * gives "ja".
     */
    private val ISO_639_1 = setOf(
        "en", "ja", "zh", "ko", "fr", "de", "es", "pt", "ru", "it", "ar", "hi",
        "th", "vi", "nl", "sv", "pl", "tr", "cs", "uk", "el", "he", "id", "ms",
        "ro", "hu", "fi", "da", "no", "nb",
    )
}
