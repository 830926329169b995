/*
 * Loads and saves the search scope preference; saving returns an explicit success or failure
 * result.
 */
package com.quanebex.visink.core.search

interface SearchScopePreferenceStore {
    fun loadScopePreference(): SearchScopePreference
    fun saveScopePreference(preference: SearchScopePreference): SearchScopePreferenceWriteResult
}
