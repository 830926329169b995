/*
 * Reasons carried by EditorClosed when the editor closes without saving.
 */
package com.quanebex.visink.core.player

enum class PlaybackSubtitleScaleEditorCloseReason {
    Cancelled,
    Unchanged,
}
