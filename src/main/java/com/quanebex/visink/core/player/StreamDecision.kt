/*
 * A fixed set of three stream decisions, with no data or logic attached.
 */
package com.quanebex.visink.core.player

enum class StreamDecision { DirectPlay, DirectStream, Transcode }
