package com.quanebex.visink.data

import java.util.concurrent.CancellationException

class EmbyApiClient : EmbyMineGateway, EmbyHomeGateway, EmbySearchGateway, EmbyLibraryGateway, EmbyDetailGateway {

    /**
     * Collects one season's episodes, also accepting rows from other series proven to be the same
     * logical series. Rank 0 is a same-series row whose season id agrees, 1 is a same-series row
     * whose season id conflicts, and 2 is a cross-series row.
     */
    private suspend fun reconcileEpisodes(
        session: EmbySession,
        rows: List<EmbyItem>,
        logicalSeriesId: String,
        resolvedSeasonId: String?,
        seasonIndex: Int?,
        fresh: Boolean,
    ): List<EmbyItem> {
        // Mutable copy because sibling fetches append to it; the caller's list is not modified.
        val rawRows = rows.toMutableList()
        val crossSeriesIds = rawRows
            .mapNotNull { item ->
                normalizedId(item.seriesId).takeIf { seriesId ->
                    item.parentIndexNumber == seasonIndex &&
                        seriesId != null &&
                        seriesId != logicalSeriesId
                }
            }
            .toSortedSet()
            .take(31)
        var resolvedIdentity: EmbySeriesIdentity? = null
        // Series ids whose rows may be accepted even though they differ from the logical series.
        var proofIds = emptySet<String>()
        if (crossSeriesIds.isNotEmpty()) {
            // Any failure other than cancellation or session expiry leaves proofIds empty, so
            // cross-series rows are then dropped.
            runCatching {
                // With the logical id first, the batch holds at most 32 ids.
                val batchIds = listOf(logicalSeriesId) + crossSeriesIds
                getSeriesIdentities(session, batchIds, fresh)
                    .mapNotNull { identity -> normalizedId(identity.id)?.let { it to identity } }
                    .toMap()
            }.onSuccess { identitiesById ->
                resolvedIdentity = identitiesById[logicalSeriesId]
                proofIds = resolvedIdentity?.let { target ->
                    runCatching {
                        crossSeriesIds.filterTo(linkedSetOf()) { candidateId ->
                            identitiesById[candidateId]?.let { candidate ->
                                target.representsSameLogicalSeries(candidate)
                            } == true
                        }
                    }.getOrElse { throwable ->
                        if (throwable is CancellationException || throwable is SessionExpiredException) {
                            throw throwable
                        }
                        emptySet()
                    }
                }.orEmpty()
            }.onFailure { throwable ->
                if (throwable is CancellationException || throwable is SessionExpiredException) {
                    throw throwable
                }
            }
        }

        // resolvedIdentity is only set when some cross-series row exists and the identity lookup
        // succeeded, so sibling search needs both plus a usable name.
        if (resolvedIdentity?.name.normalizedName() != null) {
            val existingSeriesIds = (
                rawRows.mapNotNull { item -> normalizedId(item.seriesId) }.toSet() +
                    logicalSeriesId
                )
            // Series already present are excluded, and at most 4 siblings are fetched.
            searchEquivalentSiblingSeriesIds(session, requireNotNull(resolvedIdentity), existingSeriesIds, fresh)
                .take(4)
                .forEach { siblingSeriesId ->
                    val siblingSeasonId = runCatching {
                        getSeriesSeasons(session, siblingSeriesId, fresh)
                            .firstOrNull { season -> season.indexNumber == seasonIndex }
                            ?.id
                            ?.takeIf { it.isNotBlank() }
                    }.getOrElse { throwable ->
                        if (throwable is CancellationException) throw throwable
                        null
                    }
                    val query = linkedMapOf(
                        "UserId" to session.userId,
                        "Fields" to "MediaSources,MediaStreams,Overview,UserData,ProductionYear,PremiereDate,PrimaryImageAspectRatio,ImageTags,BackdropImageTags,SeriesId,ParentId,ParentBackdropItemId,ParentBackdropImageTags,SeriesPrimaryImageTag",
                        "EnableImageTypes" to "Primary,Backdrop,Thumb",
                        "ImageTypeLimit" to "1",
                        "Season" to (seasonIndex ?: 0).toString(),
                    )
                    // Without a matching sibling season, the query relies on the "Season" index
                    // alone, which is 0 when seasonIndex is null.
                    siblingSeasonId?.let { query["SeasonId"] = it }
                    runCatching { paginateSeasonEpisodes(session, siblingSeriesId, query, fresh) }
                        .getOrElse { throwable ->
                            if (throwable is CancellationException) throw throwable
                            emptyList()
                        }
                        .also { appendUniqueEpisodes(it, rawRows) }
                    // The sibling counts as proven even if its fetch failed, so its rows pass with
                    // a matching season index.
                    proofIds = proofIds + siblingSeriesId
                }
        }

        val reconciled = rawRows.mapIndexedNotNull { index, item ->
            val strictPhysical = matchesStrictPhysicalIdentity(item, logicalSeriesId, seasonIndex)
            val crossAccepted = item.parentIndexNumber == seasonIndex &&
                normalizedId(item.seriesId).let { physicalId ->
                    physicalId != null && physicalId != logicalSeriesId && physicalId in proofIds
                }
            if (!strictPhysical && !crossAccepted) return@mapIndexedNotNull null
            val canonicalSeasonId = normalizedId(resolvedSeasonId)
            val itemSeasonId = normalizedId(item.parentId)
            // Only same-series rows are season-checked, and a null id on either side counts as a
            // match.
            val seasonValid = !strictPhysical ||
                canonicalSeasonId == null ||
                itemSeasonId == null ||
                itemSeasonId == canonicalSeasonId
            ReconciledEpisodeRow(
                item,
                when {
                    strictPhysical && seasonValid -> 0
                    strictPhysical -> 1
                    else -> 2
                },
                index,
            )
        }
        return deduplicatedAndSorted(reconciled)
    }

}
