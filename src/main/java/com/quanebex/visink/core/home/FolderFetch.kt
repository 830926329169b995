/*
 * Exposes the folder provider's fetch as a suspending call on this object.
 */
package com.quanebex.visink.core.home

internal class FolderFetch(
    private val folderProvider: HomeFolderProvider
) {
    suspend operator fun invoke(): List<HomeFolder> = folderProvider.fetchFolders()
}
