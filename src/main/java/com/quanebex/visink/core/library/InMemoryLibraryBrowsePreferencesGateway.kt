/*
 * Keeps per-library browse settings in a map held only in memory, giving default settings for
 * unknown libraries.
 */
package com.quanebex.visink.core.library

class InMemoryLibraryBrowsePreferencesGateway(
    initialValues: Map<String, LibraryBrowseSettings> = emptyMap(),
) : LibraryBrowsePreferencesGateway {
    /**
     * Blank keys are dropped up front, matching load and save, which also ignore blank ids.
     */
    private val values = initialValues
        .filterKeys { it.isNotBlank() }
        .toMutableMap()

    override suspend fun load(libraryId: String): LibraryBrowseSettings {
        if (libraryId.isBlank()) return LibraryBrowseSettings()
        return values[libraryId] ?: LibraryBrowseSettings()
    }

    override suspend fun save(libraryId: String, settings: LibraryBrowseSettings) {
        if (libraryId.isBlank()) return
        values[libraryId] = settings
    }
}
