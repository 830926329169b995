/*
 * Outcome of saving a language choice: the saved language, or a failure message.
 */
package com.quanebex.visink.core.localization

sealed class AppLanguagePreferenceWriteResult {
    data class Success(val language: AppLanguage) : AppLanguagePreferenceWriteResult()
    data class Failure(val message: String) : AppLanguagePreferenceWriteResult()
}
