/*
 * Declares a string key-value storage contract whose writes accept null and return a Boolean.
 */
package com.quanebex.visink.data

internal interface AppLanguagePreferencesStorage {
    fun readString(key: String): String?
    fun writeString(key: String, value: String?): Boolean
}
