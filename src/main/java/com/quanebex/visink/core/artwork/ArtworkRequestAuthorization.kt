/*
 * Holds the headers to attach to an artwork request, plus a cache scope stored trimmed.
 */
package com.quanebex.visink.core.artwork

class ArtworkRequestAuthorization(
    headers: Map<String, String>,
    cacheScope: String
) {
    /**
     * Copied with toMap, so later changes to the caller's map do not reach apply.
     */
    private val headerValues = headers.toMap()
    val cacheScope = cacheScope.trim()

    fun apply(applyHeader: (name: String, value: String) -> Unit) {
        headerValues.forEach { (name, value) -> applyHeader(name, value) }
    }
}
