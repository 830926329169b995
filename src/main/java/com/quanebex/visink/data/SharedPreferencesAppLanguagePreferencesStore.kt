/*
 * Reads and writes the chosen app language under one fixed key, going through a small storage
 * interface rather than SharedPreferences directly. The two public constructors build
 * SharedPreferences-backed storage from a Context or from existing preferences, while the internal
 * one accepts any storage. load falls back to AppLanguage.System on any exception, and save turns
 * a false write result or a thrown exception into a failure result.
 */
package com.quanebex.visink.data

import android.content.Context
import android.content.SharedPreferences
import com.quanebex.visink.core.localization.AppLanguage
import com.quanebex.visink.core.localization.AppLanguagePreferenceWriteResult
import com.quanebex.visink.core.localization.AppLanguagePreferencesGateway

class SharedPreferencesAppLanguagePreferencesStore internal constructor(
    private val storage: AppLanguagePreferencesStorage,
) : AppLanguagePreferencesGateway {

    constructor(context: Context) : this(
        storage = SharedPreferencesAppLanguagePreferencesStorage(
            context.applicationContext.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE,
            ),
        ),
    )

    constructor(preferences: SharedPreferences) : this(
        storage = SharedPreferencesAppLanguagePreferencesStorage(preferences),
    )

    override fun load(): AppLanguage {
        // Exceptions from the read and from fromPreferenceValue are both caught here.
        return runCatching {
            AppLanguage.fromPreferenceValue(
                storage.readString(APP_LANGUAGE_KEY),
            )
        }.getOrDefault(AppLanguage.System)
    }

    override fun save(language: AppLanguage): AppLanguagePreferenceWriteResult {
        return runCatching {
            if (
                storage.writeString(
                    key = APP_LANGUAGE_KEY,
                    value = language.preferenceValue,
                )
            ) {
                AppLanguagePreferenceWriteResult.Success(language)
            } else {
                AppLanguagePreferenceWriteResult.Failure(
                    message = "commit returned false",
                )
            }
        }.getOrElse { error ->
            AppLanguagePreferenceWriteResult.Failure(
                message = error.message.orEmpty(),
            )
        }
    }

    internal companion object {
        private const val PREFERENCES_NAME = "visink_app"
        internal const val APP_LANGUAGE_KEY = "visink.app.language"
    }
}
