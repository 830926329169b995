/*
 * Maps each supported app language to the string stored in preferences and to a locale tag, with
 * System carrying a null tag instead of a locale.
 */
package com.quanebex.visink.core.localization

enum class AppLanguage(
    val preferenceValue: String,
    val languageTag: String?,
) {
    System(
        preferenceValue = "system",
        languageTag = null,
    ),
    English(
        preferenceValue = "en",
        languageTag = "en",
    ),
    SimplifiedChinese(
        preferenceValue = "zh-Hans",
        languageTag = "zh-Hans",
    ),
    TraditionalChinese(
        preferenceValue = "zh-Hant",
        languageTag = "zh-Hant",
    ),
    Japanese(
        preferenceValue = "ja",
        languageTag = "ja",
    ),
    Korean(
        preferenceValue = "ko",
        languageTag = "ko",
    ),
    Spanish(
        preferenceValue = "es",
        languageTag = "es",
    ),
    French(
        preferenceValue = "fr",
        languageTag = "fr",
    ),
    German(
        preferenceValue = "de",
        languageTag = "de",
    );

    companion object {
        /**
         * Trims the input, then matches exactly and case-sensitively; null, blank or unknown
         * values fall back to System, so " ja " gives Japanese but "JA" gives System.
         */
        fun fromPreferenceValue(value: String?): AppLanguage {
            val normalized = value?.trim()
            return entries.firstOrNull { it.preferenceValue == normalized } ?: System
        }

        fun supportedPreferenceValues(): List<String> {
            // Returns values in declaration order, so "system" comes first.
            return entries.map { it.preferenceValue }
        }
    }
}
