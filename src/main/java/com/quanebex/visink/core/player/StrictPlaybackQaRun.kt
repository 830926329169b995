/*
 * Describes one strict QA run for a matrix row. validatePlaybackRequest throws
 * IllegalArgumentException for any request whose item, launch context, audio stream or subtitle
 * stream differs from the row. The factory methods create evidence accumulators bound either to
 * this run or to the row's picture plan and references.
 */
package com.quanebex.visink.core.player

import java.io.Serializable

data class StrictPlaybackQaRun(
    val row: StrictPlaybackMatrixRow,
    val startedAtEpochMs: Long,
    val pictureReferences: StrictPlaybackPictureReferenceSet? = null,
    val acceptanceFingerprint: String? = null,
    val canonicalRun: Boolean = false,
    val collectorSha256: String? = null,
    val routeEventFile: String? = null,
) : Serializable {
    init {
        require(startedAtEpochMs >= 0)
        // Picture references must belong to the content named by the row id's prefix.
        require(pictureReferences == null || pictureReferences.contentKey == row.id.substringBefore('.'))
    }

    fun validatePlaybackRequest(request: PlaybackRequest) {
        require(request.itemId == row.itemId) {
            "Strict playback row ${row.id} does not match playback item ${request.itemId}"
        }
        // A missing launch context is rejected before the stream checks, because those checks read
        // its fields.
        val launchContext = requireNotNull(request.launchContext) {
            "Strict playback row ${row.id} requires an explicit playback launch context"
        }
        require(launchContext.itemId == row.itemId) {
            "Strict playback row ${row.id} does not match launch-context item ${launchContext.itemId}"
        }
        // A row without an audio plan requires a null audio stream index; the subtitle check below
        // works the same way.
        require(launchContext.audioStreamIndex == row.audioPlan?.streamIndex) {
            "Strict playback row ${row.id} requires audio stream ${row.audioPlan?.streamIndex}"
        }
        require(launchContext.subtitleStreamIndex == row.subtitlePlan?.streamIndex) {
            "Strict playback row ${row.id} requires subtitle stream ${row.subtitlePlan?.streamIndex}"
        }
    }

    fun newEvidenceAccumulator(): StrictPlaybackEvidenceAccumulator {
        return StrictPlaybackEvidenceAccumulator(this)
    }

    fun newPictureEvidenceAccumulator(): StrictPlaybackPictureEvidenceAccumulator {
        return StrictPlaybackPictureEvidenceAccumulator(row.picturePlan, pictureReferences)
    }
}
