/*
 * Runs one candidate's PendingHeroMapping through homeCandidateOrNull, giving that candidate's
 * Hero or null.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.home.HomeHero

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

/**
 * 映射单个候选项为 Hero，失败时返回 null。
 */
internal class PendingHeroTask(
    private val provider: EmbyHomeHeroProvider,
    private val candidate: EmbyHomeHeroProvider.LatestHeroCandidate,
    private val batchedSeriesDetails: Map<String, EmbyItemDetail>,
    private val missingSeriesTasks: Map<String, Deferred<EmbyItemDetail?>>,
) {
    /**
     * Builds a new mapping on each call and hands its invoke to homeCandidateOrNull by reference
     * instead of calling it here.
     */
    suspend operator fun invoke(scope: CoroutineScope): HomeHero? =
        homeCandidateOrNull(PendingHeroMapping(provider, candidate, batchedSeriesDetails, missingSeriesTasks)::invoke)
}
