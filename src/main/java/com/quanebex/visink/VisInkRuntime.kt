/*
 * Builds and holds the app's shared set of services. The create(context) factory wires
 * Android-backed stores, an Emby API client and repository, and the search, playback and update
 * gateways. It hands them to createWithArtwork, which registers one Emby provider composition in a
 * ProviderCompositionContainer and constructs the runtime. Callers then ask the runtime for
 * per-provider services: each current* method looks up a composition by provider id (the default
 * id unless one is given) and asks its content, playback or runtime factory for a new object,
 * passing a null result through unchanged. Dependencies left out of the internal factories fall
 * back to in-memory, empty, unavailable or no-op variants.
 */
package com.quanebex.visink

import android.content.Context

import com.quanebex.visink.core.account.AccountAvatarResolver
import com.quanebex.visink.core.account.InMemoryServerAvatarPreferencesGateway
import com.quanebex.visink.core.account.ServerAvatarPreferencesGateway
import com.quanebex.visink.core.artwork.ArtworkRequestAuthorizer
import com.quanebex.visink.core.artwork.ArtworkResolutionRequest
import com.quanebex.visink.core.artwork.ArtworkResolver
import com.quanebex.visink.core.artwork.ArtworkResource
import com.quanebex.visink.core.composition.AppProviderComposition
import com.quanebex.visink.core.composition.ProviderDetailServices
import com.quanebex.visink.core.composition.ProviderPersonServices
import com.quanebex.visink.core.content.MainContentGateway
import com.quanebex.visink.core.home.HomeAppearancePreferencesGateway
import com.quanebex.visink.core.home.HomeProviders
import com.quanebex.visink.core.home.InMemoryHomeAppearancePreferencesGateway
import com.quanebex.visink.core.library.InMemoryLibraryBrowsePreferencesGateway
import com.quanebex.visink.core.library.LibraryBrowsePreferencesGateway
import com.quanebex.visink.core.library.LibraryItemsProvider
import com.quanebex.visink.core.localization.AppLanguagePreferencesGateway
import com.quanebex.visink.core.localization.InMemoryAppLanguagePreferencesGateway
import com.quanebex.visink.core.mine.MineProviders
import com.quanebex.visink.core.player.NoOpPlaybackSelectionMemoryGateway
import com.quanebex.visink.core.player.PendingPlaybackStoppedStore
import com.quanebex.visink.core.player.PlaybackDeviceCapabilitiesProvider
import com.quanebex.visink.core.player.PlaybackPreferencesGateway
import com.quanebex.visink.core.player.PlaybackProviderServices
import com.quanebex.visink.core.player.PlaybackRuntimeComposition
import com.quanebex.visink.core.player.PlaybackSelectionMemoryGateway
import com.quanebex.visink.core.provider.ProviderCompositionContainer
import com.quanebex.visink.core.provider.ProviderEndpointHealthChecker
import com.quanebex.visink.core.provider.ProviderEndpointHealthStatus
import com.quanebex.visink.core.provider.ProviderId
import com.quanebex.visink.core.provider.ProviderPublicServerNameResolver
import com.quanebex.visink.core.provider.ProviderSessionClient
import com.quanebex.visink.core.provider.ProviderSessionIdentity
import com.quanebex.visink.core.provider.ProviderSessionStore
import com.quanebex.visink.core.provider.RecentServersGateway
import com.quanebex.visink.core.provider.UnavailableRecentServersGateway
import com.quanebex.visink.core.search.EmptySearchItemsProvider
import com.quanebex.visink.core.search.EmptySearchRecommendationsProvider
import com.quanebex.visink.core.search.EmptySearchServerCatalogProvider
import com.quanebex.visink.core.search.InMemorySearchRecentQueriesStore
import com.quanebex.visink.core.search.InMemorySearchScopePreferenceStore
import com.quanebex.visink.core.search.SearchItemsProvider
import com.quanebex.visink.core.search.SearchRecentQueriesStore
import com.quanebex.visink.core.search.SearchRecommendationsProvider
import com.quanebex.visink.core.search.SearchScopePreferenceStore
import com.quanebex.visink.core.search.SearchServerAccessCoordinator
import com.quanebex.visink.core.search.SearchServerCatalogProvider
import com.quanebex.visink.core.search.UnavailableSearchServerAccessCoordinator
import com.quanebex.visink.core.settings.AppAppearancePreferencesGateway
import com.quanebex.visink.core.settings.InMemoryAppAppearancePreferencesGateway
import com.quanebex.visink.core.update.AppUpdateGateway
import com.quanebex.visink.core.update.UnavailableAppUpdateGateway
import com.quanebex.visink.data.AndroidSearchPreferencesStore
import com.quanebex.visink.data.DataStoreLibraryPreferencesStore
import com.quanebex.visink.data.EMBY_PROVIDER_ID
import com.quanebex.visink.data.EmbyApiClient
import com.quanebex.visink.data.EmbyArtworkRequestAuthorizer
import com.quanebex.visink.data.EmbyArtworkResolver
import com.quanebex.visink.data.EmbyDetailGateway
import com.quanebex.visink.data.EmbyHomeGateway
import com.quanebex.visink.data.EmbyLibraryGateway
import com.quanebex.visink.data.EmbyMainContentGateway
import com.quanebex.visink.data.EmbyMineGateway
import com.quanebex.visink.data.EmbyPlaybackGateway
import com.quanebex.visink.data.EmbyPlaybackProviderFactory
import com.quanebex.visink.data.EmbyProviderContentFactory
import com.quanebex.visink.data.EmbyProviderPlugin
import com.quanebex.visink.data.EmbyProviderRuntimeServices
import com.quanebex.visink.data.EmbyProviderSessionClient
import com.quanebex.visink.data.EmbyRepository
import com.quanebex.visink.data.EmbyRepositoryPlaybackGateway
import com.quanebex.visink.data.EmbySavedSearchServerCatalogProvider
import com.quanebex.visink.data.EmbySearchItemsProvider
import com.quanebex.visink.data.EmbySearchProviderContext
import com.quanebex.visink.data.EmbySearchServerAccessCoordinator
import com.quanebex.visink.data.EmbySession
import com.quanebex.visink.data.GitHubAppUpdateClient
import com.quanebex.visink.data.PlaybackPreferencesStore
import com.quanebex.visink.data.RecentServersStore
import com.quanebex.visink.data.SearchHistoryStore
import com.quanebex.visink.data.SessionStorage
import com.quanebex.visink.data.SharedPreferencesAppAppearancePreferencesStore
import com.quanebex.visink.data.SharedPreferencesAppLanguagePreferencesStore
import com.quanebex.visink.data.SharedPreferencesHomeAppearancePreferencesStore
import com.quanebex.visink.data.SharedPreferencesPendingPlaybackStoppedStore
import com.quanebex.visink.data.SharedPreferencesPlaybackSelectionMemoryStore
import com.quanebex.visink.data.SharedPreferencesServerAvatarStore
import com.quanebex.visink.ui.player.AndroidPlaybackDeviceCapabilitiesProvider

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The constructor is private, so instances come only from the companion factories, which build the
 * provider registry first and then pass each preference store here as the same instance the
 * compositions were built with. The pending-stopped store and report scope stay private because
 * their only use is assembling PlaybackRuntimeComposition in currentPlaybackRuntime.
 */
