package com.quanebex.visink.core.home

/** Persistence boundary for immersive home appearance preferences. */
interface HomeAppearancePreferencesGateway {
    /**
     * Non-null return type, so callers get preferences without a null fallback.
     */
    fun load(): HomeAppearancePreferences

    fun save(value: HomeAppearancePreferences): HomeAppearancePersistenceResult
}
