/*
 * Loads and saves appearance preferences; save reports success or a failure reason.
 */
package com.quanebex.visink.core.settings

interface AppAppearancePreferencesGateway {
    fun load(): AppAppearancePreferences
    fun save(value: AppAppearancePreferences): AppAppearancePersistenceResult
}
