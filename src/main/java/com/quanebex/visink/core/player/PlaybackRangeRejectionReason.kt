/*
 * Names why an origin range response was refused during validation.
 */
package com.quanebex.visink.core.player

enum class PlaybackRangeRejectionReason {
    RangeNotSatisfiable,
    FullBodyForNonZeroRange,
    FullBodyForPartialRange,
    MissingOrWrongContentRange,
    BodyLengthMismatch,
    RepresentationChanged,
    KnownLengthChanged
}
