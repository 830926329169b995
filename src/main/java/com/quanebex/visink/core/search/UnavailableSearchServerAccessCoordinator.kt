/*
 * Access coordinator that never grants search access: every plan is Unavailable, activation always
 * reports Cancelled, and cancel does nothing.
 */
package com.quanebex.visink.core.search

/** 始终不可用的访问协调器：所有服务器都规划为不可搜索。 */
internal object UnavailableSearchServerAccessCoordinator : SearchServerAccessCoordinator {
    /**
     * Both arguments are ignored, so every server gets the same plan.
     */
    override suspend fun planAccess(
        serverId: SearchServerId,
        displayName: String,
    ): SearchServerAccessPlan = SearchServerAccessPlan.Unavailable

    /** 激活一律视为取消。 */
    override suspend fun activate(request: SearchServerAccessRequest): SearchServerActivationOutcome =
        SearchServerActivationOutcome.Cancelled

    override suspend fun cancel(request: SearchServerAccessRequest) = Unit
}
