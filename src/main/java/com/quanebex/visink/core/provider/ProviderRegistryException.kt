/*
 * Defines the two registry failures, each an IllegalStateException whose message quotes the
 * provider id's value; as data classes, they compare by providerId.
 */
package com.quanebex.visink.core.provider

sealed class ProviderRegistryException(message: String) : IllegalStateException(message) {
    data class DuplicateProvider(
        val providerId: ProviderId
    ) : ProviderRegistryException("Provider '${providerId.value}' is already registered.")

    data class ProviderNotRegistered(
        val providerId: ProviderId
    ) : ProviderRegistryException("Provider '${providerId.value}' is not registered.")
}
