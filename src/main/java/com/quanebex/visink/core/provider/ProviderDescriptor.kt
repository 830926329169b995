/*
 * Describes a provider by its id, display name and declared capabilities.
 */
package com.quanebex.visink.core.provider

data class ProviderDescriptor(
    val id: ProviderId,
    val displayName: String,
    val capabilities: ProviderCapabilities
)
