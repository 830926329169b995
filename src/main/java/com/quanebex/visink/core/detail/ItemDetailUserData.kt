/*
 * Per-item playback data; every field defaults to zero or false.
 */
package com.quanebex.visink.core.detail

data class ItemDetailUserData(
    val playbackPositionTicks: Long = 0,
    val played: Boolean = false,
    val favorite: Boolean = false,
)
