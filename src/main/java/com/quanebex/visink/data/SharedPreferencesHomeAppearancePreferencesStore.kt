/*
 * Persists two home-screen immersive toggles as booleans in a private SharedPreferences file. load
 * supplies defaults for missing keys, and save writes both toggles in one editor batch, returning
 * the saved value on success or the exception's class name on failure.
 */
package com.quanebex.visink.data

import android.content.Context
import android.content.SharedPreferences
import com.quanebex.visink.core.home.HomeAppearancePersistenceResult
import com.quanebex.visink.core.home.HomeAppearancePreferences
import com.quanebex.visink.core.home.HomeAppearancePreferencesGateway

class SharedPreferencesHomeAppearancePreferencesStore(
    private val preferences: SharedPreferences,
) : HomeAppearancePreferencesGateway {
    constructor(context: Context) : this(
        preferences = context.applicationContext.getSharedPreferences(
            PREFERENCES_NAME,
            Context.MODE_PRIVATE,
        ),
    )

    /**
     * Defaults before anything is saved: the carousel is enabled and keep-awake is disabled.
     */
    override fun load(): HomeAppearancePreferences = HomeAppearancePreferences(
        immersiveCarouselEnabled = preferences.getBoolean(KEY_IMMERSIVE_CAROUSEL, true),
        immersiveKeepAwakeEnabled = preferences.getBoolean(KEY_IMMERSIVE_KEEP_AWAKE, false),
    )

    /**
     * runCatching yields the saved value itself, which fold wraps in Success; a thrown exception
     * becomes Failure.
     */
    override fun save(value: HomeAppearancePreferences): HomeAppearancePersistenceResult = runCatching {
        preferences.edit()
            .putBoolean(KEY_IMMERSIVE_CAROUSEL, value.immersiveCarouselEnabled)
            .putBoolean(KEY_IMMERSIVE_KEEP_AWAKE, value.immersiveKeepAwakeEnabled)
            .apply()
        value
    }.fold(
        onSuccess = { result -> HomeAppearancePersistenceResult.Success(result) },
        onFailure = { error ->
            HomeAppearancePersistenceResult.Failure(
                reason = error.javaClass.simpleName.ifBlank { "write_failed" },
            )
        },
    )

    private companion object {
        const val PREFERENCES_NAME = "home_appearance"
        const val KEY_IMMERSIVE_CAROUSEL = "immersive_carousel_enabled"
        const val KEY_IMMERSIVE_KEEP_AWAKE = "immersive_keep_awake_enabled"
    }
}
