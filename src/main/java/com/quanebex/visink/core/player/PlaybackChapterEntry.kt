/*
 * Serializable chapter record; the secondary constructor uses startTicks as the id, so two
 * chapters at the same tick get the same id.
 */
package com.quanebex.visink.core.player

import java.io.Serializable

data class PlaybackChapterEntry(
    val id: String,
    val title: String,
    val startTicks: Long,
) : Serializable {
    constructor(title: String, startTicks: Long) : this(startTicks.toString(), title, startTicks)
}
