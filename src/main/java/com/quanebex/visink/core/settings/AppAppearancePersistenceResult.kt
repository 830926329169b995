/*
 * Result of saving appearance preferences: either the saved value or a failure reason.
 */
package com.quanebex.visink.core.settings

sealed interface AppAppearancePersistenceResult {
    data class Success(val value: AppAppearancePreferences) : AppAppearancePersistenceResult
    data class Failure(val reason: String) : AppAppearancePersistenceResult
}
