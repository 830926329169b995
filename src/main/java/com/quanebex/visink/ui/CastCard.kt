/*
 * Immutable cast row data bound by CastAdapter, matched in diffs by id.
 */
package com.quanebex.visink.ui

import com.quanebex.visink.core.artwork.ArtworkResource

data class CastCard(
    val id: String,
    val name: String,
    val role: String,
    val artwork: ArtworkResource?,
    val function: String = "",
)
