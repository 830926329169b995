/*
 * Pairs a parsed byte range with total length, either possibly null.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.player.PlaybackByteRange

internal data class ParsedContentRange(
    val range: PlaybackByteRange?,
    val totalLength: Long?,
)
