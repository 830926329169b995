/*
 * Maps each AppLanguage to a localized label drawn from string resources. The JvmName annotation
 * fixes the class name Java code sees for these top-level functions.
 */
@file:JvmName("AppLocaleControllerKt")

package com.quanebex.visink

import android.content.Context
import com.quanebex.visink.core.localization.AppLanguage

/**
 * The string is resolved through the given context, so the label follows that context's locale.
 */
fun AppLanguage.displayName(context: Context): String = context.getString(displayNameResId)

private val AppLanguage.displayNameResId: Int
    get() = when (this) {
        AppLanguage.System -> R.string.app_language_system
        AppLanguage.English -> R.string.app_language_english
        AppLanguage.SimplifiedChinese -> R.string.app_language_simplified_chinese
        AppLanguage.TraditionalChinese -> R.string.app_language_traditional_chinese
        AppLanguage.Japanese -> R.string.app_language_japanese
        AppLanguage.Korean -> R.string.app_language_korean
        AppLanguage.Spanish -> R.string.app_language_spanish
        AppLanguage.French -> R.string.app_language_french
        AppLanguage.German -> R.string.app_language_german
    }
