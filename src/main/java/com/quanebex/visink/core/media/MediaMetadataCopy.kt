/*
 * Holds the localized labels and count formatters used to describe media, resolved from Android
 * resources. The companion's from function reads every plain label once when it is called. The
 * function fields keep the Resources and format their text each time they are called with a
 * number.
 */
package com.quanebex.visink.core.media

import android.content.res.Resources
import com.quanebex.visink.R

/**
 * Because this is a data class with function-typed fields, equality compares those lambdas by
 * reference. Two instances built by separate from calls get new capturing lambdas, so they are not
 * equal even when every string matches.
 */
data class MediaMetadataCopy(
    val movie: String,
    val series: String,
    val episode: String,
    val unknown: String,
    val actor: String,
    val browsable: String,
    val favoritePerson: String,
    val unknownPerson: String,
    val castCrew: String,
    val untitled: String,
    val searchResult: String,
    val chapter: String,
    val album: String,
    val item: String,
    val library: String,
    val seasonOneEpisodeCount: (Int) -> String,
    val episodeCount: (Int) -> String,
    val watchedPercent: (Int) -> String,
    val rewatchingPercent: (Int) -> String,
    val seasonNumber: (Int) -> String,
    val itemCount: (Int) -> String,
) {
    companion object {
        /**
         * The plain strings are fixed for the configuration of the given Resources. The lambdas
         * format on each call, so the caller must keep the Resources valid. For example,
         * seasonOneEpisodeCount(3) puts the literal, unlocalized "S1 " before the episode-count
         * text for 3. itemCount passes count.toString() to the format, not the Int.
         */
        fun from(resources: Resources): MediaMetadataCopy = MediaMetadataCopy(
            movie = resources.getString(R.string.mine_kind_movie),
            series = resources.getString(R.string.mine_kind_series),
            episode = resources.getString(R.string.mine_kind_episode),
            unknown = resources.getString(R.string.common_unknown),
            actor = resources.getString(R.string.person_role_actor),
            browsable = resources.getString(R.string.media_browsable),
            favoritePerson = resources.getString(R.string.media_favorite_person),
            unknownPerson = resources.getString(R.string.media_unknown_person),
            castCrew = resources.getString(R.string.person_detail_fallback_name),
            untitled = resources.getString(R.string.media_untitled),
            searchResult = resources.getString(R.string.media_search_result),
            chapter = resources.getString(R.string.media_chapter_fallback),
            album = resources.getString(R.string.media_kind_album),
            item = resources.getString(R.string.media_kind_item),
            library = resources.getString(R.string.library_eyebrow),
            seasonOneEpisodeCount = { count -> "S1 ${resources.getString(R.string.library_episode_count, count)}" },
            episodeCount = { count -> resources.getString(R.string.library_episode_count, count) },
            watchedPercent = { count -> resources.getString(R.string.home_progress_watched_percent, count) },
            rewatchingPercent = { count -> resources.getString(R.string.media_rewatching_percent, count) },
            seasonNumber = { count -> resources.getString(R.string.media_season_number, count) },
            itemCount = { count -> resources.getString(R.string.library_count_items, count.toString()) },
        )
    }
}
