/*
 * Runs a SeriesDetailFetch for one series id through homeCandidateOrNull, yielding a nullable
 * detail.
 */
package com.quanebex.visink.data

import kotlinx.coroutines.CoroutineScope

/**
 * 拉取剧集详情，失败时返回 null。
 */
internal class SeriesDetailTask(
    private val provider: EmbyHomeHeroProvider,
    private val seriesId: String,
) {
    /**
     * A fresh fetch object is built on each call.
     */
    suspend operator fun invoke(scope: CoroutineScope): EmbyItemDetail? =
        homeCandidateOrNull(SeriesDetailFetch(provider, seriesId)::invoke)
}
