/*
 * Holds one immutable snapshot of the mine UI state, split into stats, continue, recent and
 * favorite-people sections that each keep their own loading flag and nullable error text, so one
 * section can load or fail without touching the others.
 */
package com.quanebex.visink.core.mine

/**
 * Every field has a default, so the no-argument constructor gives an Idle state with no data,
 * nothing loading, no errors and no route request.
 */
data class MineUiState(
    val visualState: MineVisualState = MineVisualState.Idle,
    val stats: MineStats? = null,
    val continueItems: List<MineContinueItem> = emptyList(),
    val continueTotalCount: Int = 0,
    val recentItems: List<MineRecentItem> = emptyList(),
    val recentTotalCount: Int = 0,
    val recentCounts: MineRecentCounts = MineRecentCounts.empty,
    val favoritePeople: List<MineFavoritePerson> = emptyList(),
    val favoritePeopleTotalCount: Int = 0,
    val selectedRecentFilter: MineRecentFilter = MineRecentFilter.All,
    val statsLoading: Boolean = false,
    val continueLoading: Boolean = false,
    val recentLoading: Boolean = false,
    val favoritePeopleLoading: Boolean = false,
    val statsError: String? = null,
    val continueError: String? = null,
    val recentError: String? = null,
    val favoritePeopleError: String? = null,
    val routeRequest: MineRouteRequest? = null,
)
