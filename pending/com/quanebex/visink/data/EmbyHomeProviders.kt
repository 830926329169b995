package com.quanebex.visink.data

import com.quanebex.visink.core.home.HomeProviders

class EmbyHomeProviders(
    gateway: EmbyHomeGateway,
    session: EmbySession
) {
    /**
     * Every provider shares this one wrapped gateway rather than the raw one.
     */
    private val sessionAwareGateway = SessionAwareEmbyHomeGateway(gateway)

    private val resume = EmbyHomeResumeProvider(sessionAwareGateway, session)

    private val providers = HomeProviders(
        heroProvider = EmbyHomeHeroProvider(sessionAwareGateway, session),
        resumeProvider = resume,
        folderProvider = EmbyHomeFolderProvider(sessionAwareGateway, session),
        libraryProvider = EmbyHomeLibraryProvider(sessionAwareGateway, session),
        favoriteWriter = EmbyHomeFavoriteWriter(sessionAwareGateway, session)
    )

    /**
     * Returns the same instance on every call.
     */
    fun asProviders(): HomeProviders = providers
}
