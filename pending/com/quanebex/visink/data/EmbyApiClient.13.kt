package com.quanebex.visink.data

import com.quanebex.visink.core.library.LibrarySort

private val AUTHORITATIVE_SERIES_PROVIDER_KEYS = setOf("", "", "", "", "", "", "", "")

private fun EmbyItem.matchesStrictPhysicalIdentity(logicalSeriesId: String?, seasonIndex: Int?): Boolean {
    val row = this
    val physicalSeriesId = row.seriesId?.trim()?.takeIf { it.isNotEmpty() }
    return (physicalSeriesId == null || physicalSeriesId == logicalSeriesId) &&
        (seasonIndex == null || row.parentIndexNumber == seasonIndex)
}

private fun representsSameLogicalSeries(
    leftIdentity: EmbySeriesIdentity,
    rightIdentity: EmbySeriesIdentity
): Boolean {
    if (!leftIdentity.type.equals("Series", ignoreCase = true) ||
        !rightIdentity.type.equals("Series", ignoreCase = true)
    ) return false
    val leftProviders = normalizedProviderIds(leftIdentity.providerIds) ?: return false
    val rightProviders = normalizedProviderIds(rightIdentity.providerIds) ?: return false
    val shared = leftProviders.keys.intersect(rightProviders.keys)
    if (shared.any { leftProviders[it] != rightProviders[it] }) return false
    return shared.any(AUTHORITATIVE_SERIES_PROVIDER_KEYS::contains)
}

private fun normalizedProviderIds(source: Map<String, String>?): Map<String, String>? {
    if (source == null) return null
    val result = linkedMapOf<String, String>()
    source.forEach { (rawKey, rawValue) ->
        val key = rawKey.trim().lowercase()
        val value = rawValue.trim().lowercase()
        if (key.isEmpty() || value.isEmpty()) return@forEach
        if (result.putIfAbsent(key, value) != null && result[key] != value)
            return null
    }
    return result.takeIf(Map<String, String>::isNotEmpty)
}

private fun deduplicatedAndSorted(candidates: List<ReconciledEpisodeRow>): List<EmbyItem> {
    val seen = mutableMapOf<String, ReconciledEpisodeRow>()
    candidates.forEach { row ->
        val item = row.item
        val key = if ((item.indexNumber ?: 0) > 0) {
            "number:${item.parentIndexNumber}:${item.indexNumber}"
        } else {
            "item:${item.id.normalizedId().orEmpty()}"
        }
        val current = seen[key]
        // Lower priority values and earlier response offsets win.
        if (current == null ||
            row.physicalIdentityPriority < current.physicalIdentityPriority ||
            row.physicalIdentityPriority == current.physicalIdentityPriority &&
            row.responseOffset < current.responseOffset
        ) {
            seen[key] = row
        }
    }
    return seen.values.sortedWith(
        compareBy<ReconciledEpisodeRow> { it.item.indexNumber?.takeIf { it > 0 } ?: Int.MAX_VALUE }
            .then(compareBy { it.responseOffset })
    ).map { it.item }
}

private fun String?.normalizedId(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

private fun String?.normalizedName(): String? = this?.trim()?.takeIf { it.length >= 2 }

private val LibrarySort.apiValue: String
    get() = when (this) {
        LibrarySort.Name -> "SortName"
        LibrarySort.DateCreated -> "DateCreated"
        LibrarySort.Runtime -> "Runtime"
        LibrarySort.Rating -> "CommunityRating"
    }

private val LibrarySort.apiSortOrder: String
    get() = when (this) {
        LibrarySort.Name -> "Ascending"
        LibrarySort.DateCreated, LibrarySort.Runtime, LibrarySort.Rating -> "Descending"
    }
