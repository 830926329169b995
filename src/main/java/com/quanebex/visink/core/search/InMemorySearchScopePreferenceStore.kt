/*
 * Keeps the scope preference in memory, starting from CurrentServerOnly by default. Every save
 * overwrites it and reports Success with the saved value.
 */
package com.quanebex.visink.core.search

class InMemorySearchScopePreferenceStore(
    initial: SearchScopePreference = SearchScopePreference.CurrentServerOnly,
) : SearchScopePreferenceStore {
    private var preference: SearchScopePreference = initial

    override fun loadScopePreference(): SearchScopePreference = preference

    override fun saveScopePreference(
        preference: SearchScopePreference,
    ): SearchScopePreferenceWriteResult {
        this.preference = preference
        return SearchScopePreferenceWriteResult.Success(preference)
    }
}
