/*
 * Adapts SharedPreferences to the language storage interface: a missing key reads as null, and
 * writeString saves through apply and always returns true.
 */
package com.quanebex.visink.data

import android.content.SharedPreferences

internal class SharedPreferencesAppLanguagePreferencesStorage(
    private val preferences: SharedPreferences,
) : AppLanguagePreferencesStorage {
    override fun readString(key: String): String? = preferences.getString(key, null)

    override fun writeString(
        key: String,
        value: String?,
    ): Boolean = preferences.edit().putString(key, value).apply().let { true }
}
