/*
 * Declares the Emby plugin descriptor, which claims every ProviderCapability entry, so any
 * capability later added to that enum is claimed automatically.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.provider.ProviderCapabilities
import com.quanebex.visink.core.provider.ProviderCapability
import com.quanebex.visink.core.provider.ProviderDescriptor
import com.quanebex.visink.core.provider.ProviderPlugin

class EmbyProviderPlugin : ProviderPlugin {
    override val descriptor =
        ProviderDescriptor(
            id = EMBY_PROVIDER_ID,
            displayName = "Emby",
            capabilities = ProviderCapabilities(*ProviderCapability.entries.toTypedArray()),
        )
}
