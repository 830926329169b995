/*
 * Three possible outcomes for search server access; only ConfirmationRequired carries data, the
 * request awaiting confirmation.
 */
package com.quanebex.visink.core.search

sealed interface SearchServerAccessPlan {
    data object Ready : SearchServerAccessPlan

    data class ConfirmationRequired(
        val request: SearchServerAccessRequest,
    ) : SearchServerAccessPlan

    data object Unavailable : SearchServerAccessPlan
}
