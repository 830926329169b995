/*
 * Gson model for one recommendation group, holding its type, category id and item list, with every
 * field nullable.
 */
package com.quanebex.visink.data

import com.google.gson.annotations.SerializedName

data class EmbyRecommendationGroup(
    @SerializedName("RecommendationType") val recommendationType: String? = null,
    @SerializedName("CategoryId") val categoryId: Int? = null,
    @SerializedName("Items") val items: List<EmbyItem>? = null
)
