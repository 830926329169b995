package com.quanebex.visink.data

import com.google.gson.Gson
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

class EmbyApiClient internal constructor(
    internal val gson: Gson,
    private val client: OkHttpClient
) : EmbyMineGateway, EmbyHomeGateway, EmbySearchGateway, EmbyLibraryGateway, EmbyDetailGateway {
    /**
     * Runs the page fetch on the IO dispatcher so callers can invoke it from any context.
     */
    override suspend fun fetchPersonFilmographyPageDto(
        session: EmbySession,
        personId: String,
        startIndex: Int,
        limit: Int,
        fresh: Boolean
    ): ItemListResponse = withContext(Dispatchers.IO) {
        getPersonFilmographyPage(session, personId, startIndex, limit, fresh)
    }

    /**
     * With fresh set, the detail request gets the fresh policy. Similar items are never requested
     * with it.
     */
    private suspend fun getItemDetail(session: EmbySession, itemId: String, fresh: Boolean = false): EmbyItemDetail =
        executeUserDataRead(
            session,
            authorizedRequest(
                session,
                "Users/${session.userId}/Items/$itemId",
                mapOf(
                    "Fields" to listOf(
                        "Overview", "ParentId", "Genres", "Studios", "People", "Taglines", "RunTimeTicks", "PremiereDate",
                        "ProductionYear", "CommunityRating", "OfficialRating", "ProductionLocations", "ProviderIds", "ImageTags",
                        "Type", "ChildCount", "MediaSources", "MediaStreams", "BackdropImageTags", "ParentBackdropImageTags",
                        "ParentBackdropItemId", "SeriesPrimaryImageTag", "SeriesId", "IndexNumber", "ParentIndexNumber", "Chapters"
                    ).joinToString(","),
                    "EnableUserData" to "true",
                    "ImageTypeLimit" to "1",
                    "EnableImageTypes" to "Primary,Backdrop,Thumb,Logo"
                )
            ).withFreshPolicy(fresh)
        ).let { gson.fromJson(it, EmbyItemDetail::class.java) }

    /**
     * Limit is clamped to 1..99, so 0 becomes 1 and 200 becomes 99.
     */
    private suspend fun getSimilarItems(session: EmbySession, itemId: String, limit: Int = 12): List<EmbyItem> {
        val response = executeUserDataRead(
            session,
            authorizedRequest(
                session,
                "Items/$itemId/Similar",
                mapOf(
                    "UserId" to session.userId,
                    "Limit" to limit.coerceIn(1, 99).toString(),
                    "Fields" to "PrimaryImageAspectRatio,BackdropImageTags,CommunityRating,ProductionYear,ImageTags",
                    "ImageTypeLimit" to "1",
                    "EnableImageTypes" to "Primary,Backdrop,Thumb"
                )
            )
        )
        return parseItems(response)
    }

    private suspend fun getSeriesSeasons(session: EmbySession, seriesId: String, fresh: Boolean = false): List<EmbyItem> {
        val response = executeUserDataRead(
            session,
            authorizedRequest(
                session,
                "Shows/$seriesId/Seasons",
                mapOf(
                    "UserId" to session.userId,
                    "Fields" to "ItemCounts,PrimaryImageAspectRatio"
                )
            ).withFreshPolicy(fresh)
        )
        return parseItems(response)
    }

    private suspend fun getSeasonEpisodes(
        session: EmbySession,
        seriesId: String,
        seasonId: String,
        seasonIndex: Int? = null,
        fresh: Boolean = false
    ): List<EmbyItem> {
        // Without a season id, look it up by index; lookup failures other than
        // cancellation or an expired session leave the season id unresolved.
        val resolvedSeasonId = seasonId.takeIf { it.isNotBlank() }
            ?: seasonIndex?.let { requestedIndex ->
                val seasons = try {
                    getSeriesSeasons(session, seriesId, fresh)
                } catch (e: CancellationException) {
                    // These two catches must stay above the Throwable catch. Otherwise coroutine
                    // cancellation and an expired session would be swallowed and turned into an
                    // unresolved season.
                    throw e
                } catch (e: SessionExpiredException) {
                    throw e
                } catch (e: Throwable) {
                    null
                }
                // The first season whose index matches wins. A blank id is treated the same as no
                // match, so resolvedSeasonId is either null or non-blank.
                seasons
                    ?.firstOrNull { it.indexNumber == requestedIndex }
                    ?.id
                    ?.takeIf(String::isNotBlank)
            }
        // The query is a mutable, insertion-ordered map, so the optional Season and SeasonId
        // entries can be appended after the fixed ones.
        val baseQuery = linkedMapOf(
            "UserId" to session.userId,
            "Fields" to "MediaSources,MediaStreams,Overview,UserData,ProductionYear,PremiereDate,PrimaryImageAspectRatio,ImageTags,BackdropImageTags,SeriesId,ParentId,ParentBackdropItemId,ParentBackdropImageTags,SeriesPrimaryImageTag",
            "EnableImageTypes" to "Primary,Backdrop,Thumb",
            "ImageTypeLimit" to "1"
        ).also { query ->
            seasonIndex?.let { query["Season"] = it.toString() }
            // When both are known, Season and SeasonId are sent together. SeasonId is left out
            // when the lookup failed or no index was given.
            resolvedSeasonId?.let { query["SeasonId"] = it }
        }
        val firstPage = paginateSeasonEpisodes(session, seriesId, baseQuery, fresh)
        // resolvedSeasonId can be null here, so reconciliation also receives the original
        // seasonIndex.
        return reconcileEpisodes(session, firstPage, seriesId, resolvedSeasonId, seasonIndex, fresh)
    }

}
