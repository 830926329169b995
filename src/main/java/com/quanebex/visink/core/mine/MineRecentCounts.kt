/*
 * Holds one count per recent-filter tab and looks a count up by filter.
 */
package com.quanebex.visink.core.mine

data class MineRecentCounts(
    val all: Int,
    val movies: Int,
    val series: Int,
    val episodes: Int,
) {
    /**
     * The when must cover every filter value, so a new filter value will not compile until it has
     * a branch here.
     */
    fun count(filter: MineRecentFilter): Int = when (filter) {
        MineRecentFilter.All -> all
        MineRecentFilter.Movie -> movies
        MineRecentFilter.Series -> series
        MineRecentFilter.Episode -> episodes
    }

    companion object {
        val empty = MineRecentCounts(0, 0, 0, 0)
    }
}
