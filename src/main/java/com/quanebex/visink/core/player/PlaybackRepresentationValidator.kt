/*
 * Checks whether an origin response really serves the requested byte range of the same
 * representation, and returns Accepted or a Rejected reason. Checks run in a fixed order and the
 * first failure wins: status, conflicting lengths, status-specific range and body checks, then
 * comparison with the previous identity. Every rejection is built by rejected(), which also asks
 * the caller to invalidate reusable spans.
 */
package com.quanebex.visink.core.player

object PlaybackRepresentationValidator {
    fun validate(
        requested: PlaybackByteRange,
        previousIdentity: PlaybackRepresentationIdentity?,
        response: PlaybackOriginRangeResponse,
    ): PlaybackRangeValidation {
        if (response.statusCode == 416) {
            return rejected(PlaybackRangeRejectionReason.RangeNotSatisfiable)
        }
        // A full body cannot serve a range that starts after 0, for example a start of 500.
        if (requested.startInclusive > 0L && response.statusCode == 200) {
            return rejected(PlaybackRangeRejectionReason.FullBodyForNonZeroRange)
        }
        // Only 200 and 206 continue; any other status is reported as a range problem.
        if (response.statusCode !in setOf(200, 206)) {
            return rejected(PlaybackRangeRejectionReason.MissingOrWrongContentRange)
        }
        if (
            response.totalLength != null &&
            response.identity.totalLength != null &&
            response.totalLength != response.identity.totalLength
        ) {
            return rejected(PlaybackRangeRejectionReason.KnownLengthChanged)
        }

        // A 200 passes only if the request was exactly 0 to the known total. For example,
        // requesting 0–1000 of a 2000-byte total is rejected.
        if (response.statusCode == 200) {
            val total = response.totalLength ?: response.identity.totalLength
            if (
                total == null ||
                requested.startInclusive != 0L ||
                requested.endExclusive != total
            ) {
                return rejected(PlaybackRangeRejectionReason.FullBodyForPartialRange)
            }
            if (response.bodyLength != null && response.bodyLength != requested.length) {
                return rejected(PlaybackRangeRejectionReason.BodyLengthMismatch)
            }
        }

        // A 206 must echo the exact requested bounds, not just overlap them.
        if (response.statusCode == 206) {
            val actual = response.range
                ?: return rejected(PlaybackRangeRejectionReason.MissingOrWrongContentRange)
            if (
                actual.startInclusive != requested.startInclusive ||
                actual.endExclusive != requested.endExclusive
            ) {
                return rejected(PlaybackRangeRejectionReason.MissingOrWrongContentRange)
            }
            if (response.bodyLength != null && response.bodyLength != actual.length) {
                return rejected(PlaybackRangeRejectionReason.BodyLengthMismatch)
            }
        }

        // With no previous identity, this first response is accepted without the representation
        // comparison.
        previousIdentity?.let { previous ->
            if (
                previous.totalLength != null &&
                response.totalLength != null &&
                previous.totalLength != response.totalLength
            ) {
                return rejected(PlaybackRangeRejectionReason.KnownLengthChanged)
            }
            if (!previous.sameRepresentation(response.identity)) {
                return rejected(PlaybackRangeRejectionReason.RepresentationChanged)
            }
        }
        return PlaybackRangeValidation.Accepted
    }

    /**
     * All rejection paths share this flag, so spans cached earlier are invalidated whatever the
     * reason.
     */
    private fun rejected(reason: PlaybackRangeRejectionReason) = PlaybackRangeValidation.Rejected(
        reason = reason,
        invalidateReusableSpans = true,
    )
}
