/*
 * Fetches details for a batch of item ids in one user-scoped Items request and returns them keyed
 * by id. Ids are cleaned before the request, and the reply is filtered back to the ids that were
 * asked for.
 */
package com.quanebex.visink.data

// Loads details for at most 32 distinct item ids, keyed by the trimmed id.
suspend fun EmbyApiClient.fetchItemDetailsByIds(
        itemIds: List<String>,
        fields: String,
        session: EmbySession,
        fresh: Boolean = false,
        enableUserData: Boolean = false,
        enableImageTypes: String? = null
    ): Map<String, EmbyItemDetail> {
        // Trimming and dropping blanks before distinct makes " a" and "a" count as one id, so the
        // size check below counts only real, unique ids.
        val ids = itemIds.asSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .toList()
        // A list of only blank ids returns an empty map without making any network call.
        if (ids.isEmpty()) return emptyMap()
        require(ids.size <= MAX_EMBY_ITEM_BATCH_SIZE) { "Emby item batch exceeds 32 ids." }
        val requestedIds = ids.toSet()
        val params = linkedMapOf(
            "Ids" to ids.joinToString(","),
            "Fields" to fields,
            "EnableTotalRecordCount" to "false",
            "Limit" to ids.size.toString(),
        )
        if (enableUserData) params["EnableUserData"] = "true"
        enableImageTypes?.trim()
            ?.takeIf(String::isNotEmpty)
            ?.let {
                params["ImageTypeLimit"] = "1"
                params["EnableImageTypes"] = it
            }
        val body = executeUserDataRead(
            session,
            authorizedRequest(session, "Users/${session.userId}/Items", params).withFreshPolicy(fresh),
        )
        return gson.fromJson(body, EmbyItemDetailPage::class.java).items
            .orEmpty()
            .mapNotNull { item ->
                val itemId = item.id?.trim()?.takeIf(requestedIds::contains)
                    ?: return@mapNotNull null
                itemId to item
            }
            .toMap()
    }
