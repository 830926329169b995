package com.quanebex.visink.core.player

enum class PlaybackSubtitleDeliveryPreference {
    /** Deliver the subtitle as a sidecar. */
    Automatic,

    /** Have the server burn the subtitle into the stream. */
    ServerBurnIn,

    /** Render the subtitle natively. */
    NativeRender,
}
