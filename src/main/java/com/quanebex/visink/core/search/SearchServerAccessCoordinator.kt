/*
 * Suspending contract for server access in search: planAccess takes a server id and display name,
 * while activate and cancel take a request.
 */
package com.quanebex.visink.core.search

interface SearchServerAccessCoordinator {
    suspend fun planAccess(
        serverId: SearchServerId,
        displayName: String,
    ): SearchServerAccessPlan

    suspend fun activate(request: SearchServerAccessRequest): SearchServerActivationOutcome

    suspend fun cancel(request: SearchServerAccessRequest)
}
