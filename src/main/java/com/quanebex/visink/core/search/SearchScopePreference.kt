/*
 * Picks whether search covers only the current server or aggregates across servers.
 */
package com.quanebex.visink.core.search

enum class SearchScopePreference {
    CurrentServerOnly,
    Aggregated,
}
