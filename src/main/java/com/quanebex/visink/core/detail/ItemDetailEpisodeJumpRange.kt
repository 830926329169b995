/*
 * Maps a span of list positions to the episode numbers shown for it.
 */
package com.quanebex.visink.core.detail

data class ItemDetailEpisodeJumpRange(
    val startIndex: Int,
    val endIndex: Int,
    val firstEpisodeNumber: Int,
    val lastEpisodeNumber: Int,
) {
    /**
     * One episode gives "7"; a span gives "1–10".
     */
    val label: String
        get() = if (firstEpisodeNumber == lastEpisodeNumber) {
            "$firstEpisodeNumber"
        } else {
            "$firstEpisodeNumber–$lastEpisodeNumber"
        }

    fun contains(index: Int): Boolean = index in startIndex..endIndex
}
