/*
 * Persists the search scope choice as an enum name in a private SharedPreferences file. Loading
 * maps the stored name back to a SearchScopePreference entry. Saving writes the name and wraps the
 * outcome in a Success or Failure write result.
 */
package com.quanebex.visink.data

import android.content.Context
import android.content.SharedPreferences
import com.quanebex.visink.core.search.SearchScopePreference
import com.quanebex.visink.core.search.SearchScopePreferenceStore
import com.quanebex.visink.core.search.SearchScopePreferenceWriteResult

class AndroidSearchPreferencesStore(
    context: Context,
) : SearchScopePreferenceStore {
    /**
     * The application context is used so the store keeps no reference to a shorter-lived context.
     */
    private val preferences: SharedPreferences = context.applicationContext.getSharedPreferences(
        PREFS_NAME,
        Context.MODE_PRIVATE,
    )

    /**
     * A missing key, or a stored name that matches no current entry, falls back to
     * CurrentServerOnly.
     */
    override fun loadScopePreference(): SearchScopePreference {
        return preferences
            .getString(KEY_SCOPE, null)
            ?.let { name -> SearchScopePreference.entries.firstOrNull { it.name == name } }
            ?: SearchScopePreference.CurrentServerOnly
    }

    override fun saveScopePreference(
        preference: SearchScopePreference,
    ): SearchScopePreferenceWriteResult {
        return runCatching {
            preferences.edit()
                .putString(KEY_SCOPE, preference.name)
                .apply()
            SearchScopePreferenceWriteResult.Success(preference)
        }.getOrElse { error ->
            SearchScopePreferenceWriteResult.Failure(
                error.javaClass.simpleName.ifBlank { "write_failed" },
            )
        }
    }

    private companion object {
        const val PREFS_NAME = "visink_search"
        const val KEY_SCOPE = "scope_preference"
    }
}
