/*
 * Drives the welcome, connect, home and shared content screens of a media client through one
 * MutableStateFlow of MainUiState, which the UI reads as uiState. Home content comes from a
 * HomeFlowCoordinator built for the current provider session identity, and a separate job mirrors
 * the coordinator's state into MainUiState. Settings, server management, search, library, person
 * and favorites pages all reuse the content screen, and the paged ones keep their position in
 * currentLibraryCursor. Each kind of background work has its own Job field, and starting new work
 * of that kind cancels the previous job first. The stored session identity is checked again before
 * most loads, so work without a session does nothing.
 */
package com.quanebex.visink.ui

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.quanebex.visink.VisInkApplication
import com.quanebex.visink.VisInkRuntime
import com.quanebex.visink.core.composition.AppProviderComposition
import com.quanebex.visink.core.content.ContentCard
import com.quanebex.visink.core.content.MainContentAuthenticationRequest
import com.quanebex.visink.core.content.MainContentGateway
import com.quanebex.visink.core.content.MainContentSessionExpiredException
import com.quanebex.visink.core.home.HomeDetailIdentity
import com.quanebex.visink.core.home.HomeFlowCoordinator
import com.quanebex.visink.core.home.HomeFocusTarget
import com.quanebex.visink.core.home.HomePrimaryDestination
import com.quanebex.visink.core.home.HomeRouteRequest
import com.quanebex.visink.core.home.HomeSessionExpiredException
import com.quanebex.visink.core.home.HomeUiState
import com.quanebex.visink.core.home.HomeVisualState
import com.quanebex.visink.core.library.LibraryBrowsePreferencesGateway
import com.quanebex.visink.core.library.LibraryBrowseSettings
import com.quanebex.visink.core.library.LibraryFilter
import com.quanebex.visink.core.player.BitrateCap
import com.quanebex.visink.core.player.NoOpPlaybackSelectionMemoryGateway
import com.quanebex.visink.core.player.PlaybackAuthenticationRequiredException
import com.quanebex.visink.core.player.PlaybackLaunchContract
import com.quanebex.visink.core.player.PlaybackPreferencesGateway
import com.quanebex.visink.core.player.PlaybackResolveCommand
import com.quanebex.visink.core.player.PlaybackSelectionMemoryGateway
import com.quanebex.visink.core.player.PlaybackSelectionPolicy
import com.quanebex.visink.core.player.PlaybackSourceRoutes
import com.quanebex.visink.core.player.PlaybackSubtitleDeliveryPreference
import com.quanebex.visink.core.player.toLaunchDescriptor
import com.quanebex.visink.core.provider.ProviderSessionIdentity
import com.quanebex.visink.core.search.SearchRecentQueriesStore
import com.quanebex.visink.core.search.updatedSearchRecentQueries
import com.quanebex.visink.core.settings.SettingsPlaybackAction
import com.quanebex.visink.core.settings.SettingsPlaybackCoordinator
import com.quanebex.visink.core.settings.SettingsPlaybackEffect
import com.quanebex.visink.core.settings.SettingsPlaybackRoute
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * Factory supplies the runtime's services, and selectionMemoryStore defaults to
 * NoOpPlaybackSelectionMemoryGateway when it is not passed. When skipInitialHomeLoad is true, a
 * restored session shows Home with isLoading false and init starts no home load.
 */
