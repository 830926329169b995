/*
 * Pairs each registered plugin with a composition value, keyed by the id that the registry
 * returns.
 */
package com.quanebex.visink.core.provider

class ProviderCompositionContainer<Composition> {
    val registry = ProviderRegistry()
    private val compositions = linkedMapOf<ProviderId, Composition>()

    val providerIds: List<ProviderId>
        get() = registry.providerIds

    fun register(
        plugin: ProviderPlugin,
        composition: Composition
    ) {
        // The registry throws on a duplicate id before the map is written, so a rejected plugin
        // leaves no stale composition behind.
        val providerId = registry.register(plugin)
        compositions[providerId] = composition
    }

    fun composition(providerId: ProviderId): Composition =
        compositions[providerId]
            ?: throw ProviderRegistryException.ProviderNotRegistered(providerId)

    fun compositionOrNull(providerId: ProviderId): Composition? =
        compositions[providerId]
}
