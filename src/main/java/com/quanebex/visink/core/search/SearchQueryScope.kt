/*
 * Which field a search query targets; the search state defaults to Name.
 */
package com.quanebex.visink.core.search

enum class SearchQueryScope {
    Name,
    Actor,
}
