/*
 * Groups one folder's loaded items with a separately stored totalCount.
 */
package com.quanebex.visink.core.home

data class HomeLibrarySection(
    val folderId: String,
    val folderTitle: String,
    val items: List<HomeContentItem>,
    val totalCount: Int,
)
