/*
 * Stores sort and filter choices for each library in a Preferences DataStore, keyed by library id.
 * load reads one snapshot and rebuilds LibraryBrowseSettings, and save writes both values in a
 * single edit. A blank id is never read or written and always yields default settings.
 */
package com.quanebex.visink.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.quanebex.visink.core.library.LibraryBrowsePreferencesGateway
import com.quanebex.visink.core.library.LibraryBrowseSettings
import com.quanebex.visink.core.library.LibraryFilter
import com.quanebex.visink.core.library.LibrarySort
import kotlinx.coroutines.flow.first

class DataStoreLibraryPreferencesStore(
    private val dataStore: DataStore<Preferences>,
) : LibraryBrowsePreferencesGateway {
    constructor(context: Context) : this(
        context.applicationContext.libraryPreferencesDataStore,
    )

    override suspend fun load(libraryId: String): LibraryBrowseSettings {
        if (libraryId.isBlank()) return LibraryBrowseSettings()
        // first() takes only the current snapshot and does not keep observing later changes.
        val preferences = dataStore.data.first()
        return LibraryBrowseSettings(
            sort = preferences[libraryId.sortKey()]?.parseSort() ?: LibraryBrowseSettings().sort,
            filter = preferences[libraryId.filterKey()]?.parseFilter()
                ?: LibraryBrowseSettings().filter,
        )
    }

    override suspend fun save(libraryId: String, settings: LibraryBrowseSettings) {
        if (libraryId.isBlank()) return
        // Both keys change in one edit transaction, so a reader never sees a new sort alongside an
        // old filter.
        dataStore.edit { preferences ->
            preferences[libraryId.sortKey()] = settings.sort.name
            preferences[libraryId.filterKey()] = settings.filter.name
        }
    }

    /**
     * The key is the id plus a suffix. For example, id "42" gives "42_sort" and "42_filter".
     */
    private fun String.sortKey() = stringPreferencesKey("${this}_sort")
    private fun String.filterKey() = stringPreferencesKey("${this}_filter")

    /**
     * This matches an enum constant by exact name, so a stored name with no current constant
     * becomes Name.
     */
    private fun String.parseSort(): LibrarySort =
        LibrarySort.entries.firstOrNull { it.name == this } ?: LibrarySort.Name

    private fun String.parseFilter(): LibraryFilter =
        LibraryFilter.entries.firstOrNull { it.name == this } ?: LibraryFilter.All
}
