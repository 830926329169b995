/*
 * Stores the app skin and interface text size in a private SharedPreferences file, each as its
 * enum's storage key. load turns both stored strings back into enums, and save writes both keys in
 * one editor batch and reports the outcome as a success or failure result.
 */
package com.quanebex.visink.data

import android.content.Context
import android.content.SharedPreferences
import com.quanebex.visink.core.settings.AppAppearancePersistenceResult
import com.quanebex.visink.core.settings.AppAppearancePreferences
import com.quanebex.visink.core.settings.AppAppearancePreferencesGateway
import com.quanebex.visink.core.settings.AppSkin
import com.quanebex.visink.core.settings.InterfaceTextSize

class SharedPreferencesAppAppearancePreferencesStore(
    private val preferences: SharedPreferences,
) : AppAppearancePreferencesGateway {
    /**
     * Built from the application context, so the store keeps no Activity reference.
     */
    constructor(context: Context) : this(
        preferences = context.applicationContext.getSharedPreferences(
            PREFERENCES_NAME,
            Context.MODE_PRIVATE,
        ),
    )

    /**
     * A missing key reads as null, which is passed to fromStorageKey unchanged.
     */
    override fun load(): AppAppearancePreferences = AppAppearancePreferences(
        skin = AppSkin.fromStorageKey(preferences.getString(KEY_SKIN, null)),
        textSize = InterfaceTextSize.fromStorageKey(preferences.getString(KEY_TEXT_SIZE, null)),
    )

    override fun save(value: AppAppearancePreferences): AppAppearancePersistenceResult {
        return try {
            preferences.edit()
                .putString(KEY_SKIN, value.skin.storageKey)
                .putString(KEY_TEXT_SIZE, value.textSize.storageKey)
                .apply()
            AppAppearancePersistenceResult.Success(value)
        } catch (error: Throwable) {
            // Anonymous exception classes have a blank simple name, so "write_failed" stands in
            // for them.
            AppAppearancePersistenceResult.Failure(
                reason = error.javaClass.simpleName.ifBlank { "write_failed" },
            )
        }
    }

    companion object {
        const val PREFERENCES_NAME = "visink_appearance"
        const val KEY_SKIN = "skin"
        const val KEY_TEXT_SIZE = "text_size"
    }
}
