package com.quanebex.visink.data

/**
 * Both values default to null, so a response without intro data still builds this object.
 */
internal data class EmbyEpisodeIntroTimestampsDto(
    val IntroStart: Double? = null,
    val IntroEnd: Double? = null
)
