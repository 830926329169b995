/*
 * Holds a string key for a progress-changed flag; shouldRefresh returns that flag unchanged.
 */
package com.quanebex.visink.core.player

object PlaybackReturnRefresh {
    const val EXTRA_PROGRESS_MAY_HAVE_CHANGED = "visink.playback_progress_may_have_changed"

    fun shouldRefresh(progressMayHaveChanged: Boolean): Boolean = progressMayHaveChanged
}
