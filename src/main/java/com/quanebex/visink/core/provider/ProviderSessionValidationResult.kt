package com.quanebex.visink.core.provider

/**
 * Result of checking a session or endpoint: valid, invalid or missing.
 */
enum class ProviderSessionValidationResult {
    Valid,
    Invalid,
    Missing,
}
