/*
 * Wraps a search server identifier and rejects blank strings when it is constructed.
 */
package com.quanebex.visink.core.search

data class SearchServerId(
    val value: String,
) {
    init {
        // Whitespace-only text also fails, throwing IllegalArgumentException, so every instance
        // holds non-blank text.
        require(value.isNotBlank()) { "Search server id cannot be blank." }
    }
}
