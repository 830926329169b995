/*
 * Closed set of settings read or write failures, each carrying a message.
 */
package com.quanebex.visink.core.player

sealed class SettingsPersistenceFailure {
    data class ReadFailed(val message: String) : SettingsPersistenceFailure()
    data class WriteFailed(val message: String) : SettingsPersistenceFailure()
}
