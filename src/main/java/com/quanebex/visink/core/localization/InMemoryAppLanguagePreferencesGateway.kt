/*
 * Keeps the language in a field only; save always succeeds, and load returns the last saved value
 * or the initial one.
 */
package com.quanebex.visink.core.localization

class InMemoryAppLanguagePreferencesGateway(
    initialLanguage: AppLanguage = AppLanguage.System,
) : AppLanguagePreferencesGateway {
    private var language = initialLanguage

    override fun load(): AppLanguage {
        return language
    }

    override fun save(language: AppLanguage): AppLanguagePreferenceWriteResult {
        this.language = language
        return AppLanguagePreferenceWriteResult.Success(language)
    }
}
