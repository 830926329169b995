package com.quanebex.visink.ui.search

/** Debug preview content: the query shown and the avatar drawable bound to the top navigation. */
internal data class SearchPreviewContent(
    val query: String,
    val avatarResourceId: Int?,
)
