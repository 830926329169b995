/*
 * Puts an AppLanguage into effect app-wide through AppCompat's per-app locale API.
 */
package com.quanebex.visink

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.quanebex.visink.core.localization.AppLanguage

object AppCompatAppLanguageLocaleApplier : AppLanguageLocaleApplier {
    override fun apply(language: AppLanguage) {
        // A null language tag becomes the empty locale list, which tells AppCompat to follow the
        // system locales.
        val locales = language.languageTag
            ?.let(LocaleListCompat::forLanguageTags)
            ?: LocaleListCompat.getEmptyLocaleList()
        AppCompatDelegate.setApplicationLocales(locales)
    }
}
