/*
 * Either a success holding a value or a failure; Failure uses Nothing, so it fits any result type.
 */
package com.quanebex.visink.core.player

sealed class SettingsPersistenceResult<out T> {
    data class Success<T>(val value: T) : SettingsPersistenceResult<T>()
    data class Failure(val failure: SettingsPersistenceFailure) : SettingsPersistenceResult<Nothing>()
}
