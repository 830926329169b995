/*
 * Declares the suspending loads for a person and their credits; both take fresh, which defaults to
 * false.
 */
package com.quanebex.visink.core.person

interface PersonDetailProvider {
    suspend fun fetchPerson(
        personId: String,
        fallbackName: String?,
        fresh: Boolean = false,
    ): PersonDetailPerson

    suspend fun fetchFilmography(
        personId: String,
        limit: Int,
        fresh: Boolean = false,
    ): List<PersonCredit>
}
