/*
 * Fetches one series item through the provider's gateway, using the provider's session.
 */
package com.quanebex.visink.data

/**
 * 拉取剧集（Series）详情。
 */
internal class SeriesDetailFetch(
    private val provider: EmbyHomeHeroProvider,
    private val seriesId: String,
) {
    /**
     * Requests overview, genres, rating and image tag fields for the series.
     */
    suspend operator fun invoke(): EmbyItemDetail =
        provider.gateway.fetchHomeItem(
            session = provider.session,
            itemId = seriesId,
            fields = "Overview,Genres,BackdropImageTags,ImageTags,PrimaryImageTag,OfficialRating",
        )
}
