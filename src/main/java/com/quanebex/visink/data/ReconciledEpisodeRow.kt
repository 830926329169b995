package com.quanebex.visink.data

/**
 * Private at top level, so only code in this file can use it.
 */
private data class ReconciledEpisodeRow(
    val item: EmbyItem,
    val physicalIdentityPriority: Int,
    val responseOffset: Int
)
