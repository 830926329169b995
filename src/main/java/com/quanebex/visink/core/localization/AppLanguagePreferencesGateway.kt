/*
 * Contract for reading the chosen app language and saving it, with the save outcome reported.
 */
package com.quanebex.visink.core.localization

interface AppLanguagePreferencesGateway {
    fun load(): AppLanguage
    fun save(language: AppLanguage): AppLanguagePreferenceWriteResult
}
