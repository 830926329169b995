/*
 * Holds appearance preferences in a field: load returns the initial value or the last saved one,
 * and save replaces it and always reports success with it.
 */
package com.quanebex.visink.core.home

class InMemoryHomeAppearancePreferencesGateway(
    initialValue: HomeAppearancePreferences = HomeAppearancePreferences(),
) : HomeAppearancePreferencesGateway {
    private var value: HomeAppearancePreferences = initialValue

    override fun load(): HomeAppearancePreferences = value

    override fun save(value: HomeAppearancePreferences): HomeAppearancePersistenceResult {
        this.value = value
        return HomeAppearancePersistenceResult.Success(value)
    }
}
