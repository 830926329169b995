package com.quanebex.visink.data

import com.quanebex.visink.core.detail.ItemDetailException
import com.quanebex.visink.core.person.PersonCredit
import com.quanebex.visink.core.person.PersonDetailPerson
import com.quanebex.visink.core.person.PersonDetailProvider
import java.io.IOException
import java.util.concurrent.CancellationException

class EmbyPersonDetailProvider(
    private val apiClient: EmbyDetailGateway,
    private val session: EmbySession,
) : PersonDetailProvider {

    override suspend fun fetchPerson(
        personId: String,
        fallbackName: String?,
        fresh: Boolean,
    ): PersonDetailPerson =
        try {
            // Stays reassignable so the birth-date fallback below can replace it.
            var dto = try {
                apiClient.fetchItemDetailDto(session, personId, fresh)
            } catch (e: EmbyHttpException) {
                // Only a 404 falls through to the name search; any other HTTP error propagates and
                // is mapped in the outer catch.
                if (e.statusCode != 404) throw e
                // The id didn't resolve; fall back to finding the person by name before failing.
                lookupPerson(personId, fallbackName, fresh) ?: throw ItemDetailException.NotFound()
            }
            // When the detail carries neither a birth date nor a year, look the same person up through
            // the person search and take its birth fields.
            if (dto.premiereDate.isNullOrBlank() && dto.productionYear == null) {
                // Prefer the name from the detail response itself for the search; fallbackName is the
                // last resort.
                val searchName = dto.name?.trim()?.takeIf { it.isNotEmpty() }
                    ?: fallbackName?.trim()?.takeIf { it.isNotEmpty() }
                // If the search finds nothing, or withBirthFallback returns null, the original
                // detail is kept.
                lookupPerson(personId, searchName, fresh)?.let { birth ->
                    dto.withBirthFallback(birth)?.let { dto = it }
                }
            }
            dto.toPersonDetailPerson(session.serverUrl, fallbackName = fallbackName)
        } catch (e: Throwable) {
            // Cancellation passes through unchanged, so a cancelled coroutine is never reported as
            // a network error.
            throw e.toDetailException()
        }

    override suspend fun fetchFilmography(personId: String, limit: Int, fresh: Boolean): List<PersonCredit> =
        try {
            // A zero or negative limit still fetches one credit.
            val cap = limit.coerceAtLeast(1)
            // Pages hold at most 50 items. With a cap of 120, the requests ask for 50, 50, then
            // 20.
            val pageSize = minOf(50, cap)
            val credits = mutableListOf<PersonCredit>()
            var startIndex = 0
            while (true) {
                val page = apiClient.fetchPersonFilmographyPageDto(
                    session = session,
                    personId = personId,
                    startIndex = startIndex,
                    limit = minOf(pageSize, cap - credits.size),
                    fresh = fresh,
                )
                val items = page.items ?: emptyList()
                // Items that don't map to a credit are skipped.
                items.forEach { dto -> dto.toPersonCredit(session.serverUrl)?.let(credits::add) }
                // Advances by the raw item count, not by mapped credits, so skipped items are
                // never requested again.
                startIndex += items.size
                // An empty page always ends the loop. Without a total count, the cap serves as the
                // bound.
                if (items.isEmpty() || credits.size >= cap || startIndex >= (page.totalRecordCount ?: cap)) break
            }
            // Trims any surplus if the server returns more items than requested.
            credits.take(cap)
        } catch (e: Throwable) {
            throw e.toDetailException()
        }

    /**
     * Find the person record for this name through the server-side person search. Returns the
     * **exact-id** match when present, else the first result whose normalized name equals the
     * normalized search name. A missing or blank name, or no match, gives null.
     */
    private suspend fun lookupPerson(personId: String, searchName: String?, fresh: Boolean): EmbyItemDetail? {
        val query = searchName?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val results = apiClient.fetchPersonSearchDtos(session, query, 20, fresh)
        // An exact id match wins over a name match.
        results.firstOrNull { it.id == personId }?.let { return it }
        val normalized = normalizeName(query)
        return results.firstOrNull { normalizeName(it.name.orEmpty()) == normalized }
    }

    /** Map a fetch failure into the detail typed-error space. */
    private fun Throwable.toDetailException(): Throwable = when (this) {
        is CancellationException -> this
        is com.quanebex.visink.core.detail.ItemDetailException -> this
        is SessionExpiredException -> com.quanebex.visink.core.detail.ItemDetailException.AuthRequired()
        is EmbyHttpException -> if (statusCode == 404) {
            com.quanebex.visink.core.detail.ItemDetailException.NotFound()
        } else {
            com.quanebex.visink.core.detail.ItemDetailException.Network(message.orEmpty())
        }
        is IOException -> com.quanebex.visink.core.detail.ItemDetailException.Network(message.orEmpty())
        else -> com.quanebex.visink.core.detail.ItemDetailException.Network(message.orEmpty())
    }
}
