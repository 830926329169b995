/*
 * Fetches continue pages by start index and limit, with a fresh flag.
 */
package com.quanebex.visink.core.mine

interface MineContinueProvider {
    suspend fun fetchContinuePage(
        startIndex: Int,
        limit: Int,
        fresh: Boolean
    ): MineContinuePage
}
