/*
 * Keeps appearance preferences in memory only, so values last only as long as this instance, and
 * save never fails.
 */
package com.quanebex.visink.core.settings

class InMemoryAppAppearancePreferencesGateway(
    initialValue: AppAppearancePreferences = AppAppearancePreferences(),
) : AppAppearancePreferencesGateway {

    private var stored: AppAppearancePreferences = initialValue

    override fun load(): AppAppearancePreferences = stored

    override fun save(value: AppAppearancePreferences): AppAppearancePersistenceResult {
        stored = value
        // Success carries the value just stored, so a following load returns the same object.
        return AppAppearancePersistenceResult.Success(stored)
    }
}