class VisInkRuntime private constructor(
    val providers: ProviderCompositionContainer<AppProviderComposition>,
    val defaultProviderId: ProviderId,
    val searchRecentQueries: SearchRecentQueriesStore,
    val searchScopePreferences: SearchScopePreferenceStore,
    val appLanguagePreferences: AppLanguagePreferencesGateway,
    val serverAvatarPreferences: ServerAvatarPreferencesGateway,
    val accountAvatarResolver: AccountAvatarResolver,
    val appAppearancePreferences: AppAppearancePreferencesGateway,
    val homeAppearancePreferences: HomeAppearancePreferencesGateway,
    val libraryBrowsePreferences: LibraryBrowsePreferencesGateway,
    val playbackPreferences: PlaybackPreferencesGateway,
    val playbackSelectionMemory: PlaybackSelectionMemoryGateway,
    val playbackDeviceCapabilitiesProvider: PlaybackDeviceCapabilitiesProvider,
    val appUpdateGateway: AppUpdateGateway,
    private val pendingPlaybackStoppedStore: PendingPlaybackStoppedStore,
    private val playbackReportScope: CoroutineScope?,
) {
    /**
     * This is a getter, not a stored value, so every access looks up the container again by
     * defaultProviderId. The three properties below and resolveArtwork all go through this lookup
     * rather than caching a composition.
     */
    val defaultComposition: AppProviderComposition
        get() = providers.composition(defaultProviderId)

    /**
     * The lookup goes through defaultComposition, so artwork is always resolved by the default
     * provider's resolver, whatever provider an item came from. In the factories here that is the
     * EmbyArtworkResolver object.
     */
    val artworkResolver: ArtworkResolver
        get() = defaultComposition.artworkResolver

    /**
     * The authorizer here is the one created in createWithArtwork from the session store and
     * device id provider. It therefore sees session changes made through that same store.
     */
    val artworkRequestAuthorizer: ArtworkRequestAuthorizer
        get() = defaultComposition.artworkRequestAuthorizer

    /**
     * This returns the gateway held by the default composition's content factory. In
     * createWithArtwork that is either the gateway passed in or an EmbyMainContentGateway over the
     * internal repository.
     */
    val mainContentGateway: MainContentGateway
        get() = defaultComposition.contentFactory.mainContentGateway

    /**
     * This is a pass-through to the default provider's resolver. A null return means that resolver
     * produced no resource for the request.
     */
    fun resolveArtwork(request: ArtworkResolutionRequest): ArtworkResource? =
        artworkResolver.resolve(request)

    /**
     * The identity comes from the composition's runtime services, which createWithArtwork builds
     * around the session client. With no active session the result can be null.
     */
    fun currentSessionIdentity(providerId: ProviderId = defaultProviderId): ProviderSessionIdentity? =
        providers.composition(providerId).runtimeServices.currentSessionIdentity()

    /**
     * Each call asks the content factory to make providers anew rather than returning a held
     * instance. Callers that want stable state should keep the result, and should treat null as
     * the factory being unable to build them.
     */
    fun currentHomeProviders(providerId: ProviderId = defaultProviderId): HomeProviders? =
        providers.composition(providerId).contentFactory.makeHomeProviders()

    /**
     * This follows the same pattern as currentHomeProviders: the content factory makes a new set
     * on each call, and a null result is returned unchanged.
     */
    fun currentMineProviders(providerId: ProviderId = defaultProviderId): MineProviders? =
        providers.composition(providerId).contentFactory.makeMineProviders()

    /**
     * The detail services are produced by the content factory, which received detailGateway. That
     * gateway is null when homeGateway does not also implement EmbyDetailGateway and none was
     * passed explicitly.
     */
    fun currentDetailServices(providerId: ProviderId = defaultProviderId): ProviderDetailServices? =
        providers.composition(providerId).contentFactory.makeDetailServices()

    /**
     * Person services come from the same content factory as the detail services and, like them,
     * are rebuilt on every call.
     */
    fun currentPersonServices(providerId: ProviderId = defaultProviderId): ProviderPersonServices? =
        providers.composition(providerId).contentFactory.makePersonServices()

    /**
     * The playback factory was built with the session store and playbackGateway, so its services
     * use that gateway for every provider-side playback call.
     */
    fun currentPlaybackServices(providerId: ProviderId = defaultProviderId): PlaybackProviderServices? =
        providers.composition(providerId).playbackFactory.makePlaybackServices()

    /**
     * This wraps the playback services with the runtime's private pending-stopped store and report
     * scope. A null from currentPlaybackServices yields null here without building anything. The
     * scope is null when the runtime came from the internal create overload or from
     * createWithArtwork without one.
     */
    fun currentPlaybackRuntime(providerId: ProviderId = defaultProviderId): PlaybackRuntimeComposition? =
        currentPlaybackServices(providerId)?.let { services ->
            PlaybackRuntimeComposition(services, pendingPlaybackStoppedStore, playbackReportScope)
        }

    /**
     * Folder id and title are forwarded unchanged to the content factory, which makes a new items
     * provider for that folder on each call. The provider id comes last so the two folder values
     * can be passed positionally.
     */
    fun currentLibraryItemsProvider(
        folderId: String,
        folderTitle: String,
        providerId: ProviderId = defaultProviderId,
    ): LibraryItemsProvider? =
        providers.composition(providerId).contentFactory.makeLibraryItemsProvider(
            folderId = folderId,
            folderTitle = folderTitle,
        )

    /**
     * The three factories form a chain: create(context) builds the real dependencies, the internal
     * create fills test-free defaults without a Context, and createWithArtwork does the actual
     * assembly.
     */
    companion object {
        // The ordering below matters because later objects capture earlier ones. The session
        // storage and device capabilities must exist before the API client, the client before the
        // repository, and the repository before the session client, search context and playback
        // gateway that wrap it.
        fun create(context: Context): VisInkRuntime {
            // The `!!` throws if the context returns no application context. Every store below
            // receives the application context, so none of them hold the caller's own context.
            val appContext = context.applicationContext!!
            // The seeding call runs once, here, before the storage is handed to any other object.
            // Everything built afterwards therefore starts from whatever state that call leaves
            // behind.
            val sessionStorage = SessionStorage(appContext).apply { seedDevSessionIfEmpty() }
            // This provider is passed both to the API client and on to the runtime, so playback
            // requests and the exposed capabilities field describe the same device.
            val playbackDeviceCapabilitiesProvider = AndroidPlaybackDeviceCapabilitiesProvider(appContext)
            // The device id is supplied as a method reference, so the client reads or creates it
            // on demand rather than capturing a value at construction. The artwork authorizer
            // receives the same reference later.
            val emby = EmbyApiClient(
                deviceIdProvider = sessionStorage::getOrCreateDeviceId,
                deviceCapabilitiesProvider = playbackDeviceCapabilitiesProvider,
            )
            // This repository backs the session client, the search authenticator, the playback
            // gateway, the main content gateway, the health checker and the public name resolver
            // in this factory.
            val embyRepository = EmbyRepository(sessionStorage, emby)
            // SessionStorage itself serves as the provider session store. The alias only names
            // that role, and every consumer below shares the one instance.
            val providerSessionStore = sessionStorage
            // This client is passed to createWithArtwork explicitly, so its own fallback client is
            // not built on this path.
            val providerSessionClient = EmbyProviderSessionClient(providerSessionStore, embyRepository)
            // The recent servers store is seeded the same way as the session storage. It is then
            // shared by the saved-search catalog, the search access coordinator, the provider
            // runtime services and the account avatar resolver.
            val recentServers = RecentServersStore(appContext).apply { seedDevRecentServersIfEmpty() }
            // The same avatar store instance is later exposed as serverAvatarPreferences and given
            // to AccountAvatarResolver as its legacy source.
            val serverAvatars = SharedPreferencesServerAvatarStore(appContext)
            // This becomes the runtime's searchRecentQueries field and is not used by any search
            // provider built here.
            val searchHistory = SearchHistoryStore(appContext)
            // One preferences store is shared by the saved-search catalog and by the runtime's
            // searchScopePreferences field, so a scope chosen by the user is the one the catalog
            // reads.
            val searchPreferences = AndroidSearchPreferencesStore(appContext)
            // This object fills two roles: it is the search server catalog passed to the
            // composition, and the credential resolver inside the search context below.
            val librarySearch = EmbySavedSearchServerCatalogProvider(
                recentServers = recentServers,
                sessionStore = providerSessionStore,
                preferencesStore = searchPreferences,
            )
            // The search context combines the raw API client for requests, the repository for
            // authentication and the saved-search catalog for credentials. All three share the
            // same session storage underneath.
            val searchProviderContext = EmbySearchProviderContext(
                gateway = emby,
                authenticator = embyRepository,
                credentialResolver = librarySearch,
            )
            // One provider instance is passed as both searchItems and searchRecommendations, so
            // the two roles share any state it keeps.
            val searchItemsProvider = EmbySearchItemsProvider(searchProviderContext)
            // The gateway is built here over this factory's repository and passed explicitly, so
            // createWithArtwork's default gateway expression is not evaluated.
            val playbackGateway = EmbyRepositoryPlaybackGateway(embyRepository)
            // Every optional dependency is supplied here, so none of createWithArtwork's in-memory
            // or unavailable fallbacks are used on this path. The report scope uses a
            // SupervisorJob, so a failing child coroutine does not cancel the scope or its other
            // children, and Dispatchers.IO for its work.
            return createWithArtwork(
                sessionStore = providerSessionStore,
                deviceIdProvider = sessionStorage::getOrCreateDeviceId,
                playbackDeviceCapabilitiesProvider = playbackDeviceCapabilitiesProvider,
                homeGateway = emby,
                recentServers = recentServers,
                searchItems = searchItemsProvider,
                searchRecommendations = searchItemsProvider,
                searchServerCatalog = librarySearch,
                searchServerAccess = EmbySearchServerAccessCoordinator(
                    recentServers = recentServers,
                    sessionStore = providerSessionStore,
                    authenticator = embyRepository,
                ),
                searchRecentQueries = searchHistory,
                searchScopePreferences = searchPreferences,
                appLanguagePreferences = SharedPreferencesAppLanguagePreferencesStore(appContext),
                serverAvatarPreferences = serverAvatars,
                appAppearancePreferences = SharedPreferencesAppAppearancePreferencesStore(appContext),
                homeAppearancePreferences = SharedPreferencesHomeAppearancePreferencesStore(appContext),
                libraryBrowsePreferences = DataStoreLibraryPreferencesStore(appContext),
                mainContentGateway = EmbyMainContentGateway(embyRepository),
                playbackGateway = playbackGateway,
                pendingPlaybackStoppedStore = SharedPreferencesPendingPlaybackStoppedStore(appContext),
                playbackPreferences = PlaybackPreferencesStore(appContext),
                playbackSelectionMemory = SharedPreferencesPlaybackSelectionMemoryStore(appContext),
                appUpdateGateway = GitHubAppUpdateClient.create(appContext),
                playbackReportScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
                providerSessionClient = providerSessionClient,
                endpointHealthChecker = object : ProviderEndpointHealthChecker {
                    // The result is destructured by position, so its first component must stay the
                    // reachability flag and its second the latency.
                    override suspend fun check(endpoint: String): ProviderEndpointHealthStatus {
                        val (isReachable, statusCode) = embyRepository.checkServerHealth(endpoint)
                        return ProviderEndpointHealthStatus(
                            isReachable = isReachable,
                            latencyMs = statusCode,
                        )
                    }
                },
                publicServerNameResolver = ProviderPublicServerNameResolver(embyRepository::fetchPublicServerName),
            )
        }

        // This overload builds a runtime without a Context. It fixes the device id to a constant
        // and leaves device capabilities, playback gateway, pending-stopped store, update gateway
        // and report scope at createWithArtwork's defaults. Because its optional parameters match
        // createWithArtwork's, omitted arguments fall back to the same defaults. The library, mine
        // and detail defaults cast homeGateway, giving null when it lacks that interface.
        internal fun create(
            sessionStore: ProviderSessionStore<EmbySession>,
            homeGateway: EmbyHomeGateway = EmbyApiClient(),
            libraryGateway: EmbyLibraryGateway? = homeGateway as? EmbyLibraryGateway,
            mineGateway: EmbyMineGateway? = homeGateway as? EmbyMineGateway,
            detailGateway: EmbyDetailGateway? = homeGateway as? EmbyDetailGateway,
            recentServers: RecentServersGateway = UnavailableRecentServersGateway,
            searchItems: SearchItemsProvider = EmptySearchItemsProvider,
            searchRecommendations: SearchRecommendationsProvider = EmptySearchRecommendationsProvider,
            searchServerCatalog: SearchServerCatalogProvider = EmptySearchServerCatalogProvider,
            searchServerAccess: SearchServerAccessCoordinator = UnavailableSearchServerAccessCoordinator,
            searchRecentQueries: SearchRecentQueriesStore = InMemorySearchRecentQueriesStore(),
            searchScopePreferences: SearchScopePreferenceStore = InMemorySearchScopePreferenceStore(),
            appLanguagePreferences: AppLanguagePreferencesGateway = InMemoryAppLanguagePreferencesGateway(),
            serverAvatarPreferences: ServerAvatarPreferencesGateway = InMemoryServerAvatarPreferencesGateway(),
            appAppearancePreferences: AppAppearancePreferencesGateway = InMemoryAppAppearancePreferencesGateway(),
            homeAppearancePreferences: HomeAppearancePreferencesGateway = InMemoryHomeAppearancePreferencesGateway(),
            libraryBrowsePreferences: LibraryBrowsePreferencesGateway = InMemoryLibraryBrowsePreferencesGateway(),
            mainContentGateway: MainContentGateway? = null,
            playbackPreferences: PlaybackPreferencesGateway = PlaybackPreferencesGateway.Unavailable,
            playbackSelectionMemory: PlaybackSelectionMemoryGateway = NoOpPlaybackSelectionMemoryGateway,
        ): VisInkRuntime = createWithArtwork(
            sessionStore = sessionStore,
            deviceIdProvider = { "visink-android-tv" },
            homeGateway = homeGateway,
            libraryGateway = libraryGateway,
            mineGateway = mineGateway,
            detailGateway = detailGateway,
            recentServers = recentServers,
            searchItems = searchItems,
            searchRecommendations = searchRecommendations,
            searchServerCatalog = searchServerCatalog,
            searchServerAccess = searchServerAccess,
            searchRecentQueries = searchRecentQueries,
            searchScopePreferences = searchScopePreferences,
            appLanguagePreferences = appLanguagePreferences,
            serverAvatarPreferences = serverAvatarPreferences,
            appAppearancePreferences = appAppearancePreferences,
            homeAppearancePreferences = homeAppearancePreferences,
            libraryBrowsePreferences = libraryBrowsePreferences,
            mainContentGateway = mainContentGateway,
            playbackPreferences = playbackPreferences,
            playbackSelectionMemory = playbackSelectionMemory,
        )

        // Kotlin evaluates default arguments in parameter order, which is why later defaults can
        // read homeGateway and playbackDeviceCapabilitiesProvider. The default playbackGateway
        // builds its own repository; if homeGateway is not an EmbyApiClient, it gets a fresh
        // client carrying only the device capabilities. Null session client, health checker, name
        // resolver and content gateway are replaced inside the body.
        internal fun createWithArtwork(
            sessionStore: ProviderSessionStore<EmbySession>,
            deviceIdProvider: () -> String = { "visink-android-tv" },
            playbackDeviceCapabilitiesProvider: PlaybackDeviceCapabilitiesProvider =
                PlaybackDeviceCapabilitiesProvider.Baseline,
            homeGateway: EmbyHomeGateway = EmbyApiClient(),
            libraryGateway: EmbyLibraryGateway? = homeGateway as? EmbyLibraryGateway,
            mineGateway: EmbyMineGateway? = homeGateway as? EmbyMineGateway,
            detailGateway: EmbyDetailGateway? = homeGateway as? EmbyDetailGateway,
            recentServers: RecentServersGateway = UnavailableRecentServersGateway,
            searchItems: SearchItemsProvider = EmptySearchItemsProvider,
            searchRecommendations: SearchRecommendationsProvider = EmptySearchRecommendationsProvider,
            searchServerCatalog: SearchServerCatalogProvider = EmptySearchServerCatalogProvider,
            searchServerAccess: SearchServerAccessCoordinator = UnavailableSearchServerAccessCoordinator,
            searchRecentQueries: SearchRecentQueriesStore = InMemorySearchRecentQueriesStore(),
            searchScopePreferences: SearchScopePreferenceStore = InMemorySearchScopePreferenceStore(),
            appLanguagePreferences: AppLanguagePreferencesGateway = InMemoryAppLanguagePreferencesGateway(),
            serverAvatarPreferences: ServerAvatarPreferencesGateway = InMemoryServerAvatarPreferencesGateway(),
            appAppearancePreferences: AppAppearancePreferencesGateway = InMemoryAppAppearancePreferencesGateway(),
            homeAppearancePreferences: HomeAppearancePreferencesGateway = InMemoryHomeAppearancePreferencesGateway(),
            libraryBrowsePreferences: LibraryBrowsePreferencesGateway = InMemoryLibraryBrowsePreferencesGateway(),
            mainContentGateway: MainContentGateway? = null,
            playbackGateway: EmbyPlaybackGateway = EmbyRepositoryPlaybackGateway(
                EmbyRepository(
                    sessionStore = sessionStore,
                    apiClient = homeGateway as? EmbyApiClient ?: EmbyApiClient(
                        deviceCapabilitiesProvider = playbackDeviceCapabilitiesProvider,
                    ),
                )
            ),
            pendingPlaybackStoppedStore: PendingPlaybackStoppedStore = PendingPlaybackStoppedStore.unavailable,
            playbackPreferences: PlaybackPreferencesGateway = PlaybackPreferencesGateway.Unavailable,
            playbackSelectionMemory: PlaybackSelectionMemoryGateway = NoOpPlaybackSelectionMemoryGateway,
            appUpdateGateway: AppUpdateGateway = UnavailableAppUpdateGateway,
            playbackReportScope: CoroutineScope? = null,
            providerSessionClient: ProviderSessionClient? = null,
            endpointHealthChecker: ProviderEndpointHealthChecker? = null,
            publicServerNameResolver: ProviderPublicServerNameResolver? = null,
        ): VisInkRuntime {
            // This repository uses homeGateway as its client when it is an EmbyApiClient,
            // otherwise a new client with the given capabilities. It backs only the fallbacks
            // below: session client, health checker, name resolver and main content gateway.
            val embyRepository = EmbyRepository(
                sessionStore = sessionStore,
                apiClient = homeGateway as? EmbyApiClient ?: EmbyApiClient(
                    deviceCapabilitiesProvider = playbackDeviceCapabilitiesProvider,
                ),
            )
            // A caller-supplied client wins. Otherwise the fallback wraps the same session store
            // and the repository built above.
            val client = providerSessionClient ?: EmbyProviderSessionClient(sessionStore, embyRepository)
            // This checker is built only when none was passed, and it queries the repository built
            // above rather than any repository the caller holds.
            val healthChecker = endpointHealthChecker ?: object : ProviderEndpointHealthChecker {
                // The positional order matters. The first component of checkServerHealth's result
                // is reachability and the second is the latency, matching
                // ProviderEndpointHealthStatus(isReachable, latencyMs).
                override suspend fun check(endpoint: String): ProviderEndpointHealthStatus {
                    val (isReachable, statusCode) = embyRepository.checkServerHealth(endpoint)
                    return ProviderEndpointHealthStatus(isReachable, statusCode)
                }
            }
            // The fallback resolver wraps the repository's fetch method by reference, so each
            // resolution performs a fresh fetch through that repository.
            val nameResolver = publicServerNameResolver
                ?: ProviderPublicServerNameResolver(embyRepository::fetchPublicServerName)
            // The same gateway instance goes into the content factory, so mainContentGateway on
            // the runtime returns exactly this object.
            val contentGateway = mainContentGateway ?: EmbyMainContentGateway(embyRepository)
            // This container receives exactly one registration, the Emby plugin, and
            // defaultProviderId below is set to EMBY_PROVIDER_ID. Every current* method with the
            // default id depends on the container resolving that id to this composition.
            val registry = ProviderCompositionContainer<AppProviderComposition>()
            // The composition bundles the content, search, artwork, playback and runtime pieces
            // for one provider. The content factory gets both homeGateway and the optional
            // library, mine and detail gateways, any of which may be null.
            registry.register(
                plugin = EmbyProviderPlugin(),
                composition = AppProviderComposition(
                contentFactory = EmbyProviderContentFactory(
                    sessionStore = sessionStore,
                    homeGateway = homeGateway,
                    mainContentGateway = contentGateway,
                    libraryGateway = libraryGateway,
                    mineGateway = mineGateway,
                    detailGateway = detailGateway,
                ),
                searchItems = searchItems,
                searchRecommendations = searchRecommendations,
                searchServerCatalog = searchServerCatalog,
                searchServerAccess = searchServerAccess,
                artworkResolver = EmbyArtworkResolver,
                artworkRequestAuthorizer = EmbyArtworkRequestAuthorizer(sessionStore, deviceIdProvider),
                playbackFactory = EmbyPlaybackProviderFactory(
                    sessionStore = sessionStore,
                    gateway = playbackGateway,
                ),
                runtimeServices = EmbyProviderRuntimeServices(
                    sessionClient = client,
                    recentServersGateway = recentServers,
                    endpointHealthChecker = healthChecker,
                    publicServerNameResolver = nameResolver,
                ),
                )
            )
            // The runtime receives the registry plus the preference stores unchanged.
            // AccountAvatarResolver is built here from the same recent servers gateway the
            // provider runtime services use, and the server avatar store is passed as its legacy
            // source.
            return VisInkRuntime(
                providers = registry,
                defaultProviderId = EMBY_PROVIDER_ID,
                searchRecentQueries = searchRecentQueries,
                searchScopePreferences = searchScopePreferences,
                appLanguagePreferences = appLanguagePreferences,
                serverAvatarPreferences = serverAvatarPreferences,
                accountAvatarResolver = AccountAvatarResolver(
                    recentServers = recentServers,
                    legacyPreferences = serverAvatarPreferences,
                ),
                appAppearancePreferences = appAppearancePreferences,
                homeAppearancePreferences = homeAppearancePreferences,
                libraryBrowsePreferences = libraryBrowsePreferences,
                playbackPreferences = playbackPreferences,
                playbackSelectionMemory = playbackSelectionMemory,
                playbackDeviceCapabilitiesProvider = playbackDeviceCapabilitiesProvider,
                appUpdateGateway = appUpdateGateway,
                pendingPlaybackStoppedStore = pendingPlaybackStoppedStore,
                playbackReportScope = playbackReportScope,
            )
        }
    }

}
