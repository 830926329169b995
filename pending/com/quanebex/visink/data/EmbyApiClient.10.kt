package com.quanebex.visink.data

import com.google.gson.Gson
import com.quanebex.visink.core.library.LibraryBrowseSettings
import com.quanebex.visink.core.library.LibraryFilter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import okhttp3.OkHttpClient
import okhttp3.Request

class EmbyApiClient(
    private val gson: Gson = Gson(),
    private val client: OkHttpClient = OkHttpClient()
) : EmbyMineGateway, EmbyHomeGateway, EmbySearchGateway, EmbyLibraryGateway, EmbyDetailGateway {
    // Searches series by name and keeps those that represent the same logical series,
    // skipping ids that are already known. Any failure other than cancellation yields no ids.
    private suspend fun searchEquivalentSiblingSeriesIds(
        session: EmbySession,
        targetIdentity: EmbySeriesIdentity,
        knownPhysicalIds: Set<String>,
        fresh: Boolean
    ): List<String> {
        // With no usable name there is nothing to search, so no request is made and no ids are
        // returned.
        val name = normalizedName(targetIdentity.name) ?: return emptyList()
        return try {
            // Only the first 32 matches are considered; later equivalents are not found.
            val request = authorizedRequest(
                session,
                "Users/${session.userId}/Items",
                mapOf(
                    "Recursive" to "true",
                    "IncludeItemTypes" to "Series",
                    "SearchTerm" to name,
                    "Fields" to "ProviderIds",
                    "EnableTotalRecordCount" to "false",
                    "Limit" to "32"
                )
            ).withFreshPolicy(fresh)
            val response = gson.fromJson(execute(request), EmbySeriesIdentityPage::class.java)
            // Seeded with the known ids so they are never returned again. It also drops duplicates
            // within this response.
            val seen = knownPhysicalIds.toMutableSet()
            response.items.orEmpty().mapNotNull { candidate ->
                val candidateId = candidate.id.normalizedId() ?: return@mapNotNull null
                // The id is marked seen before the same-series check, so a repeated id is tested
                // only once.
                if (!seen.add(candidateId)) return@mapNotNull null
                candidateId.takeIf { representsSameLogicalSeries(targetIdentity, candidate) }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            emptyList()
        }
    }

    private fun appendUniqueEpisodes(
        extraRows: List<EmbyItem>,
        rows: MutableList<EmbyItem>
    ) {
        // Ids already in rows block matching extras. Extra rows without an id are skipped, while
        // existing id-less rows stay.
        val seen = rows.mapNotNull { it.id.normalizedId() }.toMutableSet()
        extraRows.forEach { row ->
            val rowId = row.id.normalizedId() ?: return@forEach
            if (seen.add(rowId)) {
                rows.add(row)
            }
        }
    }

    private suspend fun getSeriesIdentities(
        session: EmbySession,
        ids: List<String>,
        fresh: Boolean
    ): List<EmbySeriesIdentity> = coroutineScope {
        // Duplicate ids share one request; for example, [a, b, a] issues two requests, and results
        // follow first-occurrence order.
        ids.distinct().map { id ->
            async {
                // One failing lookup becomes null and is dropped, so it does not fail the other
                // lookups.
                runCatching { getSeriesIdentity(session, id, fresh = fresh) }.getOrNull()
            }
        }.awaitAll().filterNotNull()
    }

    private suspend fun getSeriesIdentity(
        session: EmbySession,
        id: String,
        fresh: Boolean
    ): EmbySeriesIdentity? {
        val request = authorizedRequest(
            session,
            "Users/${session.userId}/Items/$id",
            mapOf("Fields" to "ProviderIds")
        ).withFreshPolicy(fresh)
        return gson.fromJson(execute(request), EmbySeriesIdentity::class.java)
    }

    private suspend fun getNextUp(
        session: EmbySession,
        seriesId: String,
        fresh: Boolean = false
    ): List<EmbyItem> {
        val request = authorizedRequest(
            session,
            "Shows/NextUp",
            mapOf(
                "UserId" to session.userId,
                "SeriesId" to seriesId,
                "Limit" to "1",
                "Fields" to "MediaSources,MediaStreams,Overview,UserData,ProductionYear,PremiereDate,PrimaryImageAspectRatio,ImageTags,BackdropImageTags,SeriesId,ParentId,ParentBackdropItemId,ParentBackdropImageTags,SeriesPrimaryImageTag",
                "EnableImageTypes" to "Primary,Backdrop,Thumb",
                "ImageTypeLimit" to "1"
            )
        ).withFreshPolicy(fresh)
        return try {
            val response = executeUserDataRead(session, request)
            // Items tagged with a different series are dropped; items with no series id are kept.
            parseItemPage(response).items.orEmpty().filter { item ->
                item.seriesId == null || item.seriesId == seriesId
            }
        } catch (error: EmbyHttpException) {
            // A 404 is read as "no next-up episode"; every other HTTP error still propagates.
            if (error.statusCode == 404) emptyList() else throw error
        }
    }

    private suspend fun getFavoriteItems(
        session: EmbySession,
        startIndex: Int,
        limit: Int,
        settings: LibraryBrowseSettings
    ): ItemListResponse {
        // The map must be mutable so the filter branch below can add a parameter.
        val query = linkedMapOf(
            "Recursive" to "true",
            "SortBy" to settings.sort.apiValue,
            "SortOrder" to settings.sort.apiSortOrder,
            "StartIndex" to startIndex.toString(),
            "Limit" to limit.toString(),
            "Fields" to "PrimaryImageAspectRatio,ProductionYear,ChildCount,UserData,BackdropImageTags",
            "IsFavorite" to "true"
        )
        when (settings.filter) {
            LibraryFilter.Played -> query["IsPlayed"] = "true"
            LibraryFilter.Unplayed -> query["IsUnplayed"] = "true"
            // Favorite needs no extra parameter because every query here already sets IsFavorite.
            LibraryFilter.All, LibraryFilter.Favorite -> Unit
        }
        val request = authorizedRequest(session, "Users/${session.userId}/Items", query)
        val response = executeUserDataRead(session, request)
        return gson.fromJson(response, ItemListResponse::class.java)
    }

    private suspend fun getPersonItems(
        session: EmbySession,
        personId: String,
        startIndex: Int,
        limit: Int,
        settings: LibraryBrowseSettings
    ): ItemListResponse {
        val query = linkedMapOf(
            "Recursive" to "true",
            "SortBy" to settings.sort.apiValue,
            "SortOrder" to settings.sort.apiSortOrder,
            "StartIndex" to startIndex.toString(),
            "Limit" to limit.toString(),
            "PersonIds" to personId,
            "IncludeItemTypes" to "Movie,Series,Episode",
            "Fields" to "PrimaryImageAspectRatio,ProductionYear,ChildCount,UserData,BackdropImageTags"
        )
        when (settings.filter) {
            LibraryFilter.Favorite -> query["IsFavorite"] = "true"
            LibraryFilter.Played -> query["IsPlayed"] = "true"
            LibraryFilter.Unplayed -> query["IsUnplayed"] = "true"
            LibraryFilter.All -> Unit
        }
        val request = authorizedRequest(session, "Users/${session.userId}/Items", query)
        val response = executeUserDataRead(session, request)
        return gson.fromJson(response, ItemListResponse::class.java)
    }
}
