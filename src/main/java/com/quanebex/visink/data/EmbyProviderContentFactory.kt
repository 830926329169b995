/*
 * Builds Emby-backed home, mine, detail, person and library services for the shared provider
 * composition layer. Each make method reads the current session from the store at call time and
 * returns null when none is stored. Every returned object therefore stays bound to the session
 * that was current when it was built, and must be rebuilt after a login change. All services
 * except home also need an optional gateway, so a missing gateway makes that method return null as
 * well.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.composition.ProviderContentFactory
import com.quanebex.visink.core.composition.ProviderDetailServices
import com.quanebex.visink.core.composition.ProviderPersonServices
import com.quanebex.visink.core.content.MainContentGateway
import com.quanebex.visink.core.detail.ItemDetailEpisodesProvider
import com.quanebex.visink.core.detail.ItemDetailFavoriteWriter
import com.quanebex.visink.core.detail.ItemDetailPlayedWriter
import com.quanebex.visink.core.detail.ItemDetailProvider
import com.quanebex.visink.core.episode.EpisodeDetailProvider
import com.quanebex.visink.core.home.HomeProviders
import com.quanebex.visink.core.library.LibraryItemsProvider
import com.quanebex.visink.core.mine.MineProviders
import com.quanebex.visink.core.person.PersonDetailProvider
import com.quanebex.visink.core.provider.ProviderId
import com.quanebex.visink.core.provider.ProviderSessionIdentity
import com.quanebex.visink.core.provider.ProviderSessionStore

/**
 * By default the optional gateways are the home gateway cast to each interface, so a home gateway
 * that lacks an interface leaves the matching services unavailable unless a gateway is passed
 * explicitly.
 */
class EmbyProviderContentFactory(
    private val sessionStore: ProviderSessionStore<EmbySession>,
    private val homeGateway: EmbyHomeGateway,
    override val mainContentGateway: MainContentGateway,
    private val libraryGateway: EmbyLibraryGateway? = homeGateway as? EmbyLibraryGateway,
    private val mineGateway: EmbyMineGateway? = homeGateway as? EmbyMineGateway,
    private val detailGateway: EmbyDetailGateway? = homeGateway as? EmbyDetailGateway,
) : ProviderContentFactory {
    override val providerId: ProviderId = EMBY_PROVIDER_ID

    /**
     * Returns null when no session is stored.
     */
    override fun currentSessionIdentity(): ProviderSessionIdentity? =
        sessionStore.loadCurrentSession()?.toProviderSessionIdentity()

    /**
     * Home providers need only a session, because the home gateway is never null.
     */
    override fun makeHomeProviders(): HomeProviders? =
        sessionStore.loadCurrentSession()?.let { session ->
            EmbyHomeProviders(
                gateway = homeGateway,
                session = session,
            ).asProviders()
        }

    override fun makeMineProviders(): MineProviders? =
        sessionStore.loadCurrentSession()?.let { session ->
            mineGateway?.let { gateway ->
                EmbyMineProviders(
                    gateway = gateway,
                    session = session,
                ).asProviders()
            }
        }

    /**
     * A single user-data writer instance serves as both the favorite writer and the played writer.
     */
    override fun makeDetailServices(): ProviderDetailServices? =
        sessionStore.loadCurrentSession()?.let { session ->
            detailGateway?.let { gateway ->
                val userDataWriter = EmbyItemDetailUserDataWriter(
                    apiClient = gateway,
                    session = session,
                )
                ProviderDetailServices(
                    itemDetails = EmbyItemDetailProvider(
                        apiClient = gateway,
                        session = session,
                    ),
                    episodeDetails = EmbyEpisodeDetailProvider(
                        apiClient = gateway,
                        session = session,
                    ),
                    episodes = EmbyItemDetailEpisodesProvider(
                        apiClient = gateway,
                        session = session,
                    ),
                    favoriteWriter = userDataWriter,
                    playedWriter = userDataWriter,
                )
            }
        }

    /**
     * Builds its own writer instead of sharing one with detail services, and also carries the
     * session identity.
     */
    override fun makePersonServices(): ProviderPersonServices? =
        sessionStore.loadCurrentSession()?.let { session ->
            detailGateway?.let { gateway ->
                ProviderPersonServices(
                    personDetails = EmbyPersonDetailProvider(
                        apiClient = gateway,
                        session = session,
                    ),
                    favoriteWriter = EmbyItemDetailUserDataWriter(
                        apiClient = gateway,
                        session = session,
                    ),
                    sessionIdentity = session.toProviderSessionIdentity(),
                )
            }
        }

    /**
     * Returns null when either the session or the library gateway is missing.
     */
    override fun makeLibraryItemsProvider(
        folderId: String,
        folderTitle: String,
    ): LibraryItemsProvider? =
        sessionStore.loadCurrentSession()?.let { session ->
            libraryGateway?.let { gateway ->
                EmbyLibraryItemsProvider(
                    gateway = gateway,
                    session = session,
                )
            }
        }
}
