/*
 * Single-method contract AppLocaleController calls to put a language into effect.
 */
package com.quanebex.visink

import com.quanebex.visink.core.localization.AppLanguage

interface AppLanguageLocaleApplier {
    fun apply(language: AppLanguage)
}
