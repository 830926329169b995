/*
 * Declares an empty internal class with no members or behavior.
 */
package com.quanebex.visink.data

internal class PlaybackLoopbackRangeProxyExternalSyntheticBackportWithForwarding0
