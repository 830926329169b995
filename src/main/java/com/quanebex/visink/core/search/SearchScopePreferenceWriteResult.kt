/*
 * Result of saving a scope preference: the stored value on success, or a reason string on failure.
 */
package com.quanebex.visink.core.search

sealed interface SearchScopePreferenceWriteResult {
    data class Success(val value: SearchScopePreference) : SearchScopePreferenceWriteResult
    data class Failure(val reason: String) : SearchScopePreferenceWriteResult
}
