/*
 * Builds up to five home-screen hero entries from the media server for one session. The first
 * resume item becomes a hero first. Recommended items, and after them the latest items, fill the
 * remaining slots in batches of at most three concurrent lookups. Inside collectHeroes, a shared
 * list and key set keep one hero per movie or series. Heroes from recommendations or latest items
 * are kept only if they have backdrop artwork, and a candidate without one gets a fuller detail
 * fetch before it is judged.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.home.HomeDetailIdentity
import com.quanebex.visink.core.home.HomeHero
import com.quanebex.visink.core.home.HomeHeroProvider
import com.quanebex.visink.core.home.HomeResumeItem
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

/**
 * Every request reuses the same gateway and session, and each entry point runs its own
 * collectHeroes pass with fresh state.
 */
class EmbyHomeHeroProvider(
    internal val gateway: EmbyHomeGateway,
    internal val session: EmbySession,
) : HomeHeroProvider {
    /**
     * With a cap of one, the result is the resume hero if one maps. Otherwise it is the first hero
     * with a backdrop from recommendations or latest items.
     */
    override suspend fun fetchHero(resumeItems: List<HomeResumeItem>): HomeHero? {
        return collectHeroes(
            resumeItems = resumeItems,
            hardMaximumCount = 1,
            onHeroReady = {},
        ).firstOrNull()
    }

    override suspend fun fetchHeroes(resumeItems: List<HomeResumeItem>): List<HomeHero> {
        return collectHeroes(
            resumeItems = resumeItems,
            hardMaximumCount = HomeHeroMaximumCount,
            onHeroReady = {},
        )
    }

    /**
     * onHeroReady runs once for each retained hero, in retention order, and is awaited before the
     * next candidate is retained. The returned list holds exactly the heroes passed to it.
     */
    override suspend fun fetchHeroesProgressively(
        resumeItems: List<HomeResumeItem>,
        onHeroReady: suspend (HomeHero) -> Unit,
    ): List<HomeHero> {
        return collectHeroes(
            resumeItems = resumeItems,
            hardMaximumCount = HomeHeroMaximumCount,
            onHeroReady = onHeroReady,
        )
    }

    private suspend fun fetchLatestBases(): List<LatestHeroCandidate> {
        // Unlike the recommendations fetch, this call is not guarded here, so a failure leaves
        // collectHeroes with an exception.
        val latest = gateway.fetchHomeLatestItems(
            session = session,
            query = EmbyHomeQueries.latest(HomeHeroLatestScanLimit),
        )
        return latest.mapNotNull { item ->
            val base = EmbyHomeMappers.resumeItem(item, session.serverUrl) ?: return@mapNotNull null
            LatestHeroCandidate(
                base = base,
                detail = EmbyHomeMappers.heroDetail(item),
            )
        }
    }

    private suspend fun fetchRecommendationBases(): List<LatestHeroCandidate> {
        val sections = try {
            gateway.fetchHomeRecommendations(
                session = session,
                query = EmbyHomeQueries.recommendations(HomeHeroRecommendationScanLimit),
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Any other failure means recommendations add no candidates, and the latest items
            // still get their turn.
            return emptyList()
        }
        // An item that appears in several sections is tried once, at its first position.
        return sections.asSequence()
            .flatMap { section -> section.items.orEmpty() }
            .distinctBy(EmbyItem::id)
            .mapNotNull { item ->
                val base = EmbyHomeMappers.resumeItem(item, session.serverUrl) ?: return@mapNotNull null
                LatestHeroCandidate(
                    base = base,
                    detail = EmbyHomeMappers.heroDetail(item),
                )
            }
            .toList()
    }

    private suspend fun collectHeroes(
        resumeItems: List<HomeResumeItem>,
        hardMaximumCount: Int,
        onHeroReady: suspend (HomeHero) -> Unit,
    ): List<HomeHero> {
        // Clamps the cap into 1..5. For example, 0 becomes 1 and 9 becomes 5.
        val maximumCount = hardMaximumCount.coerceIn(1, HomeHeroMaximumCount)
        val heroes = mutableListOf<HomeHero>()
        val heroKeys = mutableSetOf<String>()

        // A hero is rejected if it needs a backdrop and has none, or if its key is already taken.
        // Rejected heroes use no slot and trigger no callback.
        suspend fun retain(hero: HomeHero, requireBackdrop: Boolean): Boolean {
            if (requireBackdrop && hero.backdropArtwork == null) return false
            val key = heroDedupeKey(hero)
            // Two episodes of one series share the key "series:<id>", so only the first to arrive
            // is kept.
            if (!heroKeys.add(key)) return false
            heroes += hero
            onHeroReady(hero)
            return true
        }

        // Only the first resume item is tried, without a backdrop requirement. If mapping it
        // yields null, filling goes on from the other sources.
        resumeItems.firstOrNull()?.let { resume ->
            val resumeHero = homeCandidateOrNull { mapResumeHero(resume) }
            if (resumeHero != null) {
                retain(
                    hero = resumeHero,
                    requireBackdrop = false,
                )
            }
        }
        // For fetchHero, a resume hero ends the pass here without any recommendation or latest
        // request.
        if (heroes.size >= maximumCount) return heroes

        // Exclusion covers every resume item, not just the first, so the other sources never
        // repeat something already in the resume list.
        val excludedKeys = resumeItems.mapTo(mutableSetOf()) { resumeDedupeKey(it) }
        val recommendationCandidates = fetchRecommendationBases()
            .filterNot { resumeDedupeKey(it.base) in excludedKeys }
        var recommendationStart = 0
        while (recommendationStart < recommendationCandidates.size && heroes.size < maximumCount) {
            // Example: cap 5, one hero, ten candidates, start 0 gives min(3, 4, 10) = 3. If all
            // three are kept, start 3 then gives min(3, 1, 7) = 1.
            val batchSize = minOf(
                HomeHeroConcurrency,
                maximumCount - heroes.size,
                recommendationCandidates.size - recommendationStart,
            )
            val batch = recommendationCandidates.subList(recommendationStart, recommendationStart + batchSize)
            // Heroes come in completion order. Nulls and rejected heroes leave slots open for the
            // next batch.
            mapLatestHeroBatchAsCompleted(batch).forEach { hero ->
                if (hero != null && heroes.size < maximumCount) {
                    retain(
                        hero = hero,
                        requireBackdrop = true,
                    )
                }
            }
            recommendationStart += batchSize
        }
        if (heroes.size >= maximumCount) return heroes

        // The latest items are requested only when recommendations did not fill every slot, and
        // they go through the same batching.
        val latestCandidates = fetchLatestBases()
            .filterNot { resumeDedupeKey(it.base) in excludedKeys }
        var latestStart = 0
        while (latestStart < latestCandidates.size && heroes.size < maximumCount) {
            val batchSize = minOf(
                HomeHeroConcurrency,
                maximumCount - heroes.size,
                latestCandidates.size - latestStart,
            )
            val batch = latestCandidates.subList(latestStart, latestStart + batchSize)
            mapLatestHeroBatchAsCompleted(batch).forEach { hero ->
                if (hero != null && heroes.size < maximumCount) {
                    retain(
                        hero = hero,
                        requireBackdrop = true,
                    )
                }
            }
            latestStart += batchSize
        }
        return heroes
    }

    private suspend fun mapResumeHero(base: HomeResumeItem): HomeHero {
        // This fetch is not guarded, so its failure reaches the homeCandidateOrNull wrapper in
        // collectHeroes.
        val detail = gateway.fetchHomeItem(
            session = session,
            itemId = base.id,
            fields = HeroDetailFields,
        )
        // For episodes, the series is fetched under its own guard, so an unreachable series still
        // gives a hero with null series detail.
        val seriesDetail = detail
            .takeIf { it.type.equals("Episode", ignoreCase = true) }
            ?.seriesId
            ?.takeIf(String::isNotBlank)
            ?.let { seriesId ->
                homeCandidateOrNull {
                    gateway.fetchHomeItem(
                        session = session,
                        itemId = seriesId,
                        fields = HeroSeriesFields,
                    )
                }
            }
        return EmbyHomeMappers.hero(
            base = base,
            detail = detail,
            seriesDetail = seriesDetail,
            serverUrl = session.serverUrl,
        )
    }

    private suspend fun mapLatestHeroBatchAsCompleted(
        candidates: List<LatestHeroCandidate>,
    ): List<HomeHero?> = supervisorScope {
        // Distinct ids, so episodes that share a series ask for it once in the batched request.
        val seriesIds = candidates.mapNotNull { candidate -> episodeSeriesId(candidate.detail) }.distinct()
        val batchedSeriesDetails = if (gateway is EmbyItemBatchGateway) {
            fetchBatchedSeriesDetails(seriesIds)
        } else {
            emptyMap()
        }
        // Heroes are collected in the order their lookups finish.
        val completed = Channel<HomeHero?>(capacity = candidates.size)
        candidates.forEach { candidate ->
            launch {
                val seriesId = episodeSeriesId(candidate.detail)
                completed.send(
                    homeCandidateOrNull {
                        mapLatestHeroCandidate(
                            candidate = candidate,
                            originalSeriesId = seriesId,
                            originalSeriesDetail = seriesId?.let { batchedSeriesDetails[it] },
                            batchedSeriesDetails = batchedSeriesDetails,
                        )
                    },
                )
            }
        }
        // The list follows completion order, not candidate order.
        List(candidates.size) { completed.receive() }
    }

    internal suspend fun mapLatestHeroCandidate(
        candidate: LatestHeroCandidate,
        originalSeriesId: String?,
        originalSeriesDetail: EmbyItemDetail?,
        batchedSeriesDetails: Map<String, EmbyItemDetail>,
    ): HomeHero {
        // The first try uses only data already in hand, so a candidate whose list detail yields a
        // backdrop costs no extra request.
        val directHero = EmbyHomeMappers.hero(
            base = candidate.base,
            detail = candidate.detail,
            seriesDetail = originalSeriesDetail,
            serverUrl = session.serverUrl,
        )
        if (directHero.backdropArtwork != null) return directHero

        val detail = homeCandidateOrNull {
            gateway.fetchHomeItem(
                session = session,
                itemId = candidate.base.id,
                fields = HeroDetailFields,
            )
        } ?: return directHero
        val seriesId = episodeSeriesId(detail) ?: return EmbyHomeMappers.hero(
            base = candidate.base,
            detail = detail,
            seriesDetail = null,
            serverUrl = session.serverUrl,
        )
        // Series detail is reused from the prefetched original first, then from the batch map.
        // Only otherwise does it cost a separate request.
        val seriesDetail = when {
            seriesId == originalSeriesId && originalSeriesDetail != null -> originalSeriesDetail
            seriesId in batchedSeriesDetails -> batchedSeriesDetails[seriesId]
            else -> homeCandidateOrNull {
                gateway.fetchHomeItem(
                    session = session,
                    itemId = seriesId,
                    fields = HeroSeriesFields,
                )
            }
        }
        return EmbyHomeMappers.hero(
            base = candidate.base,
            detail = detail,
            seriesDetail = seriesDetail,
            serverUrl = session.serverUrl,
        )
    }

    internal suspend fun fetchBatchedSeriesDetails(seriesIds: List<String>): Map<String, EmbyItemDetail> {
        // With no episode series there is nothing to request.
        if (seriesIds.isEmpty()) return emptyMap()
        val batched = homeCandidateOrNull {
            gateway.fetchItemDetailsByIds(
                session = session,
                itemIds = seriesIds,
                fields = HeroSeriesFields,
                enableImageTypes = "Primary,Backdrop,Logo",
            )
        }
        if (batched != null) {
            // Only requested ids are kept, and ids missing from the response are dropped. A null
            // batch result gives an empty map, so each candidate falls back to its own series
            // fetch.
            return seriesIds.mapNotNull { id -> batched[id]?.let { id to it } }.toMap()
        }
        return emptyMap()
    }

    internal fun episodeSeriesId(detail: EmbyItemDetail): String? {
        if (!detail.type.equals("Episode", ignoreCase = true)) return null
        // Non-episodes and blank or whitespace-only series ids give null.
        return detail.seriesId?.trim()?.takeIf(String::isNotEmpty)
    }

    /**
     * Episodes are keyed by their series, so the heroes never show the same show twice. An episode
     * without a series id falls back to its own id under the same prefix.
     */
    private fun heroDedupeKey(hero: HomeHero): String {
        return when (val identity = hero.detailIdentity) {
            is HomeDetailIdentity.Movie -> "item:${identity.itemId}"
            is HomeDetailIdentity.Series -> "series:${identity.seriesId}"
            is HomeDetailIdentity.Episode -> "series:${identity.seriesId ?: identity.episodeId}"
        }
    }

    internal data class LatestHeroCandidate(
        val base: HomeResumeItem,
        val detail: EmbyItemDetail,
    )

    /**
     * These keys match heroDedupeKey so that resume exclusions line up with hero keys. An item
     * with no identity falls back to its plain id.
     */
    private fun resumeDedupeKey(item: HomeResumeItem): String {
        return when (val identity = item.detailIdentity) {
            is HomeDetailIdentity.Movie -> "item:${identity.itemId}"
            is HomeDetailIdentity.Series -> "series:${identity.seriesId}"
            is HomeDetailIdentity.Episode -> "series:${identity.seriesId ?: identity.episodeId}"
            null -> "item:${item.id}"
        }
    }

    private companion object {
        /**
         * This cap applies to every entry point, since collectHeroes clamps to it.
         */
        const val HomeHeroMaximumCount = 5
        const val HomeHeroRecommendationScanLimit = 12
        const val HomeHeroLatestScanLimit = 15
        /**
         * This bounds how many candidate lookups run at once within a batch.
         */
        const val HomeHeroConcurrency = 3
        /**
         * These fields are asked for on the fuller single-item fetch used for resume items and
         * backdrop-less candidates.
         */
        const val HeroDetailFields =
            "Overview,Genres,GenreItems,RunTimeTicks,ProductionYear,SeriesId," +
                "SeriesName,IndexNumber,ParentIndexNumber,UserData,BackdropImageTags," +
                "ParentBackdropImageTags,ParentBackdropItemId,PrimaryImageTag," +
                "SeriesPrimaryImageTag,ImageTags,MediaStreams,MediaSources,OfficialRating"
        /**
         * This is the narrower field set used for series lookups, both single and batched.
         */
        const val HeroSeriesFields =
            "Overview,Genres,BackdropImageTags,ImageTags,PrimaryImageTag,OfficialRating"
    }
}
