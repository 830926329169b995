/*
 * Ordering choices a search can apply to its results.
 */
package com.quanebex.visink.core.search

enum class SearchSortOption { Relevance, Newest, Oldest }
