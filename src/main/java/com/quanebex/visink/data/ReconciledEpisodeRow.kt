package com.quanebex.visink.data

/**
 * One episode row with its identity rank and response offset, used by the episode reconciliation.
 */
internal data class ReconciledEpisodeRow(
    val item: EmbyItem,
    val physicalIdentityPriority: Int,
    val responseOffset: Int
)
