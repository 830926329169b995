package com.quanebex.visink.core.provider

interface ProviderPlugin {
    /**
     * ProviderRegistry reads this on register; its id must be unique there.
     */
    val descriptor: ProviderDescriptor
}
