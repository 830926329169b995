/*
 * Holds the capabilities a provider declares and answers whether one or several of them are
 * supported.
 */
package com.quanebex.visink.core.provider

data class ProviderCapabilities(
    private val values: Set<ProviderCapability> = emptySet()
) {
    constructor(vararg values: ProviderCapability) : this(values.toSet())

    fun supports(capability: ProviderCapability): Boolean = capability in values

    /**
     * An empty list yields true, because all finds no item that fails the check.
     */
    fun supportsAll(capabilities: Iterable<ProviderCapability>): Boolean =
        capabilities.all { it in values }

    fun all(): Set<ProviderCapability> = values.toSet()
}
