/*
 * Phase of the search-all screen: results Ready to show, or Empty.
 */
package com.quanebex.visink.core.search

enum class SearchAllPhase {
    Ready,
    Empty,
}
