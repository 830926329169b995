package com.quanebex.visink.core.player

/** Transport controls are shown only when a navigation target exists. */
object PlaybackTransportPolicy {
    fun showsPreviousControl(prevItemId: String?): Boolean = !prevItemId.isNullOrBlank()

    fun showsNextControl(nextItemId: String?): Boolean = !nextItemId.isNullOrBlank()

    fun showsEpisodesControl(episodeChainSize: Int): Boolean = episodeChainSize >= 1
}
