/*
 * Downloads a sidecar subtitle from the track's handoff URL and returns its whole text, decoded as
 * UTF-8.
 */
package com.quanebex.visink

import com.quanebex.visink.core.player.SubtitleTrack
import java.net.URL
import kotlin.io.buffered
import kotlin.io.reader
import kotlin.io.readText
import kotlin.io.use
import kotlin.text.Charsets

internal suspend fun loadSidecarSubtitleContent(track: SubtitleTrack): String? {
    // Any failure while opening or reading the stream gives null instead of throwing; use closes
    // the stream either way.
    return runCatching {
        URL(track.handoffUrl()).openStream().use { input ->
            input.reader(Charsets.UTF_8).buffered().readText()
        }
    }.getOrNull()
}
