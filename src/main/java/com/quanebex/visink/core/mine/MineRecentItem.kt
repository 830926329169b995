/*
 * Describes one recently watched entry; seriesId and artwork are optional and default to null.
 */
package com.quanebex.visink.core.mine

import com.quanebex.visink.core.artwork.ArtworkResource

data class MineRecentItem(
    val id: String,
    val title: String,
    val subtitle: String,
    val kind: MineItemKind,
    val seriesId: String? = null,
    val artwork: ArtworkResource? = null,
)
