/*
 * Media kinds for search, each carrying a type string identical to its constant's name.
 */
package com.quanebex.visink.core.search

enum class SearchMediaKind(val providerType: String) {
    Movie(providerType = "Movie"),
    Series(providerType = "Series"),
    Person(providerType = "Person"),
}
