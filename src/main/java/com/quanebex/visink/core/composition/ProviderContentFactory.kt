/*
 * Declares what a provider supplies for content: its id, current session identity, and home and
 * mine providers. Detail, person and library services default to null, and the main gateway
 * defaults to unavailable, so implementers override only what they support.
 */
package com.quanebex.visink.core.composition

import com.quanebex.visink.core.content.MainContentGateway
import com.quanebex.visink.core.content.UnavailableMainContentGateway
import com.quanebex.visink.core.home.HomeProviders
import com.quanebex.visink.core.library.LibraryItemsProvider
import com.quanebex.visink.core.mine.MineProviders
import com.quanebex.visink.core.provider.ProviderId
import com.quanebex.visink.core.provider.ProviderSessionIdentity

interface ProviderContentFactory {
    /**
     * This must equal the runtime services' providerId, or the AppProviderComposition constructor
     * throws.
     */
    val providerId: ProviderId
    val mainContentGateway: MainContentGateway
        get() = UnavailableMainContentGateway

    fun currentSessionIdentity(): ProviderSessionIdentity?

    fun makeHomeProviders(): HomeProviders?

    fun makeMineProviders(): MineProviders?

    fun makeDetailServices(): ProviderDetailServices? = null

    fun makePersonServices(): ProviderPersonServices? = null

    fun makeLibraryItemsProvider(
        folderId: String,
        folderTitle: String,
    ): LibraryItemsProvider? = null
}
