/*
 * Favorite totals, with separate counts for movies and series.
 */
package com.quanebex.visink.core.mine

data class MineFavoriteCounts(
    val total: Int,
    val movies: Int,
    val series: Int,
)
