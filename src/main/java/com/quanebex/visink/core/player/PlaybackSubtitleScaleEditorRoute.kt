/*
 * Marks whether the subtitle scale editor is shown or hidden.
 */
package com.quanebex.visink.core.player

internal enum class PlaybackSubtitleScaleEditorRoute {
    Closed,
    Open,
}