internal class MainViewModel(
    internal val providerComposition: AppProviderComposition,
    internal val mainContentGateway: MainContentGateway,
    internal val text: MainText,
    internal val libraryBrowsePreferences: LibraryBrowsePreferencesGateway,
    private val playbackPreferencesGateway: PlaybackPreferencesGateway,
    private val searchRecentQueries: SearchRecentQueriesStore,
    private val selectionMemoryStore: PlaybackSelectionMemoryGateway = NoOpPlaybackSelectionMemoryGateway,
    private val skipInitialHomeLoad: Boolean = false,
) : ViewModel() {
    /**
     * These values prefill the connect form at start, and signOut falls back to each of them when
     * the matching input is blank.
     */
    private val defaultServerUrl: String = "http://203.0.113.10:19200".trim()
    private val defaultUsername: String = "viewer".trim()
    private val defaultPassword: String = "PASSWORD_PLACEHOLDER"

    /**
     * Owns the playback settings state. After each send, the view model copies
     * settingsPlaybackCoordinator.state into MainUiState.settingsPlayback, because the UI only
     * sees what is in MainUiState.
     */
    private val settingsPlaybackCoordinator = SettingsPlaybackCoordinator(preferencesGateway = playbackPreferencesGateway)

    /**
     * This is the mutable source of truth. It is internal, so module code outside this class can
     * update it too. The initial value holds the form defaults and the current settings state, and
     * init then picks the screen.
     */
    internal val _uiState = MutableStateFlow(
        MainUiState(
            serverUrlInput = defaultServerUrl,
            usernameInput = defaultUsername,
            passwordInput = defaultPassword,
            settingsPlayback = settingsPlaybackCoordinator.state,
        )
    )
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()

    /**
     * There is one job per kind of work. Each launcher cancels the previous job of its kind before
     * it stores the new one, so a superseded load stops at its next suspension point.
     */
    private var homeLoadJob: Job? = null
    private var playbackLaunchJob: Job? = null
    private var contentLoadJob: Job? = null
    private var searchJob: Job? = null
    /**
     * Holds the source, browse settings and paging counts of the open library, person or favorites
     * page, and is null when none is open. loadMoreContent and the sort and filter actions read it
     * to reload the same source.
     */
    internal var currentLibraryCursor: BrowseCursor? = null
    /**
     * Coordinator for the home flow of the current session. It is reused while
     * homeCoordinatorIdentity stays stableEquals to the session identity, and it is cleared on
     * sign out and on a home session failure.
     */
    internal var homeCoordinator: HomeFlowCoordinator? = null
    private var homeCoordinatorIdentity: ProviderSessionIdentity? = null
    /**
     * Collects the coordinator's state into the view model. It is cancelled whenever the
     * coordinator is replaced or dropped.
     */
    private var homeStateJob: Job? = null

    /**
     * Chooses the first screen from the stored session identity. With an identity, Home is shown,
     * loading unless skipInitialHomeLoad is set, and the load starts. Without one, Welcome is
     * shown with focus requested on its action and the server URL field active.
     */
    init {
        val savedIdentity = providerComposition.contentFactory.currentSessionIdentity()
        if (savedIdentity != null) {
            if (skipInitialHomeLoad) {
                _uiState.update { current ->
                    current.copy(
                        screen = MainUiState.Screen.Home,
                        isLoading = false,
                        sessionUsername = savedIdentity.username,
                        homeMessage = "",
                        shouldFocusWelcomeAction = false,
                        shouldFocusConnectButton = false,
                    )
                }
            } else {
                // The restoring message names the server by its display name and falls back to its
                // URL when the display name is null.
                _uiState.update { current ->
                    current.copy(
                        screen = MainUiState.Screen.Home,
                        isLoading = true,
                        sessionUsername = savedIdentity.username,
                        homeMessage = text.restoringHome(savedIdentity.serverDisplayName ?: savedIdentity.serverUrl),
                        shouldFocusWelcomeAction = false,
                        shouldFocusConnectButton = false,
                    )
                }
                launchHomeLoad(force = false)
            }
        } else {
            _uiState.update { current ->
                current.copy(
                    screen = MainUiState.Screen.Welcome,
                    sessionUsername = "",
                    connectionMessage = "",
                    shouldFocusWelcomeAction = true,
                    activeInputField = MainUiState.InputField.ServerUrl,
                )
            }
        }
    }

    fun continueFromWelcome() {
        showConnectScreen(message = "")
    }

    fun onWelcomeSettingsRequested() {
        openSettings()
    }

    /**
     * Returns to Welcome without touching the entered URLs or credentials. Only the message, the
     * focus flags and the active field are reset.
     */
    fun backToWelcome() {
        _uiState.update { current ->
            current.copy(
                screen = MainUiState.Screen.Welcome,
                connectionMessage = "",
                shouldFocusWelcomeAction = true,
                shouldFocusConnectButton = false,
                activeInputField = MainUiState.InputField.ServerUrl,
            )
        }
    }

    /**
     * Shows Connect with a message from the caller. Unlike showConnectScreen, it does not close
     * settings playback and does not request focus on the connect button.
     */
    fun showConnectInfo(message: String) {
        _uiState.update { current ->
            current.copy(
                screen = MainUiState.Screen.Connect,
                connectionMessage = message,
                shouldFocusWelcomeAction = false,
                shouldFocusConnectButton = false,
            )
        }
    }

    /**
     * Trims every field and writes the trimmed values back into the form before validating, so the
     * form shows what will be sent. The server URL, username and password are required. The two
     * backup URLs may be blank and are still passed in the list, after the primary URL.
     */
    fun connect(
        serverUrl: String,
        backupServerUrlOne: String,
        backupServerUrlTwo: String,
        username: String,
        password: String,
    ) {
        val trimmedServer = serverUrl.trim()
        val trimmedBackupOne = backupServerUrlOne.trim()
        val trimmedBackupTwo = backupServerUrlTwo.trim()
        val trimmedUser = username.trim()
        val trimmedPassword = password.trim()

        _uiState.update {
            it.copy(
                serverUrlInput = trimmedServer,
                backupServerUrlOneInput = trimmedBackupOne,
                backupServerUrlTwoInput = trimmedBackupTwo,
                usernameInput = trimmedUser,
                passwordInput = trimmedPassword,
            )
        }

        // Validation stops before any network call. The first blank field, in the order server,
        // username, password, becomes active. Example: with the server filled and both username
        // and password blank, Username is chosen.
        if (trimmedServer.isBlank() || trimmedUser.isBlank() || trimmedPassword.isBlank()) {
            val missingField = when {
                trimmedServer.isBlank() -> MainUiState.InputField.ServerUrl
                trimmedUser.isBlank() -> MainUiState.InputField.Username
                else -> MainUiState.InputField.Password
            }
            _uiState.update {
                it.copy(
                    connectionMessage = text.missingCredentials,
                    shouldFocusWelcomeAction = false,
                    shouldFocusConnectButton = true,
                    activeInputField = missingField,
                )
            }
            return
        }

        viewModelScope.launch {
            _uiState.update { current ->
                current.copy(
                    isLoading = true,
                    connectionMessage = text.connecting,
                    shouldFocusWelcomeAction = false,
                    shouldFocusConnectButton = false,
                )
            }
            // Any Throwable from authenticate ends in onFailure. There the exception message is
            // shown on Connect, or the fallback text when the exception has no message.
            runCatching {
                mainContentGateway.authenticate(
                    MainContentAuthenticationRequest(
                        serverUrls = listOf(trimmedServer, trimmedBackupOne, trimmedBackupTwo),
                        username = trimmedUser,
                        password = trimmedPassword
                    )
                )
            }.onSuccess { session ->
                _uiState.update { current ->
                    current.copy(
                        screen = MainUiState.Screen.Home,
                        isLoading = true,
                        sessionUsername = session.username,
                        passwordInput = "",
                        homeMessage = text.connectedLoading(session.serverDisplayName ?: session.serverUrl),
                        shouldFocusWelcomeAction = false,
                        shouldFocusHomeActions = false,
                        activeInputField = null,
                    )
                }
                // The password is cleared from the form once the session exists, and the home load
                // then picks up the new session identity. The success branch sets screen and
                // isLoading but leaves connectionMessage as it was.
                launchHomeLoad(force = false)
            }.onFailure { throwable ->
                _uiState.update { current ->
                    current.copy(
                        screen = MainUiState.Screen.Connect,
                        isLoading = false,
                        connectionMessage = throwable.message ?: text.connectionFailedFallback,
                        shouldFocusWelcomeAction = false,
                        shouldFocusConnectButton = true,
                        activeInputField = MainUiState.InputField.ServerUrl,
                    )
                }
            }
        }
    }

    /**
     * Switching fields replaces connectionMessage with an editing hint for that field. All three
     * server URL fields share the same hint.
     */
    fun setActiveInputField(field: MainUiState.InputField) {
        _uiState.update {
            it.copy(
                activeInputField = field,
                connectionMessage = when (field) {
                    MainUiState.InputField.ServerUrl,
                    MainUiState.InputField.BackupServerUrlOne,
                    MainUiState.InputField.BackupServerUrlTwo -> text.editServer
                    MainUiState.InputField.Username -> text.editUsername
                    MainUiState.InputField.Password -> text.editPassword
                },
                shouldFocusWelcomeAction = false,
                shouldFocusConnectButton = false,
            )
        }
    }

    /**
     * Trims on every update and clears connectionMessage, so a stale error or hint disappears as
     * soon as the user edits. The two backup URL and username updaters below follow the same
     * pattern.
     */
    fun updateServerUrlInput(value: String) {
        _uiState.update {
            it.copy(
                serverUrlInput = value.trim(),
                connectionMessage = "",
                activeInputField = MainUiState.InputField.ServerUrl,
            )
        }
    }

    fun updateBackupServerUrlOneInput(value: String) {
        _uiState.update {
            it.copy(
                backupServerUrlOneInput = value.trim(),
                connectionMessage = "",
                activeInputField = MainUiState.InputField.BackupServerUrlOne,
            )
        }
    }

    fun updateBackupServerUrlTwoInput(value: String) {
        _uiState.update {
            it.copy(
                backupServerUrlTwoInput = value.trim(),
                connectionMessage = "",
                activeInputField = MainUiState.InputField.BackupServerUrlTwo,
            )
        }
    }

    fun updateUsernameInput(value: String) {
        _uiState.update {
            it.copy(
                usernameInput = value.trim(),
                connectionMessage = "",
                activeInputField = MainUiState.InputField.Username,
            )
        }
    }

    /**
     * The password is stored as typed, unlike the other fields, and connect trims it before
     * validating and sending.
     */
    fun updatePasswordInput(value: String) {
        _uiState.update {
            it.copy(
                passwordInput = value,
                connectionMessage = "",
                activeInputField = MainUiState.InputField.Password,
            )
        }
    }

    /**
     * Appends to whichever field is active, without trimming and without clearing
     * connectionMessage. Nothing happens when no field is active or the text is empty. Inside this
     * method the parameter text shadows the MainText property.
     */
    fun appendToActiveField(text: String) {
        val activeField = _uiState.value.activeInputField ?: return
        if (text.isEmpty()) return
        _uiState.update { current ->
            when (activeField) {
                MainUiState.InputField.ServerUrl -> current.copy(serverUrlInput = current.serverUrlInput + text)
                MainUiState.InputField.BackupServerUrlOne -> current.copy(backupServerUrlOneInput = current.backupServerUrlOneInput + text)
                MainUiState.InputField.BackupServerUrlTwo -> current.copy(backupServerUrlTwoInput = current.backupServerUrlTwoInput + text)
                MainUiState.InputField.Username -> current.copy(usernameInput = current.usernameInput + text)
                MainUiState.InputField.Password -> current.copy(passwordInput = current.passwordInput + text)
            }
        }
    }

    /**
     * Removes the last character of the active field. On an empty field, dropLast(1) returns an
     * empty string, so extra backspaces change nothing.
     */
    fun backspaceActiveField() {
        val activeField = _uiState.value.activeInputField ?: return
        _uiState.update { current ->
            when (activeField) {
                MainUiState.InputField.ServerUrl -> current.copy(serverUrlInput = current.serverUrlInput.dropLast(1))
                MainUiState.InputField.BackupServerUrlOne -> current.copy(backupServerUrlOneInput = current.backupServerUrlOneInput.dropLast(1))
                MainUiState.InputField.BackupServerUrlTwo -> current.copy(backupServerUrlTwoInput = current.backupServerUrlTwoInput.dropLast(1))
                MainUiState.InputField.Username -> current.copy(usernameInput = current.usernameInput.dropLast(1))
                MainUiState.InputField.Password -> current.copy(passwordInput = current.passwordInput.dropLast(1))
            }
        }
    }

    /**
     * Clearing goes through the normal update path, which also makes that backup field the active
     * one.
     */
    fun clearBackupServerUrlOne() {
        updateBackupServerUrlOneInput("")
    }

    fun clearBackupServerUrlTwo() {
        updateBackupServerUrlTwoInput("")
    }

    /**
     * Ignored without a session. It is also ignored while a load is showing, unless force is true,
     * so a plain refresh during a load does nothing. force is passed on to launchHomeLoad, which
     * cancels any home load in flight.
     */
    fun refreshHome(force: Boolean = false) {
        if (providerComposition.contentFactory.currentSessionIdentity() == null || (uiState.value.isLoading && !force)) {
            return
        }
        _uiState.update { current ->
            current.copy(
                screen = MainUiState.Screen.Home,
                isLoading = true,
                homeMessage = text.refreshingHome,
                shouldFocusHomeActions = false,
            )
        }
        launchHomeLoad(force = force)
    }

    /**
     * Runs only when both a session and a coordinator exist. runCatching drops any failure from
     * the wake refresh.
     */
    fun refreshHomeAfterWake() {
        providerComposition.contentFactory.currentSessionIdentity() ?: return
        val coordinator = homeCoordinator ?: return
        viewModelScope.launch {
            runCatching { coordinator.refreshMissingContentAfterWake() }
        }
    }

    /**
     * Cancels the home, home-state, content and search jobs and drops the coordinator and cursor
     * before it clears the gateway session. Example: after a successful connect passwordInput is
     * empty, so this method puts the default password back into the form.
     */
    fun signOut() {
        closeSettingsPlayback()
        homeLoadJob?.cancel()
        homeLoadJob = null
        homeStateJob?.cancel()
        homeStateJob = null
        homeCoordinator = null
        homeCoordinatorIdentity = null
        contentLoadJob?.cancel()
        contentLoadJob = null
        searchJob?.cancel()
        searchJob = null
        currentLibraryCursor = null
        mainContentGateway.clearSession()
        // The state is replaced rather than copied, so every field not listed here, such as
        // homeData, contentPage, homeFlow and pendingPlayback, goes back to its MainUiState
        // default.
        _uiState.value = MainUiState(
            screen = MainUiState.Screen.Welcome,
            serverUrlInput = uiState.value.serverUrlInput.ifBlank { defaultServerUrl },
            backupServerUrlOneInput = uiState.value.backupServerUrlOneInput,
            backupServerUrlTwoInput = uiState.value.backupServerUrlTwoInput,
            usernameInput = uiState.value.usernameInput.ifBlank { defaultUsername },
            passwordInput = uiState.value.passwordInput.ifBlank { defaultPassword },
            connectionMessage = "",
            settingsPlayback = settingsPlaybackCoordinator.state,
            shouldFocusWelcomeAction = true,
            shouldFocusConnectButton = false,
            activeInputField = MainUiState.InputField.ServerUrl,
        )
    }

    /**
     * Prefers the coordinator's first folder, which is handled inside the home flow. Only when
     * there is no folder does it open the first library view from homeData as a content page. With
     * neither, nothing happens.
     */
    fun onBrowseLibraryRequested() {
        val firstFolder = homeCoordinator?.state?.value?.folders?.firstOrNull()
        if (firstFolder != null) {
            homeCoordinator?.selectFolder(firstFolder.id)
            return
        }
        val firstCollection = uiState.value.homeData?.libraryViews?.firstOrNull() ?: return
        openLibrary(firstCollection, reset = true, overrideSettings = null)
    }

    /**
     * This handler and the hero and selection handlers below pass the request to the coordinator
     * and do nothing before a coordinator exists.
     */
    fun onHomeHeroPlayRequested(fromResume: Boolean) {
        homeCoordinator?.playHero(fromResume)
    }

    fun onHomeHeroDetailRequested() {
        homeCoordinator?.openHeroDetail()
    }

    /**
     * Toggling a favorite suspends, so it runs in viewModelScope, and runCatching drops any
     * failure.
     */
    fun onHomeHeroFavoriteRequested() {
        val coordinator = homeCoordinator ?: return
        viewModelScope.launch {
            runCatching { coordinator.toggleHeroFavorite() }
        }
    }

    fun onHomeHeroAdvanceRequested() {
        homeCoordinator?.advanceHero()
    }

    fun onHomeHeroPreviousRequested() {
        homeCoordinator?.previousHero()
    }

    fun onHomeResumeSelected(itemId: String) {
        homeCoordinator?.selectResume(itemId)
    }

    fun onHomeFolderSelected(folderId: String) {
        homeCoordinator?.selectFolder(folderId)
    }

    fun onHomeRecentlyAddedSelected(itemId: String) {
        homeCoordinator?.selectRecentlyAddedItem(itemId)
    }

    fun onHomeLibraryItemSelected(itemId: String) {
        homeCoordinator?.selectLibraryItem(itemId)
    }

    /**
     * Focus is recorded synchronously, so it is remembered even if the load below fails or is
     * cancelled. The coordinator is then asked to make sure the items for that index are loaded.
     */
    fun onHomeLibraryItemFocused(folderId: String, index: Int) {
        val coordinator = homeCoordinator ?: return
        coordinator.rememberFocus(HomeFocusTarget.LibraryCard(folderId = folderId, index = index))
        viewModelScope.launch {
            runCatching { coordinator.ensureLibraryItemsLoaded(folderId, index) }
        }
    }

    fun onHomeRecentlyAddedItemFocused(index: Int) {
        val coordinator = homeCoordinator ?: return
        coordinator.rememberFocus(HomeFocusTarget.RecentlyAddedCard(index))
        viewModelScope.launch {
            runCatching { coordinator.ensureRecentlyAddedLoaded(index) }
        }
    }

    fun onHomeResumeItemFocused(index: Int) {
        val coordinator = homeCoordinator ?: return
        coordinator.rememberFocus(HomeFocusTarget.ResumeCard(index))
        viewModelScope.launch {
            runCatching { coordinator.ensureResumeItemsLoaded(index) }
        }
    }

    /**
     * Focusing a folder only records the focus and starts no load.
     */
    fun onHomeFolderItemFocused(index: Int) {
        val coordinator = homeCoordinator ?: return
        coordinator.rememberFocus(HomeFocusTarget.FolderCard(index = index))
    }

    fun onHomeHeroActionFocused(action: HomeFocusTarget.HeroAction.Action) {
        homeCoordinator?.rememberFocus(HomeFocusTarget.HeroAction(action))
    }

    /**
     * Falls back to NavHome when there is no coordinator or the coordinator has no preferred
     * target.
     */
    fun preferredHomeFocusTarget(): HomeFocusTarget {
        return homeCoordinator?.preferredFocusTarget ?: HomeFocusTarget.NavHome
    }

    fun rememberedHomeFocusTarget(): HomeFocusTarget? {
        return homeCoordinator?.rememberedFocusTarget
    }

    fun onHomePrimaryNavigation(destination: HomePrimaryDestination) {
        homeCoordinator?.navigate(destination)
    }

    fun onHomeAccountRequested() {
        homeCoordinator?.openAccountMenu()
    }

    fun onHomeAccountClosed() {
        homeCoordinator?.closeAccountMenu()
    }

    /**
     * Clears the pending route in the coordinator and in the mirrored homeFlow, so the same route
     * is not handled twice. The state is left untouched when nothing is pending.
     */
    fun onHomeRouteHandled() {
        homeCoordinator?.consumeRoute()
        _uiState.update { current ->
            if (current.homeFlow.routeRequest != null) {
                current.copy(homeFlow = current.homeFlow.copy(routeRequest = null))
            } else {
                current
            }
        }
    }

    /**
     * Maps the route's detail identity to the item type string and series id used by playback. A
     * Movie has no series, while Series and Episode both carry seriesId. Any playback launch in
     * flight is cancelled first, so only the newest route resolves.
     */
    fun resolveHomePlayerRoute(route: HomeRouteRequest.Player) {
        val itemType = when (route.detailIdentity) {
            is HomeDetailIdentity.Movie -> "Movie"
            is HomeDetailIdentity.Series -> "Series"
            is HomeDetailIdentity.Episode -> "Episode"
        }
        val seriesId = when (val identity = route.detailIdentity) {
            is HomeDetailIdentity.Episode -> identity.seriesId
            is HomeDetailIdentity.Series -> identity.seriesId
            is HomeDetailIdentity.Movie -> null
        }
        playbackLaunchJob?.cancel()
        playbackLaunchJob = launchPlayback(
            itemId = route.itemId,
            title = route.title,
            itemType = itemType,
            seriesId = seriesId,
            resumeTicks = route.resumePositionMs.toPlaybackTicks(),
            officialRating = route.officialRating,
        )
    }

    fun openHome() {
        backToHome()
    }

    /**
     * Sends Open before reading the coordinator state, so the persisted settings and route copied
     * into MainUiState already include the open action. The settings page uses the content screen,
     * and its hero card is the first settings card, which is the bitrate card.
     */
    fun openSettings() {
        settingsPlaybackCoordinator.send(SettingsPlaybackAction.Open)
        val settings = settingsPlaybackCoordinator.state.persisted
        val session = currentSessionPresentation()
        val cards = buildSettingsCards(bitrateLabel = settings.bitrateCap.label, session = session)
        _uiState.update { current ->
            current.copy(
                settingsPlayback = settingsPlaybackCoordinator.state,
                screen = MainUiState.Screen.Content,
                isLoading = false,
                contentPage = ContentPage(
                    mode = ContentPage.Mode.Settings,
                    title = text.settingsTitle,
                    subtitle = text.settingsSubtitle,
                    badge = text.settingsBadge,
                    message = text.settingsMessage(
                        serverName = session?.serverName,
                        bitrateLabel = settings.bitrateCap.label,
                    ),
                    heroCard = cards.firstOrNull(),
                    cards = cards,
                ),
                shouldFocusHomeActions = true,
            )
        }
    }

    fun closeSettings() {
        closeSettingsPlayback()
    }

    /**
     * This setter and the toggles below go through updateSettingsPlayback, which also rebuilds the
     * settings cards from the new persisted state.
     */
    fun setPlaybackBitrate(cap: BitrateCap) {
        updateSettingsPlayback(SettingsPlaybackAction.SelectBitrateCap(cap))
    }

    fun togglePlaybackDirectPlay() {
        updateSettingsPlayback(SettingsPlaybackAction.ToggleDirectPlay)
    }

    fun togglePlaybackHardwareDecode() {
        updateSettingsPlayback(SettingsPlaybackAction.ToggleHardwareDecode)
    }

    fun togglePlaybackSkipIntro() {
        updateSettingsPlayback(SettingsPlaybackAction.ToggleSkipIntro)
    }

    fun togglePlaybackSkipOutro() {
        updateSettingsPlayback(SettingsPlaybackAction.ToggleSkipOutro)
    }

    fun togglePlaybackAutoNext() {
        updateSettingsPlayback(SettingsPlaybackAction.ToggleAutoPlayNext)
    }

    fun togglePlaybackResume() {
        updateSettingsPlayback(SettingsPlaybackAction.ToggleResumePlayback)
    }

    fun togglePlaybackEpisodePreview() {
        updateSettingsPlayback(SettingsPlaybackAction.ToggleEpisodePreview)
    }

    /**
     * Closes settings playback first, then shows cards built from the current session. With no
     * session, only the connect card appears.
     */
    fun openServerManagement() {
        closeSettingsPlayback()
        val session = currentSessionPresentation()
        val cards = buildServerCards(session)
        _uiState.update { current ->
            current.copy(
                screen = MainUiState.Screen.Content,
                isLoading = false,
                contentPage = ContentPage(
                    mode = ContentPage.Mode.ServerManagement,
                    title = text.serverManagementTitle,
                    subtitle = text.serverManagementSubtitle,
                    badge = text.settingsBadge,
                    message = text.serverManagementMessage(session),
                    heroCard = cards.firstOrNull(),
                    cards = cards,
                ),
                shouldFocusHomeActions = true,
            )
        }
    }

    /**
     * Compares the collection type with the home library views, ignoring case, and opens the first
     * match from the start. Nothing happens when home data is missing or no view matches.
     */
    fun openCollectionType(collectionType: String) {
        val collection = uiState.value.homeData?.libraryViews?.firstOrNull { view ->
            view.collectionType.equals(collectionType, ignoreCase = true)
        }
        if (collection != null) {
            openLibrary(collection, reset = true, overrideSettings = null)
        }
    }

    /**
     * Requires a session. reset = true starts a new cursor at zero and keeps the previous
     * favorites settings unless overrideSettings is given. reset = false continues the existing
     * favorites cursor, or starts a new one when the current cursor is of another kind.
     */
    fun openFavorites(
        reset: Boolean = true,
        overrideSettings: LibraryBrowseSettings? = null,
    ) {
        providerComposition.contentFactory.currentSessionIdentity() ?: return
        closeSettingsPlayback()
        val existingCursor = currentLibraryCursor as? BrowseCursor.Favorites
        val cursor = if (reset) {
            BrowseCursor.Favorites(
                settings = overrideSettings ?: existingCursor?.settings ?: LibraryBrowseSettings(),
                loadedCount = 0,
                totalCount = 0
            )
        } else {
            existingCursor ?: BrowseCursor.Favorites(overrideSettings ?: LibraryBrowseSettings(), 0, 0)
        }
        currentLibraryCursor = cursor
        // Cancels any content load in flight before the new one starts, so the earlier load stops
        // at its next suspension point.
        contentLoadJob?.cancel()
        contentLoadJob = viewModelScope.launch {
            openFavoritesLoad(overrideSettings, reset, cursor)
        }
    }

    /**
     * Opens a search page with an empty query that lists recent queries as cards. Any running
     * search is cancelled first.
     */
    fun openSearch() {
        closeSettingsPlayback()
        searchJob?.cancel()
        val historyCards = buildSearchHistoryCards()
        _uiState.update { current ->
            current.copy(
                screen = MainUiState.Screen.Content,
                isLoading = false,
                contentPage = ContentPage(
                    mode = ContentPage.Mode.Search,
                    title = text.searchBadge,
                    subtitle = "",
                    badge = text.searchBadge,
                    message = text.searchRecent(historyCards.size),
                    searchQuery = "",
                    heroCard = historyCards.firstOrNull(),
                    cards = historyCards,
                    favoriteActionLabel = text.actionFavoriteAdd,
                ),
                shouldFocusHomeActions = true,
            )
        }
    }

    /**
     * Applies only on a search page and only for non-empty text. The parameter text shadows the
     * MainText property here as well.
     */
    fun appendSearchQuery(text: String) {
        val page = uiState.value.contentPage ?: return
        if (page.mode != ContentPage.Mode.Search || text.isEmpty()) {
            return
        }
        updateSearchQuery(page.searchQuery + text)
    }

    /**
     * Ignored outside search or when the query is already empty.
     */
    fun backspaceSearchQuery() {
        val page = uiState.value.contentPage ?: return
        if (page.mode != ContentPage.Mode.Search || page.searchQuery.isEmpty()) {
            return
        }
        updateSearchQuery(page.searchQuery.dropLast(1))
    }

    /**
     * The page mode is checked first, so on settings or server pages every card goes to the
     * matching handler whatever its type. Otherwise the card type picks the action. Person and
     * CollectionFolder are compared ignoring case, and any other type is ignored.
     */
    fun onCardSelected(card: ContentCard) {
        when {
            uiState.value.contentPage?.mode == ContentPage.Mode.Settings -> {
                handleSettingsCardSelection(card.id)
            }

            uiState.value.contentPage?.mode == ContentPage.Mode.ServerManagement -> {
                handleServerCardSelection(card.id)
            }

            card.type == SEARCH_HISTORY_CARD_TYPE -> {
                updateSearchQuery(card.title)
            }

            card.type.equals("Person", ignoreCase = true) -> {
                openPerson(card, reset = true, overrideSettings = null)
            }

            card.type.equals("CollectionFolder", ignoreCase = true) -> {
                openLibrary(card, reset = true, overrideSettings = null)
            }
        }
    }

    /**
     * Moves the sort to its next value and reloads the current source from the first page with the
     * new settings. A Person cursor reloads that person, a Library cursor its collection, and
     * Favorites the favorites.
     */
    fun cycleLibrarySort() {
        val cursor = currentLibraryCursor ?: return
        val nextSettings = cursor.settings.copy(sort = cursor.settings.sort.next())
        when (cursor) {
            is BrowseCursor.Person -> openPerson(cursor.source, reset = true, overrideSettings = nextSettings)
            is BrowseCursor.Library -> openLibrary(cursor.source, reset = true, overrideSettings = nextSettings)
            is BrowseCursor.Favorites -> openFavorites(overrideSettings = nextSettings)
        }
    }

    /**
     * Works like the sort cycle but for the filter. setLibraryFilter below skips the reload when
     * the filter is already set.
     */
    fun cycleLibraryFilter() {
        val cursor = currentLibraryCursor ?: return
        applyLibrarySettings(cursor.settings.copy(filter = cursor.settings.filter.next()))
    }

    fun setLibraryFilter(filter: LibraryFilter) {
        val cursor = currentLibraryCursor ?: return
        if (cursor.settings.filter == filter) return
        applyLibrarySettings(cursor.settings.copy(filter = filter))
    }

    /**
     * Toggles the favorite on the page's hero card. Nothing happens without a page or a hero card.
     */
    fun onToggleFavoriteRequested() {
        val page = uiState.value.contentPage ?: return
        val hero = page.heroCard ?: return
        onFavoriteRequested(hero)
    }

    /**
     * Clears pendingPlayback once it has been handled, so the same launch is not seen again in
     * later states.
     */
    fun onPlaybackLaunchHandled() {
        _uiState.update {
            it.copy(
                pendingPlayback = null,
            )
        }
    }

    /**
     * Refreshes playback records through the coordinator after the player closes. It uses the home
     * load job field, so a later home load cancels this refresh, and this refresh cancels a home
     * load in flight.
     */
    fun onPlaybackClosed() {
        val coordinator = homeCoordinator ?: return
        homeLoadJob?.cancel()
        homeLoadJob = viewModelScope.launch {
            runCatching { coordinator.refreshPlaybackRecords() }
        }
    }

    /**
     * The account and connect cards both go to the connect screen with instructions, and the about
     * card reopens settings. Unknown ids are ignored.
     */
    private fun handleSettingsCardSelection(cardId: String) {
        when (cardId) {
            SETTINGS_CARD_BITRATE -> updateSettingsPlayback(SettingsPlaybackAction.CycleBitrateCap)
            SETTINGS_CARD_SERVERS -> openServerManagement()
            SETTINGS_CARD_ACCOUNT -> showConnectScreen(message = text.connectInstructions)
            SETTINGS_CARD_CONNECT -> showConnectScreen(message = text.connectInstructions)
            SETTINGS_CARD_ABOUT -> openSettings()
        }
    }

    /**
     * Sends the action, rebuilds the settings cards and message from the new persisted settings,
     * and returns the coordinator's effect to the caller. The current page is updated in place, so
     * with no content page only settingsPlayback changes.
     */
    fun updateSettingsPlayback(action: SettingsPlaybackAction): SettingsPlaybackEffect {
        val effect = settingsPlaybackCoordinator.send(action)
        val settings = settingsPlaybackCoordinator.state.persisted
        val session = currentSessionPresentation()
        val cards = buildSettingsCards(
            bitrateLabel = settings.bitrateCap.label,
            session = session,
        )
        _uiState.update { current ->
            current.copy(
                settingsPlayback = settingsPlaybackCoordinator.state,
                contentPage = current.contentPage?.copy(
                    message = text.settingsMessage(
                        serverName = session?.serverName,
                        bitrateLabel = settings.bitrateCap.label,
                    ),
                    heroCard = cards.firstOrNull(),
                    cards = cards,
                ),
            )
        }
        return effect
    }

    /**
     * The current-server card reopens server management and the connect card goes to Connect.
     * Other ids do nothing.
     */
    private fun handleServerCardSelection(cardId: String) {
        when (cardId) {
            SERVER_CARD_CURRENT -> openServerManagement()
            SETTINGS_CARD_CONNECT -> showConnectScreen(message = text.connectInstructions)
        }
    }

    /**
     * Always returns five cards in a fixed order with bitrate first, so callers can use the first
     * card as the hero card. Without a session, the subtitles fall back to instruction or subtitle
     * texts.
     */
    private fun buildSettingsCards(
        bitrateLabel: String,
        session: MainSessionPresentation?,
    ): List<ContentCard> {
        return listOf(
            ContentCard(
                id = SETTINGS_CARD_BITRATE,
                title = text.settingsBitrateTitle,
                subtitle = bitrateLabel,
                badge = text.settingsBadge,
                type = "Setting",
            ),
            ContentCard(
                id = SETTINGS_CARD_SERVERS,
                title = text.settingsServersTitle,
                subtitle = session?.serverName ?: text.serverManagementSubtitle,
                badge = text.settingsBadge,
                type = "Setting",
            ),
            ContentCard(
                id = SETTINGS_CARD_ACCOUNT,
                title = text.settingsAccountTitle,
                subtitle = session?.username ?: text.connectInstructions,
                badge = text.settingsBadge,
                type = "Setting",
            ),
            ContentCard(
                id = SETTINGS_CARD_CONNECT,
                title = text.settingsConnectTitle,
                subtitle = session?.serverName ?: text.connectInstructions,
                badge = text.settingsBadge,
                type = "Setting",
            ),
            ContentCard(
                id = SETTINGS_CARD_ABOUT,
                title = text.settingsAboutTitle,
                subtitle = session?.serverName ?: text.settingsSubtitle,
                badge = text.settingsBadge,
                type = "Setting",
            ),
        )
    }

    /**
     * Without a session, only the connect card is returned. With one, the current-server card
     * comes first, showing the display name and URL, and the connect card follows with the
     * username.
     */
    private fun buildServerCards(
        session: MainSessionPresentation?,
    ): List<ContentCard> {
        if (session == null) {
            return listOf(
                ContentCard(
                    id = SETTINGS_CARD_CONNECT,
                    title = text.settingsConnectTitle,
                    subtitle = text.connectInstructions,
                    badge = text.settingsBadge,
                    type = "Setting",
                )
            )
        }

        return listOf(
            ContentCard(
                id = SERVER_CARD_CURRENT,
                title = session.displayName,
                subtitle = session.serverUrl,
                badge = text.settingsBadge,
                type = "Server",
            ),
            ContentCard(
                id = SETTINGS_CARD_CONNECT,
                title = text.settingsConnectTitle,
                subtitle = session.username,
                badge = text.settingsBadge,
                type = "Setting",
            ),
        )
    }

    /**
     * Returns null when there is no session, and otherwise converts the identity for display.
     */
    private fun currentSessionPresentation(): MainSessionPresentation? {
        val session = providerComposition.contentFactory.currentSessionIdentity() ?: return null
        return session.toMainSessionPresentation()
    }

    /**
     * Continues the current source with reset = false only when the page reports canLoadMore. The
     * next request then starts at the cursor's loadedCount.
     */
    fun loadMoreContent() {
        val cursor = currentLibraryCursor ?: return
        val canLoadMore = uiState.value.contentPage?.canLoadMore == true
        if (!canLoadMore) {
            return
        }
        when (cursor) {
            is BrowseCursor.Person -> openPerson(cursor.source, reset = false, overrideSettings = null)
            is BrowseCursor.Library -> openLibrary(cursor.source, reset = false, overrideSettings = null)
            is BrowseCursor.Favorites -> openFavorites(reset = false, overrideSettings = null)
        }
    }

    /**
     * Cancels content and search work and forgets the cursor. It then shows Home when a session
     * exists and Welcome otherwise, and requests focus on that screen. contentPage is dropped, but
     * homeData is kept.
     */
    fun backToHome() {
        closeSettingsPlayback()
        contentLoadJob?.cancel()
        contentLoadJob = null
        searchJob?.cancel()
        searchJob = null
        currentLibraryCursor = null
        val hasSession = providerComposition.contentFactory.currentSessionIdentity() != null
        _uiState.update { current ->
            current.copy(
                settingsPlayback = settingsPlaybackCoordinator.state,
                screen = if (hasSession) MainUiState.Screen.Home else MainUiState.Screen.Welcome,
                isLoading = false,
                contentPage = null,
                shouldFocusWelcomeAction = !hasSession,
                shouldFocusHomeActions = hasSession,
            )
        }
    }

    /**
     * Applies the new favorite state to every matching card first and then saves it.
     * persistFavoriteChange reverts the change if the server call fails.
     */
    fun onFavoriteRequested(card: ContentCard) {
        val nextState = !card.isFavorite
        applyFavoriteLocally(
            itemId = card.id,
            isFavorite = nextState,
        )
        persistFavoriteChange(
            card = card,
            targetFavoriteState = nextState,
        )
    }

    /**
     * The focus flags are one-time requests, and these handlers clear them after the UI has acted,
     * so the same focus is not applied again.
     */
    fun onConnectFocusHandled() {
        _uiState.update { current -> current.copy(shouldFocusConnectButton = false) }
    }

    fun onWelcomeFocusHandled() {
        _uiState.update { current -> current.copy(shouldFocusWelcomeAction = false) }
    }

    fun onHomeFocusHandled() {
        _uiState.update { current -> current.copy(shouldFocusHomeActions = false) }
    }

    /**
     * Compares the current session with the identity the coordinator was built for. With no saved
     * identity, or one that is not stableEquals, home flow and data are reset and a forced load
     * builds a new coordinator. When the two are stableEquals but not equal, only the stored
     * identity is replaced, so later comparisons use the latest values.
     */
    fun reloadIfSessionChanged() {
        val session = providerComposition.contentFactory.currentSessionIdentity()
        if (session == null) {
            return
        }

        val savedIdentity = homeCoordinatorIdentity
        if (savedIdentity == null || !savedIdentity.stableEquals(session)) {
            Log.d("MainViewModel", "reloadIfSessionChanged: identity mismatch - current=$session, saved=$homeCoordinatorIdentity")
            _uiState.update { current ->
                current.copy(
                    screen = MainUiState.Screen.Home,
                    isLoading = true,
                    sessionUsername = session.username,
                    homeFlow = HomeUiState(),
                    homeData = null,
                    homeMessage = text.restoringHome(session.serverDisplayName ?: session.serverUrl),
                )
            }
            launchHomeLoad(force = true)
            return
        }

        if (homeCoordinatorIdentity != session) {
            homeCoordinatorIdentity = session
        }
    }

    /**
     * Does nothing without a session. Any home load in flight is cancelled; the initial load also
     * loads recently added items.
     */
    private fun launchHomeLoad(force: Boolean) {
        val identity = providerComposition.contentFactory.currentSessionIdentity() ?: return
        homeLoadJob?.cancel()
        // The coordinator is resolved before the launch, so a session change replaces the
        // coordinator and restarts state collection synchronously.
        val coordinator = coordinatorFor(identity)
        homeLoadJob = viewModelScope.launch {
            launchHomeLoad(coordinator, force)
        }
    }

    /**
     * Reuses the existing coordinator while the session is stableEquals to the one it was built
     * for. Otherwise it cancels the old state collector and resolves providers, and a null from
     * makeHomeProviders throws HomeSessionExpiredException. The new coordinator's initial state
     * then replaces homeFlow, homeData is cleared, and a new collector starts.
     */
    private fun coordinatorFor(identity: ProviderSessionIdentity): HomeFlowCoordinator {
        val existing = homeCoordinator
        if (existing != null && homeCoordinatorIdentity?.stableEquals(identity) == true) {
            return existing
        }
        homeStateJob?.cancel()
        val providers = HomeAcceptanceOverrides.resolveProviders(identity) {
            providerComposition.contentFactory.makeHomeProviders()
                ?: throw HomeSessionExpiredException("No authenticated provider session.")
        }
        val coordinator = HomeFlowCoordinator(providers)
        homeCoordinator = coordinator
        homeCoordinatorIdentity = identity
        _uiState.update { it.copy(homeFlow = coordinator.state.value, homeData = null) }
        homeStateJob = viewModelScope.launch {
            collectHomeState(coordinator, this@MainViewModel, identity)
        }
        return coordinator
    }

    /**
     * Returns the first non-null error in a fixed order: field, folders, resume, hero, recently
     * added, then the first section error. With no error, it returns the loaded help once initial
     * content is in, the caller's loading message while loading, and an empty string otherwise.
     */
    internal fun homeStatusMessage(home: HomeUiState, loadingMessage: String): String {
        return home.fieldError
            ?: home.foldersError
            ?: home.resumeError
            ?: home.heroError
            ?: home.recentlyAddedError
            ?: home.sectionErrors.values.firstOrNull()
            ?: when {
                home.hasLoadedInitialContent -> text.homeLoadedHelp
                home.visualState == HomeVisualState.Loading -> loadingMessage
                else -> ""
            }
    }

    /**
     * Returns null without a session, and otherwise the launched job. The job builds a resolve
     * command from the stored playback preferences and the remembered track choice for the item,
     * resolves it, and publishes the result only if the session is still the one captured at the
     * start.
     */
    private fun launchPlayback(
        itemId: String,
        title: String,
        itemType: String,
        seriesId: String?,
        resumeTicks: Long,
        officialRating: String? = null,
    ): Job? {
        val session = providerComposition.contentFactory.currentSessionIdentity() ?: return null
        return viewModelScope.launch {
            _uiState.update { current ->
                current.copy(
                    homeMessage = text.loadingDetail(title),
                )
            }
            try {
                val playbackPreferences = playbackPreferencesGateway.load()
                // resumeTicksFor chooses the start position from the stored preferences and the
                // requested ticks.
                val resolvedResumeTicks = playbackPreferences.resumeTicksFor(resumeTicks)
                // The memory key is built from the item, its type and its series. When nothing is
                // remembered, the selection fields below are null and subtitle delivery falls back
                // to Automatic.
                val selectionMemory =
                    selectionMemoryStore.load(
                        PlaybackSelectionPolicy.memoryKey(
                            itemId = itemId,
                            itemType = itemType,
                            seriesId = seriesId,
                        )
                    )
                // forceTranscoding is the inverse of the direct-play preference, and the bitrate
                // cap comes from the same preferences.
                val command = PlaybackResolveCommand(
                    itemId = itemId,
                    title = title,
                    itemType = itemType,
                    seriesId = seriesId,
                    resumeTicks = resolvedResumeTicks,
                    sourceRoute = PlaybackSourceRoutes.home(itemId),
                    maxStreamingBitrate = playbackPreferences.bitrateCap.bitrate,
                    mediaSourceId = selectionMemory?.mediaSourceId,
                    audioStreamIndex = selectionMemory?.audioStreamIndex,
                    subtitleStreamIndex = selectionMemory?.subtitleStreamIndex,
                    preferredMediaSourceName = selectionMemory?.mediaSourceName,
                    preferredAudioLanguage = selectionMemory?.audioLanguage,
                    preferredSubtitleLanguage = selectionMemory?.subtitleLanguage,
                    subtitleDeliveryPreference =
                        selectionMemory?.subtitleDeliveryPreference
                            ?: PlaybackSubtitleDeliveryPreference.Automatic,
                    forceTranscoding = !playbackPreferences.directPlayEnabled,
                    officialRating = officialRating,
                )
                val resolvedPlayback = HomeAcceptanceOverrides.resolvePlaybackRequest(command) {
                    resolvePlaybackRequest(this@MainViewModel, command)
                }
                // The launch descriptor comes from the same command. requireResolved combines it
                // with the resolved request into the PlaybackRequest stored in pendingPlayback,
                // and anything it throws reaches the generic handler below.
                val launch = command.toLaunchDescriptor()
                val playback = PlaybackLaunchContract.requireResolved(
                    descriptor = launch,
                    request = resolvedPlayback,
                )
                // Drops the result if the session changed while resolving, so a result for a
                // previous session is not launched.
                if (providerComposition.contentFactory.currentSessionIdentity() != session) {
                    return@launch
                }
                _uiState.update { current ->
                    current.copy(
                        isLoading = false,
                        pendingPlayback = PlaybackLaunch(playback),
                        homeMessage = text.playbackResolved(playback),
                    )
                }
            } catch (throwable: CancellationException) {
                // Cancellation is rethrown so the job ends as cancelled instead of showing an
                // error, and this catch must stay before the Throwable catch.
                throw throwable
            } catch (throwable: PlaybackAuthenticationRequiredException) {
                // Authentication failures end the home session and show Connect. Other failures
                // only show their message on the home line.
                handleHomeSessionFailure(throwable.message ?: "")
            } catch (throwable: Throwable) {
                _uiState.update { current ->
                    current.copy(
                        isLoading = false,
                        homeMessage = throwable.message ?: text.contentLoadFailedFallback,
                    )
                }
            }
        }
    }

    /**
     * Starts a new cursor when reset is requested or the collection differs from the current
     * library cursor's source, and otherwise continues the existing cursor. Settings come from the
     * override first, then the previous cursor, then the defaults. The load itself runs in
     * openLibraryLoad inside a new content job.
     */
    private fun openLibrary(
        collection: ContentCard,
        reset: Boolean,
        overrideSettings: LibraryBrowseSettings? = null,
    ) {
        providerComposition.contentFactory.currentSessionIdentity() ?: return
        closeSettingsPlayback()
        val existingCursor = currentLibraryCursor as? BrowseCursor.Library
        val cursor = if (reset || existingCursor?.source?.id != collection.id) {
            BrowseCursor.Library(
                source = collection,
                settings = overrideSettings ?: existingCursor?.settings ?: LibraryBrowseSettings(),
                loadedCount = 0,
                totalCount = 0
            )
        } else {
            existingCursor ?: BrowseCursor.Library(
                source = collection,
                settings = overrideSettings ?: LibraryBrowseSettings(),
                loadedCount = 0,
                totalCount = 0
            )
        }
        currentLibraryCursor = cursor
        contentLoadJob?.cancel()
        contentLoadJob = viewModelScope.launch {
            openLibraryLoad(overrideSettings, collection, reset, cursor)
        }
    }

    /**
     * Uses the same cursor rules as openLibrary but with Person cursors, and openPersonLoad
     * returns the launched job itself.
     */
    private fun openPerson(
        collection: ContentCard,
        reset: Boolean,
        overrideSettings: LibraryBrowseSettings? = null,
    ) {
        providerComposition.contentFactory.currentSessionIdentity() ?: return
        closeSettingsPlayback()
        val existingCursor = currentLibraryCursor as? BrowseCursor.Person
        val cursor = if (reset || existingCursor?.source?.id != collection.id) {
            BrowseCursor.Person(
                source = collection,
                settings = overrideSettings ?: existingCursor?.settings ?: LibraryBrowseSettings(),
                loadedCount = 0,
                totalCount = 0
            )
        } else {
            existingCursor ?: BrowseCursor.Person(collection, overrideSettings ?: LibraryBrowseSettings(), 0, 0)
        }
        currentLibraryCursor = cursor
        contentLoadJob?.cancel()
        contentLoadJob = openPersonLoad(collection, overrideSettings, reset, cursor)
    }

    /**
     * Browse settings are stored for each person under a key built from the card id. An override
     * is saved and used, a reset loads the saved settings, and a continuation keeps the cursor's
     * settings.
     */
    private fun openPersonLoad(card: ContentCard, overrideSettings: LibraryBrowseSettings? = null, reset: Boolean = true, cursor: BrowseCursor.Person): Job =
        viewModelScope.launch {
            val browseKey = "__person__${card.id}"
            val settings = when {
                overrideSettings != null -> {
                    libraryBrowsePreferences.save(browseKey, overrideSettings)
                    overrideSettings
                }

                reset -> {
                    libraryBrowsePreferences.load(browseKey)
                }

                else -> {
                    cursor.settings
                }
            }
            // The cursor gets the chosen settings before the fetch, so a sort or filter action
            // during loading starts from them.
            currentLibraryCursor = cursor.copy(settings = settings)
            // While loading, a reset clears the cards and a continuation keeps the cards already
            // shown. The message joins the loading text and a settings summary.
            _uiState.update {
                it.copy(
                    screen = MainUiState.Screen.Content,
                    isLoading = true,
                    contentPage = ContentPage(
                        mode = ContentPage.Mode.Person,
                        title = card.title,
                        subtitle = card.subtitle,
                        badge = text.personBadge,
                        message = listOf(
                            text.loadingPerson(card.title),
                            text.librarySettingsSummary(settings),
                        ).joinToString("\n"),
                        heroCard = null,
                        cards = if (reset) emptyList() else it.contentPage?.cards.orEmpty(),
                        favoriteActionLabel = text.actionFavoriteAdd,
                        librarySettings = settings,
                    ),
                    contentLoaded = false,
                )
            }

            // Only the fetch and the result handling report failures; cancellation propagates.
            try {
                // Requests the next page from loadedCount. Example: with 30 cards loaded, the
                // second request starts at 30 with a limit of 30.
                val page = mainContentGateway.fetchPersonItems(
                    personId = card.id,
                    startIndex = cursor.loadedCount,
                    limit = LIBRARY_PAGE_SIZE,
                    settings = settings,
                )
                // Merges with the cards currently in the state, not with the cursor, so a
                // continuation appends the page to what is displayed. The first merged item
                // becomes the hero card.
                val mergedItems = (if (reset) emptyList() else uiState.value.contentPage?.cards.orEmpty()) + page.items
                val detail = mergedItems.firstOrNull()
                // The counts come from the merged list. Example: with 60 loaded and 75 in total,
                // canLoadMore stays true, and after the third page 75 of 75 makes it false.
                currentLibraryCursor = cursor.copy(
                    settings = settings,
                    loadedCount = mergedItems.size,
                    totalCount = page.totalRecordCount,
                )
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        contentLoaded = true,
                        contentPage = ContentPage(
                            mode = ContentPage.Mode.Person,
                            title = card.title,
                            subtitle = card.subtitle,
                            badge = text.personBadge,
                            message = listOf(
                                text.personLoaded(card.title, page),
                                text.librarySettingsSummary(settings),
                            ).joinToString("\n"),
                            heroCard = detail,
                            cards = mergedItems,
                            favoriteActionLabel = if (detail?.isFavorite == true) {
                                text.actionFavoriteRemove
                            } else {
                                text.actionFavoriteAdd
                            },
                            librarySettings = settings,
                            canLoadMore = mergedItems.size < page.totalRecordCount,
                        ),
                    )
                }
            } catch (e: Throwable) {
                // Cancellation is rethrown, so a superseded person load shows nothing. Every other
                // error is treated as a content failure, and an expired session then moves to
                // Connect.
                if (e is CancellationException) {
                    throw e
                }
                handleContentLoadFailure(e)
            }
        }

    /**
     * This overload takes a coordinator directly and, unlike the version without parameters, does
     * not check for a session first.
     */
    fun refreshHomeAfterWake(coordinator: HomeFlowCoordinator) {
        viewModelScope.launch {
            runCatching { coordinator.refreshMissingContentAfterWake() }
        }
    }

    /**
     * Updates the page synchronously, then starts a delayed search only for a non-blank query.
     * Each call cancels the previous search job. Example: typing a then b within 300 ms cancels
     * the first job during its delay, so only ab is sent. A blank query shows recent-query cards
     * with isLoading false.
     */
    private fun updateSearchQuery(query: String) {
        providerComposition.contentFactory.currentSessionIdentity() ?: return
        searchJob?.cancel()
        _uiState.update { current ->
            val page = current.contentPage ?: return@update current
            current.copy(
                screen = MainUiState.Screen.Content,
                isLoading = query.isNotBlank(),
                contentPage = page.copy(
                    mode = ContentPage.Mode.Search,
                    title = text.searchBadge,
                    subtitle = query,
                    badge = text.searchBadge,
                    message = if (query.isBlank()) text.searchRecent(buildSearchHistoryCards().size) else text.searchPrompt(query),
                    searchQuery = query,
                    heroCard = if (query.isBlank()) buildSearchHistoryCards().firstOrNull() else page.heroCard,
                    cards = if (query.isBlank()) buildSearchHistoryCards() else emptyList(),
                ),
            )
        }
        if (query.isBlank()) {
            return
        }
        searchJob = viewModelScope.launch {
            try {
                // Debounce typing before hitting the server.
                delay(300)
                // The results replace the cards, and the first result becomes the hero card.
                val results = mainContentGateway.search(query = query, limit = SEARCH_LIMIT)
                // A query is saved to recent history only after its search succeeds.
                recordSearchQuery(query)
                _uiState.update { current ->
                    val page = current.contentPage ?: return@update current
                    current.copy(
                        contentPage = page.copy(
                            mode = ContentPage.Mode.Search,
                            title = text.searchBadge,
                            subtitle = query,
                            badge = text.searchBadge,
                            message = text.searchLoaded(query, results.size),
                            searchQuery = query,
                            heroCard = results.firstOrNull(),
                            cards = results,
                            favoriteActionLabel = text.actionFavoriteAdd,
                        ),
                        isLoading = false,
                        shouldFocusHomeActions = true,
                    )
                }
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (throwable: Throwable) {
                handleContentLoadFailure(throwable)
            }
        }
    }

    /**
     * On failure the local change is reverted and the error message is published. An expired
     * session also goes through handleContentLoadFailure, which moves to Connect after that
     * message.
     */
    private fun persistFavoriteChange(
        card: ContentCard,
        targetFavoriteState: Boolean,
    ) {
        providerComposition.contentFactory.currentSessionIdentity() ?: return
        viewModelScope.launch {
            try {
                mainContentGateway.setFavorite(
                    itemId = card.id,
                    isFavorite = targetFavoriteState,
                )
                publishStatusMessage(text.favoriteStatusChanged(card.title, targetFavoriteState))
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (throwable: Throwable) {
                applyFavoriteLocally(
                    itemId = card.id,
                    isFavorite = !targetFavoriteState,
                )
                publishStatusMessage(throwable.message ?: text.contentLoadFailedFallback)
                if (throwable is MainContentSessionExpiredException) {
                    handleContentLoadFailure(throwable)
                }
            }
        }
    }

    /**
     * Sets the flag on every card with this id in the home data (library views, latest, resume and
     * each category row) and on the content page. The favorite action label is then recomputed
     * from the hero card, which changes only when its own id matches.
     */
    private fun applyFavoriteLocally(
        itemId: String,
        isFavorite: Boolean,
    ) {
        _uiState.update { current ->
            val nextHomeData = current.homeData?.copy(
                libraryViews = current.homeData.libraryViews.updateFavorite(itemId, isFavorite),
                latestItems = current.homeData.latestItems.updateFavorite(itemId, isFavorite),
                resumeItems = current.homeData.resumeItems.updateFavorite(itemId, isFavorite),
                categoryRows = current.homeData.categoryRows.map { row ->
                    row.copy(items = row.items.updateFavorite(itemId, isFavorite))
                },
            )
            val nextContentPage = current.contentPage?.let { page ->
                val nextHeroCard = page.heroCard?.takeIf { it.id == itemId }?.copy(isFavorite = isFavorite) ?: page.heroCard
                page.copy(
                    heroCard = nextHeroCard,
                    cards = page.cards.updateFavorite(itemId, isFavorite),
                    favoriteActionLabel = if (nextHeroCard?.isFavorite == true) {
                        text.actionFavoriteRemove
                    } else {
                        text.actionFavoriteAdd
                    },
                )
            }
            current.copy(
                homeData = nextHomeData,
                contentPage = nextContentPage,
            )
        }
    }

    /**
     * Shows the message on the content page when one is visible, and otherwise on the home message
     * line.
     */
    private fun publishStatusMessage(message: String) {
        _uiState.update { current ->
            if (current.screen == MainUiState.Screen.Content && current.contentPage != null) {
                current.copy(
                    contentPage = current.contentPage.copy(message = message),
                )
            } else {
                current.copy(homeMessage = message)
            }
        }
    }

    /**
     * An expired content session clears the gateway session and the cursor and moves to Connect
     * with the error. Any other failure only ends loading and writes the message into the current
     * page, if there is one.
     */
    internal fun handleContentLoadFailure(throwable: Throwable) {
        if (throwable is MainContentSessionExpiredException) {
            mainContentGateway.clearSession()
            currentLibraryCursor = null
            _uiState.update { current ->
                current.copy(
                    screen = MainUiState.Screen.Connect,
                    isLoading = false,
                    sessionUsername = "",
                    connectionMessage = throwable.message ?: text.contentLoadFailedFallback,
                    homeData = null,
                    contentPage = null,
                    homeMessage = text.homeSignedOut,
                    shouldFocusWelcomeAction = false,
                    shouldFocusConnectButton = true,
                    activeInputField = MainUiState.InputField.ServerUrl,
                )
            }
            return
        }

        _uiState.update { current ->
            current.copy(
                isLoading = false,
                contentPage = current.contentPage?.copy(message = throwable.message ?: text.contentLoadFailedFallback),
            )
        }
    }

    /**
     * Cancels the home load, clears the runtime session and drops the coordinator, then resets
     * home flow, data and page to show Connect with the message or a fallback. homeStateJob is
     * cancelled only after the state has been reset.
     */
    internal suspend fun handleHomeSessionFailure(message: String) {
        homeLoadJob?.cancel()
        providerComposition.runtimeServices.clearSession(false)
        homeCoordinator = null
        homeCoordinatorIdentity = null
        _uiState.update { current ->
            current.copy(
                screen = MainUiState.Screen.Connect,
                isLoading = false,
                sessionUsername = "",
                connectionMessage = message.ifBlank { text.homeLoadFailedFallback },
                homeFlow = HomeUiState(),
                homeData = null,
                contentPage = null,
                homeMessage = text.homeSignedOut,
                shouldFocusWelcomeAction = false,
                shouldFocusConnectButton = true,
                shouldFocusHomeActions = false,
                activeInputField = MainUiState.InputField.ServerUrl,
            )
        }
        homeStateJob?.cancel()
        homeStateJob = null
    }

    /**
     * Unlike showConnectInfo, this closes settings playback, requests focus on the connect button
     * and makes the server URL field active.
     */
    private fun showConnectScreen(message: String) {
        closeSettingsPlayback()
        _uiState.update { current ->
            current.copy(
                screen = MainUiState.Screen.Connect,
                connectionMessage = message,
                shouldFocusWelcomeAction = false,
                shouldFocusConnectButton = true,
                activeInputField = MainUiState.InputField.ServerUrl,
            )
        }
    }

    /**
     * Does nothing when settings playback is already closed, so navigation code can call it every
     * time without sending an extra Close.
     */
    private fun closeSettingsPlayback() {
        if (settingsPlaybackCoordinator.state.route == SettingsPlaybackRoute.Closed) return
        settingsPlaybackCoordinator.send(SettingsPlaybackAction.Close)
        _uiState.update { current -> current.copy(settingsPlayback = settingsPlaybackCoordinator.state) }
    }

    /**
     * Reloads the current source from the first page with the new settings, and does nothing
     * without a cursor.
     */
    private fun applyLibrarySettings(nextSettings: LibraryBrowseSettings) {
        when (val cursor = currentLibraryCursor ?: return) {
            is BrowseCursor.Person -> openPerson(cursor.source, reset = true, overrideSettings = nextSettings)
            is BrowseCursor.Library -> openLibrary(cursor.source, reset = true, overrideSettings = nextSettings)
            is BrowseCursor.Favorites -> openFavorites(overrideSettings = nextSettings)
        }
    }

    /**
     * Returns a new list in which cards with another id are the same instances.
     */
    private fun List<ContentCard>.updateFavorite(itemId: String, isFavorite: Boolean): List<ContentCard> {
        return map { card ->
            if (card.id == itemId) card.copy(isFavorite = isFavorite) else card
        }
    }

    // Clamped so the conversion to ticks cannot overflow.
    private fun Long.toPlaybackTicks(): Long {
        // Example: 1500 ms gives 15,000,000 ticks, and a negative position becomes 0.
        return coerceIn(0L, Long.MAX_VALUE / TICKS_PER_MILLISECOND) * TICKS_PER_MILLISECOND
    }

    /**
     * Describes the open paged page: the source to reload, the browse settings in effect, how many
     * items are shown, and the server's total count. Favorites has no source card.
     */
    internal sealed interface BrowseCursor {
        val settings: LibraryBrowseSettings
        val loadedCount: Int
        val totalCount: Int

        data class Library(
            val source: ContentCard,
            override val settings: LibraryBrowseSettings,
            override val loadedCount: Int,
            override val totalCount: Int,
        ) : BrowseCursor

        data class Person(
            val source: ContentCard,
            override val settings: LibraryBrowseSettings,
            override val loadedCount: Int,
            override val totalCount: Int,
        ) : BrowseCursor

        data class Favorites(
            override val settings: LibraryBrowseSettings,
            override val loadedCount: Int,
            override val totalCount: Int,
        ) : BrowseCursor
    }

    /**
     * Turns the stored recent queries into cards with index-based ids, in stored order. Selecting
     * one uses its title as the new query through onCardSelected.
     */
    private fun buildSearchHistoryCards(): List<ContentCard> {
        return searchRecentQueries.loadRecentQueries().mapIndexed { index, query ->
            ContentCard(
                id = "search_history_$index",
                title = query,
                subtitle = text.searchBadge,
                badge = text.searchBadge,
                type = SEARCH_HISTORY_CARD_TYPE,
            )
        }
    }

    /**
     * Trims the query and skips empty ones. updatedSearchRecentQueries then builds the new list
     * from the stored one before it is saved.
     */
    private fun recordSearchQuery(query: String) {
        val normalized = query.trim()
        if (normalized.isEmpty()) return
        val updated = updatedSearchRecentQueries(
            normalized,
            searchRecentQueries.loadRecentQueries(),
        )
        searchRecentQueries.saveRecentQueries(updated)
    }

    /**
     * Builds the view model from the application's runtime, and creates a runtime from the context
     * when the application is not VisInkApplication. It returns a MainViewModel for any requested
     * class, cast to T.
     */
    class Factory(
        private val context: Context,
        private val skipInitialHomeLoad: Boolean = false,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            val appContext = context.applicationContext
            val runtime = (appContext as? VisInkApplication)?.runtime ?: VisInkRuntime.create(context)
            return MainViewModel(
                providerComposition = runtime.defaultComposition,
                mainContentGateway = runtime.mainContentGateway,
                text = AndroidMainText(context),
                libraryBrowsePreferences = runtime.libraryBrowsePreferences,
                playbackPreferencesGateway = runtime.playbackPreferences,
                searchRecentQueries = runtime.searchRecentQueries,
                selectionMemoryStore = runtime.playbackSelectionMemory,
                skipInitialHomeLoad = skipInitialHomeLoad,
            ) as T
        }
    }

    /**
     * LIBRARY_PAGE_SIZE limits each person page request, SEARCH_LIMIT caps search results, and
     * TICKS_PER_MILLISECOND converts playback positions from milliseconds. The card ids route
     * selections in the settings and server handlers.
     */
    companion object {
        private const val FAVORITES_LIBRARY_ID = "__favorites__"
        internal const val LIBRARY_PAGE_SIZE = 30
        private const val PERSON_PREFIX = "__person__"
        private const val SEARCH_HISTORY_CARD_TYPE = "SearchHistory"
        private const val SEARCH_LIMIT = 24
        private const val SERVER_CARD_CURRENT = "server_current"
        private const val SETTINGS_CARD_ABOUT = "__settings_about__"
        private const val SETTINGS_CARD_ACCOUNT = "__settings_account__"
        private const val SETTINGS_CARD_BITRATE = "__settings_bitrate__"
        private const val SETTINGS_CARD_CONNECT = "__settings_connect__"
        private const val SETTINGS_CARD_SERVERS = "__settings_servers__"
        private const val TICKS_PER_MILLISECOND = 10_000L
    }
}
