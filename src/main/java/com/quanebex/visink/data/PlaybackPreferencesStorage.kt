/*
 * String key-value contract for playback preferences, whose typed readers parse stored strings and
 * fall back to the caller's default.
 */
package com.quanebex.visink.data

interface PlaybackPreferencesStorage {
    fun readString(key: String): String?
    fun write(values: Map<String, String>): Boolean
    fun clear(): Boolean

    fun readLong(key: String, defaultValue: Long): Long =
        readString(key)?.toLongOrNull() ?: defaultValue

    /**
     * The strict parse accepts only exactly "true" or "false", so "TRUE" returns defaultValue.
     */
    fun readBoolean(key: String, defaultValue: Boolean): Boolean =
        readString(key)?.toBooleanStrictOrNull() ?: defaultValue
}
