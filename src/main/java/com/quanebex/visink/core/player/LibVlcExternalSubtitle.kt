/*
 * Pairs a subtitle track id with a local URL string.
 */
package com.quanebex.visink.core.player

data class LibVlcExternalSubtitle(
    val trackId: String,
    val localUrl: String,
)
