package com.quanebex.visink.data

/**
 * Every field defaults to null, so callers must handle a group with no type, category or items.
 */
data class EmbyRecommendationGroup(
    val RecommendationType: String? = null,
    val CategoryId: Int? = null,
    val Items: List<EmbyItem>? = null
)
