/*
 * Builds the home folder list from the session's home views.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.home.HomeFolder
import com.quanebex.visink.core.home.HomeFolderProvider

class EmbyHomeFolderProvider(
    private val gateway: EmbyHomeGateway,
    private val session: EmbySession
) : HomeFolderProvider {
    override suspend fun fetchFolders(): List<HomeFolder> {
        // A missing item list gives an empty result; only the first 20 views are mapped, and
        // mapper nulls are dropped.
        return gateway.fetchHomeViews(session).items.orEmpty()
            .take(20)
            .mapNotNull { item -> EmbyHomeMappers.folder(item, session.serverUrl) }
    }
}
