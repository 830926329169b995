/*
 * Looks up series detail for one candidate, then lets the provider map the candidate and that
 * detail into a Hero.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.home.HomeHero

import kotlinx.coroutines.Deferred

/**
 * 为候选项取得剧集详情（优先批量结果，否则等待补拉任务），再映射为 Hero。
 */
internal class PendingHeroMapping(
    private val provider: EmbyHomeHeroProvider,
    private val candidate: EmbyHomeHeroProvider.LatestHeroCandidate,
    private val batchedSeriesDetails: Map<String, EmbyItemDetail>,
    private val missingSeriesTasks: Map<String, Deferred<EmbyItemDetail?>>,
) {
    suspend operator fun invoke(): HomeHero? {
        val seriesId = provider.episodeSeriesId(candidate.detail)
        // A batched detail wins; the pending fetch is awaited only when the batch lacks it, and a
        // null id or an id missing from both maps leaves the detail null.
        val seriesDetail = seriesId?.let { batchedSeriesDetails[it] ?: missingSeriesTasks[it]?.await() }
        // The whole batch map is passed on as well.
        return provider.mapLatestHeroCandidate(
            candidate = candidate,
            originalSeriesId = seriesId,
            originalSeriesDetail = seriesDetail,
            batchedSeriesDetails = batchedSeriesDetails,
        )
    }
}
