/*
 * Supplies the home folder list through a single suspending fetch.
 */
package com.quanebex.visink.core.home

interface HomeFolderProvider {
    suspend fun fetchFolders(): List<HomeFolder>
}
