/*
 * Keeps provider descriptors in registration order and looks them up by id, either throwing or
 * returning null when an id is absent.
 */
package com.quanebex.visink.core.provider

class ProviderRegistry {
    private val descriptors = linkedMapOf<ProviderId, ProviderDescriptor>()

    /**
     * Returns a snapshot list, so later registrations do not change a list already handed out.
     */
    val providerIds: List<ProviderId>
        get() = descriptors.keys.toList()

    fun register(plugin: ProviderPlugin): ProviderId {
        val descriptor = plugin.descriptor
        // Registering a second plugin with the same id throws instead of replacing the first one.
        if (descriptors.containsKey(descriptor.id)) {
            throw ProviderRegistryException.DuplicateProvider(descriptor.id)
        }
        descriptors[descriptor.id] = descriptor
        return descriptor.id
    }

    fun descriptor(providerId: ProviderId): ProviderDescriptor {
        return descriptors[providerId]
            ?: throw ProviderRegistryException.ProviderNotRegistered(providerId)
    }

    fun descriptorOrNull(providerId: ProviderId): ProviderDescriptor? {
        return descriptors[providerId]
    }
}
