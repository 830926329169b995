/*
 * Categories of backend failure, from authentication and network problems to decoder errors.
 */
package com.quanebex.visink.core.player

enum class PlaybackBackendFailureKind {
    Authentication,
    Network,
    Timeout,
    UnsupportedFormat,
    Extractor,
    DecoderInitialization,
    DecoderRuntime,
    OtherBackend,
}
