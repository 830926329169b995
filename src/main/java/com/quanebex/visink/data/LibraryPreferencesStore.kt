/*
 * Declares one Preferences DataStore file named library_preferences, reached through a Context
 * extension property.
 */
package com.quanebex.visink.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.libraryPreferencesDataStore: DataStore<Preferences> by
    preferencesDataStore(name = "library_preferences")
