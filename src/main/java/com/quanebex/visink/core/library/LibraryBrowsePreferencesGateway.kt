/*
 * Declares suspending load and save of browse settings keyed by library id.
 */
package com.quanebex.visink.core.library

interface LibraryBrowsePreferencesGateway {
    suspend fun load(libraryId: String): LibraryBrowseSettings
    suspend fun save(libraryId: String, settings: LibraryBrowseSettings)
}
