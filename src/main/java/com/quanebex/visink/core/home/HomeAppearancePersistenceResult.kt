package com.quanebex.visink.core.home

/** Typed persistence result for home appearance writes. */
sealed interface HomeAppearancePersistenceResult {
    data class Success(
        val value: HomeAppearancePreferences,
    ) : HomeAppearancePersistenceResult

    /**
     * Failure carries only a text reason; no preferences value accompanies it.
     */
    data class Failure(
        val reason: String,
    ) : HomeAppearancePersistenceResult
}
