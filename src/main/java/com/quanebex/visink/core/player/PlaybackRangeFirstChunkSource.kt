/*
 * Records whether a response's first written bytes came from cache or origin.
 */
package com.quanebex.visink.core.player

enum class PlaybackRangeFirstChunkSource { Cache, Origin }
