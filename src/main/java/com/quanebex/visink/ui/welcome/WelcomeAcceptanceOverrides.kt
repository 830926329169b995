package com.quanebex.visink.ui.welcome

import com.quanebex.visink.core.provider.ProviderSessionIdentity
import com.quanebex.visink.core.provider.ProviderSessionValidationResult

/**
 * Session validation seam for acceptance runs. Overrides are debug-only, so this build always
 * validates through the given fallback.
 */
object WelcomeAcceptanceOverrides {
    suspend fun validate(
        identity: ProviderSessionIdentity,
        fallback: suspend () -> ProviderSessionValidationResult,
    ): ProviderSessionValidationResult = fallback()
}
