/*
 * Keeps the saved language and the active app locale in step. Reads and writes go through the
 * preferences gateway. The applier runs only after a load or after a successful save.
 */
package com.quanebex.visink

import com.quanebex.visink.core.localization.AppLanguage
import com.quanebex.visink.core.localization.AppLanguagePreferenceWriteResult
import com.quanebex.visink.core.localization.AppLanguagePreferencesGateway

class AppLocaleController(
    private val preferences: AppLanguagePreferencesGateway,
    private val applier: AppLanguageLocaleApplier = AppCompatAppLanguageLocaleApplier
) {
    fun applySavedLanguage(): AppLanguage {
        val language = preferences.load()
        applier.apply(language)
        return language
    }

    fun selectedLanguage(): AppLanguage = preferences.load()

    fun select(language: AppLanguage): AppLanguagePreferenceWriteResult {
        val result = preferences.save(language)
        if (result is AppLanguagePreferenceWriteResult.Success) {
            // Applies the language carried by the result. Any non-success result leaves the
            // current locale untouched.
            applier.apply(result.language)
        }
        return result
    }
}
