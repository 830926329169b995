/*
 * Drives the login screen by holding a mutable LoginFlowState as the form's source of truth and
 * mirroring it into an immutable LoginUiState stream that the UI collects. Input methods change
 * `flow` and then call `publish`, which rebuilds the flow-derived fields but keeps UI-only fields
 * such as focus, keyboard mode and connect steps. An init coroutine loads recent servers and
 * rebuilds the flow once they arrive. Save and connect join that job first, so the load cannot
 * overwrite their work. Connecting runs in a tracked job that resolves a default server name,
 * authenticates through the session client, loads the identity and persists the server, and back,
 * cancel and onCleared cancel that job.
 */
package com.quanebex.visink.ui.login

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.quanebex.visink.R
import com.quanebex.visink.VisInkApplication
import com.quanebex.visink.core.account.AccountAvatarCatalog
import com.quanebex.visink.core.login.LoginBackResolution
import com.quanebex.visink.core.login.LoginConnectStatus
import com.quanebex.visink.core.login.LoginConnectionError
import com.quanebex.visink.core.login.LoginFlowState
import com.quanebex.visink.core.login.LoginRecentHealthRefreshBudget
import com.quanebex.visink.core.login.LoginSaveResolution
import com.quanebex.visink.core.login.LoginServerNameResolver
import com.quanebex.visink.core.login.LoginSubmitResolution
import com.quanebex.visink.core.provider.ProviderSessionAuthenticationFailureKind
import com.quanebex.visink.core.provider.ProviderSessionAuthenticationResult
import com.quanebex.visink.core.provider.ProviderSessionClient
import com.quanebex.visink.core.provider.ProviderSessionCredentials
import com.quanebex.visink.core.provider.RecentServer
import com.quanebex.visink.core.provider.RecentServerAddress
import com.quanebex.visink.core.provider.RecentServersGateway
import com.quanebex.visink.core.provider.UnavailableRecentServersGateway
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel for the login screen. Composes `LoginFlowState` with a
 * recent-server store and a session client.
 */
class LoginViewModel(
    private val sessionClient: ProviderSessionClient,
    private val recentServersStore: RecentServersGateway,
    private val missingFieldsMessage: String,
    private val connectionFailureFallback: String,
    private val invalidCredentialsMessage: String,
    private val invalidUrlMessage: String = "login.error.urlInvalid",
    private val keepOneBackupMessage: String = "login.error.keepOneBackup",
    private val emptyBackupMessage: String = "login.error.backupEmpty",
    private val publicServerNameResolver: suspend (String) -> String? = { null },
    private val serverHealthChecker: (suspend (String) -> Pair<Boolean, Int?>)? = null,
    private val avatarAssetNameProvider: () -> String = { "Avatar01" },
    private val unnamedServerName: String = "Unnamed Server",
    // A distinct user-facing message per transport failure category
    // (timeout vs DNS vs refused vs certificate). Defaults to [connectionFailureFallback].
    private val timeoutFailureMessage: String = connectionFailureFallback,
    private val hostFailureMessage: String = connectionFailureFallback,
    private val networkFailureMessage: String = connectionFailureFallback,
    private val certificateFailureMessage: String = connectionFailureFallback,
) : ViewModel() {
    // Passed to applyLaunchSeed. EditServer preselects the recent whose URL matches the seed and
    // leaves isAddingRecent false. AddAccount hides the password and focuses Username.
    enum class LaunchMode { EditServer, AddServer, AddAccount }

    // Owns the form state. It is rebuilt on initial load, keeping any seeded or typed input, and
    // replaced wholesale by `applyLaunchSeed`. Every change is mirrored to `_uiState` through `publish`.
    internal var flow = LoginFlowState()
    // The in-flight connect coroutine. authenticateCurrentCredentials sets it, and
    // cancelPendingAuthentication cancels it and sets it back to null.
    private var authenticationJob: Job? = null
    // Holds a (recent id, backup address id) request. It is cleared only once selecting the recent
    // succeeds, so a request made before recents load is retried by the init job.
    private var pendingRecentPrefill: Pair<String, String>? = null
    // Holds (mode, seeded URL) of the last launch seed so the initial load can keep it.
    private var launchSeed: Pair<LaunchMode, String>? = null

    // Only this class writes it. Most writes go through publish, but focus, keyboard mode, shift
    // and event consumption copy the current value directly, because those fields are not derived
    // from flow.
    private val _uiState = MutableStateFlow(LoginUiState())
    val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()

    // Runs once, at construction. load() suspends, so seeds or typed input may reach `flow` before
    // it resumes. The block therefore rebuilds the flow with the loaded recents and carries that
    // input over.
    private val initJob: Job = viewModelScope.launch {
        val recents = recentServersStore.load()
        // Don't overwrite a design-preview fixture once the recents finish loading.
        if (_uiState.value.visualFixture != LoginUiState.VisualFixture.None) return@launch
        // Snapshot of whatever a launch seed or the user put into the form while load() was
        // suspended.
        val current = flow
        val seed = launchSeed
        // Any seed, or any non-empty field, counts as input to keep. Otherwise the form starts
        // clean with the first loaded recent selected (null when there are none).
        val keepInput = seed != null || current.serverName.isNotEmpty() || current.urlString.isNotEmpty() ||
            current.username.isNotEmpty() || current.password.isNotEmpty()
        val editSelectedId = seed?.takeIf { it.first == LaunchMode.EditServer }?.let { (_, url) ->
            recents.firstOrNull { it.url.equals(url, ignoreCase = true) }?.id
        }
        // In both branches a pending prefill's recent id wins. In the keep-input branch it is
        // followed by the edit match and then the previous selection.
        flow = if (!keepInput) LoginFlowState(
            recents = recents,
            selectedRecentId = pendingRecentPrefill?.first ?: recents.firstOrNull()?.id,
            unnamedServerName = unnamedServerName,
        ) else LoginFlowState(
            recents = recents,
            selectedRecentId = pendingRecentPrefill?.first ?: editSelectedId ?: current.selectedRecentId,
            serverName = current.serverName,
            urlString = current.urlString,
            username = current.username,
            password = current.password,
            passwordVisible = current.passwordVisible,
            isAddingRecent = current.isAddingRecent,
            unnamedServerName = unnamedServerName,
        )
        // Must run after the rebuild, because selectRecent can only succeed once the recent is
        // present in flow.recents.
        val appliedPrefill = applyPendingRecentPrefill()
        publish { state ->
            // An applied prefill moves focus to the password field.
            if (appliedPrefill) {
                state.copy(activeField = LoginUiState.Field.Password)
            } else {
                state
            }
        }
        // Health checks read flow.recents, so they start only after the rebuilt flow holds the
        // loaded list.
        refreshRecentHealth()
    }

    // Focus is not part of flow, so it is written straight to the UI state. Later publishes copy
    // it forward.
    fun setActiveField(field: LoginUiState.Field) {
        _uiState.value = _uiState.value.copy(activeField = field)
    }

    // Each setter goes through mutate, so the edited value is published at once.
    fun setServerName(value: String) = mutate { it.updateServerName(value) }
    fun setAddress(value: String) = mutate { it.updateUrl(value) }
    fun setUsername(value: String) = mutate { it.updateUsername(value) }
    fun setPassword(value: String) = mutate { it.updatePassword(value) }

    fun appendToActiveField(text: String) {
        when (_uiState.value.activeField) {
            LoginUiState.Field.ServerName -> flow.updateServerName(flow.serverName + text)
            LoginUiState.Field.Address -> flow.updateUrl(flow.urlString + text)
            LoginUiState.Field.Username -> flow.updateUsername(flow.username + text)
            LoginUiState.Field.Password -> flow.updatePassword(flow.password + text)
        }
        publish()
    }

    // Removes the last character of the focused field. On an empty field, dropLast(1) returns an
    // empty string, so the call is harmless.
    fun backspaceActiveField() {
        when (_uiState.value.activeField) {
            LoginUiState.Field.ServerName -> flow.updateServerName(flow.serverName.dropLast(1))
            LoginUiState.Field.Address -> flow.updateUrl(flow.urlString.dropLast(1))
            LoginUiState.Field.Username -> flow.updateUsername(flow.username.dropLast(1))
            LoginUiState.Field.Password -> flow.updatePassword(flow.password.dropLast(1))
        }
        publish()
    }

    /**
     * Clears the URL field, closes the backup switcher and moves focus back
     * to the Address row.
     */
    fun clearAddress() {
        flow.clearUrlInput()
        flow.closeBackupSwitcher()
        publish { it.copy(activeField = LoginUiState.Field.Address) }
    }

    fun togglePasswordVisible() = mutate { it.togglePasswordVisibility() }

    /** Applies the chosen scheme to the current URL. */
    fun setProtocol(protocol: LoginUiState.Protocol) {
        // Any protocol other than Http maps to "https". How the scheme replaces or prefixes the
        // URL is decided by flow.applyUrlScheme.
        val scheme = if (protocol == LoginUiState.Protocol.Http) "http" else "https"
        flow.applyUrlScheme(scheme)
        flow.closeBackupSwitcher()
        publish { it.copy(activeField = LoginUiState.Field.Address) }
    }

    // Opening or closing the switcher keeps focus on the Address row, where the switcher is shown.
    fun toggleBackupExpanded() {
        flow.toggleBackupSwitcher()
        publish { it.copy(activeField = LoginUiState.Field.Address) }
    }

    // An out-of-range index returns without publishing. The store is written only when
    // selectBackupAndClose returns true, but focus and a publish happen either way.
    fun selectBackup(index: Int) {
        val backup = flow.backups.getOrNull(index) ?: return
        if (flow.selectBackupAndClose(backup.id)) {
            persistSelectedRecent()
        }
        publish { it.copy(activeField = LoginUiState.Field.Address) }
    }

    // Turns an id into its current position in flow.backups. An unknown id is ignored silently.
    fun selectBackupId(id: String) {
        val index = flow.backups.indexOfFirst { it.id == id }
        if (index >= 0) selectBackup(index)
    }

    // Returns true only when the switcher was open and has now been closed. False means no state
    // changed and nothing was published.
    fun collapseBackupExpanded(): Boolean {
        if (!flow.backupSwitcherOpen) return false
        flow.closeBackupSwitcher()
        publish()
        return true
    }

    fun focusBackup(id: String) = mutate { it.focusBackup(id) }

    fun startEditingBackup(id: String) = mutate { it.startEditingBackupRow(id) }

    // The selected recent is persisted only when the commit succeeds. The method always publishes,
    // so whatever state a rejected commit left in flow reaches the UI.
    fun commitBackupEdit(id: String, url: String): Boolean {
        val committed = flow.commitBackupRowEdit(id, url)
        if (committed) persistSelectedRecent()
        publish()
        return committed
    }

    fun cancelBackupEdit() = mutate { it.cancelEditingBackupRow() }

    // Same pattern as commitBackupEdit: persist only on success, always publish, and return the
    // flow's verdict to the caller.
    fun deleteBackup(id: String): Boolean {
        val deleted = flow.deleteBackupFromSelectedRecent(id)
        if (deleted) persistSelectedRecent()
        publish()
        return deleted
    }

    // On success, the draft is cleared before persisting. The next published state therefore shows
    // an empty add-backup row next to the new entry.
    fun appendBackup(url: String): Boolean {
        val appended = flow.appendBackupToSelectedRecent(url)
        if (appended) {
            flow.updateBackupDraft("")
            persistSelectedRecent()
        }
        publish()
        return appended
    }

    fun setBackupDraft(value: String) {
        flow.updateBackupDraft(value)
        publish()
    }

    /**
     * Retry using the next available recovered backup after the active route fails.
     */
    fun useNextRecoveryBackup(): Boolean {
        // Returns false without publishing when flow offers no further backup. Otherwise focus
        // moves to Address and the retry's submit resolution is handled exactly like connect().
        val resolution = flow.useNextRecoveryBackupAndRetry() ?: return false
        publish { it.copy(activeField = LoginUiState.Field.Address, shouldFocusConnect = true) }
        handleSubmitResolution(resolution)
        return true
    }

    // Ids that flow refuses are ignored without publishing. Selection changes only the in-memory
    // state and does not write the store.
    fun selectRecentServer(server: RecentServer) {
        if (!flow.selectRecent(server.id)) return
        publish { it.copy(activeField = LoginUiState.Field.Address) }
    }

    /** Starts adding a new recent server. */
    fun startAddingRecent() {
        // Focus goes to ServerName, the first field of a new entry.
        flow.startAddingRecent()
        publish { it.copy(activeField = LoginUiState.Field.ServerName) }
    }

    // Flow is updated and published first, and the store removal then runs asynchronously. If flow
    // refuses the delete, the store is left untouched.
    fun removeRecentServer(server: RecentServer) {
        if (!flow.deleteRecent(server.id)) return
        publish()
        viewModelScope.launch { recentServersStore.remove(server.id) }
    }

    /**
     * "Save" only resolves/persists supported fields.
     * Credentials are not probed here; final validation belongs only to `Connect`.
     */
    fun saveCurrentServer() {
        viewModelScope.launch {
            // Wait for the initial recents load so this save is not overwritten by it.
            initJob.join()
            // Resolved before saving so an empty name can be filled in. The result is null when
            // the user edited the name or URL while the lookup was suspended.
            val resolvedName = resolveServerNameIfNeeded()
            // Saved persists the returned recent through the gateway. FieldError writes nothing,
            // and the publish below shows the error through localizedFieldError.
            when (val saved = flow.saveCurrentConfiguration(
                resolvedServerName = resolvedName,
                avatarKey = avatarAssetNameProvider(),
            )) {
                is LoginSaveResolution.Saved -> recentServersStore.rememberServer(saved.recent)
                is LoginSaveResolution.FieldError -> Unit
            }
            publish()
        }
    }

    /** Submits the form and starts connecting when it is valid. */
    fun connect() = handleSubmitResolution(flow.submit())

    // Connecting starts authentication. FieldError moves focus to the field most likely at fault:
    // Address for an invalid URL, then Username if it is blank, otherwise Password. Ignored only
    // republishes.
    private fun handleSubmitResolution(resolution: LoginSubmitResolution) = when (resolution) {
        LoginSubmitResolution.Connecting -> authenticateCurrentCredentials()
        is LoginSubmitResolution.FieldError -> {
            val field = when {
                // Compared against the raw token, not invalidUrlMessage. Flow reports errors as
                // tokens, and localizedFieldError translates them only at publish time.
                resolution.message == "login.error.urlInvalid" -> LoginUiState.Field.Address
                flow.username.trim().isEmpty() -> LoginUiState.Field.Username
                else -> LoginUiState.Field.Password
            }
            publish { it.copy(activeField = field) }
        }
        LoginSubmitResolution.Ignored -> publish()
    }

    // Marks the connect step Live and requests connect focus before the coroutine starts, so the
    // UI reacts without waiting for the name lookup.
    private fun authenticateCurrentCredentials() {
        publish {
            it.copy(
                steps = LoginUiState.ConnectSteps(LoginUiState.StepStatus.Live),
                shouldFocusConnect = true,
            )
        }
        authenticationJob = viewModelScope.launch {
            // Wait for the initial recents load before resolving the server name.
            initJob.join()
            val resolvedServerName = resolveServerNameIfNeeded()
            // Back or cancel may have moved the status away from Connecting while the lookup was
            // suspended. In that case the attempt is abandoned rather than sending stale input.
            if (flow.connectStatus != LoginConnectStatus.Connecting) return@launch
            flow.applyResolvedServerNameIfNeeded(resolvedServerName)
            // Credentials are read after the resolved name is applied, so a looked-up name is what
            // gets sent to the client.
            val credentials = flow.credentials
            publish()

            // Any non-cancellation throwable becomes a Failure whose message comes from
            // messageForAuthFailure, so a transport exception never escapes the launch.
            val result = try {
                sessionClient.authenticateAndCommit(
                    ProviderSessionCredentials(
                        serverName = credentials.serverName,
                        serverUrl = credentials.urlString,
                        username = credentials.username,
                        password = credentials.password,
                    ),
                )
            } catch (failure: CancellationException) {
                // Let coroutine cancellation propagate instead of reporting it as a failure.
                throw failure
            } catch (failure: Throwable) {
                ProviderSessionAuthenticationResult.Failure(
                    message = messageForAuthFailure(failure),
                )
            }

            when (result) {
                ProviderSessionAuthenticationResult.Success -> {
                    // A successful login that yields no identity is reported as a connection
                    // failure with the generic fallback message.
                    val identity = sessionClient.loadIdentity()
                    if (identity == null) {
                        failAuthentication(connectionFailureFallback)
                        return@launch
                    }
                    // completeConnectionSuccessfully returns the recent to persist. It is stored
                    // before connectedEvent is published, so the UI acts only on a saved server.
                    val saved = flow.completeConnectionSuccessfully(
                        avatarKey = avatarAssetNameProvider(),
                    )
                    recentServersStore.rememberServer(saved)
                    publish {
                        it.copy(
                            steps = LoginUiState.ConnectSteps(LoginUiState.StepStatus.Done),
                            connectedEvent = LoginUiState.ConnectedEvent(saved.name, identity.username),
                            shouldFocusConnect = false,
                        )
                    }
                }
                is ProviderSessionAuthenticationResult.Failure -> {
                    // InvalidCredentials always shows the fixed credentials message. Other
                    // failures show the result's message, or the fallback when that message is
                    // blank.
                    failAuthentication(
                        if (result.kind == ProviderSessionAuthenticationFailureKind.InvalidCredentials) {
                            invalidCredentialsMessage
                        } else {
                            result.message.ifBlank { connectionFailureFallback }
                        },
                    )
                }
                ProviderSessionAuthenticationResult.Cancelled -> {
                    // `cancel()` or `handleBack()` has already reset the page.
                    // Do not show an error for caller-owned cancellation.
                }
            }
        }
    }

    // Snapshots the name and normalized URL, runs the suspending resolver, and drops the result if
    // either value changed in the meantime. For example, if the user types "NAS" during the
    // lookup, null is returned and the typed name is kept.
    private suspend fun resolveServerNameIfNeeded(): String? {
        val name = flow.serverName
        val url = flow.normalizedUrlString
        val resolved = LoginServerNameResolver.resolveDefaultIfNeeded(
            currentName = name,
            urlString = url,
            unnamedServerName = unnamedServerName,
            fetchPublicServerName = publicServerNameResolver,
        )
        return resolved.takeIf { flow.serverName == name && flow.normalizedUrlString == url }
    }

    private fun messageForAuthFailure(failure: Throwable): String {
        // Walk the cause chain so wrapped transport exceptions still
        // produce the specific copy the operator needs. If none of the
        // causes is a recognised transport failure, fall back to the
        // wrapping failure's own message before the generic fallback.
        val deepest = generateSequence(failure) { it.cause }
            .firstOrNull {
                // InterruptedIOException is a supertype of SocketTimeoutException, so any
                // interrupted I/O maps to the timeout message, not only socket timeouts.
                it is SocketTimeoutException ||
                it is InterruptedIOException ||
                it is UnknownHostException ||
                it is ConnectException ||
                it is SSLException
            } ?: failure
        // Only the first matching link counts. For a plain IOException whose cause is an
        // UnknownHostException, the walk skips the IOException and returns hostFailureMessage.
        return when (deepest) {
            is SocketTimeoutException,
            is InterruptedIOException -> timeoutFailureMessage
            is UnknownHostException -> hostFailureMessage
            is ConnectException -> networkFailureMessage
            is SSLException -> certificateFailureMessage
            else -> failure.message?.takeIf { it.isNotBlank() } ?: connectionFailureFallback
        }
    }

    // Moves flow into its error state, marks the connect step Failed, and puts focus on Password
    // so corrected credentials can be typed right away.
    private fun failAuthentication(message: String) {
        flow.failConnection(LoginConnectionError(message = message))
        publish {
            it.copy(
                activeField = LoginUiState.Field.Password,
                steps = LoginUiState.ConnectSteps(LoginUiState.StepStatus.Failed),
                shouldFocusConnect = true,
            )
        }
    }

    /**
     * System back during connect resets the page; without an active
     * connect, system back navigates away from the login screen.
     */
    fun handleBack(): LoginBackResolution {
        // Captured before flow.handleBack changes the status, because afterwards an interrupted
        // connect can no longer be detected.
        val wasConnecting = flow.connectStatus == LoginConnectStatus.Connecting
        val resolution = flow.handleBack()
        // Cancels the network attempt when backing out of a connect or leaving the screen, so a
        // late result cannot land on a page that was reset or closed.
        if (wasConnecting || resolution == LoginBackResolution.NavigateBack) {
            cancelPendingAuthentication()
        }
        publish {
            // Connect steps are reset only when a connect was interrupted. Other back presses keep
            // the steps as they were.
            if (wasConnecting) it.copy(steps = LoginUiState.ConnectSteps(), shouldFocusConnect = true) else it
        }
        return resolution
    }

    // Cancels first, then calls flow.handleBack repeatedly until it returns anything other than
    // Consumed, unwinding every layer that flow handles with back.
    fun cancel() {
        cancelPendingAuthentication()
        while (flow.handleBack() == LoginBackResolution.Consumed) {
            // drain nested back layers
        }
        publish { it.copy(steps = LoginUiState.ConnectSteps()) }
    }

    /** Dismisses a connection error; returns false when there is none. */
    fun clearError(): Boolean {
        // Only an Error status counts. A single back step in flow dismisses it before the steps
        // are reset.
        if (flow.connectStatus !is LoginConnectStatus.Error) return false
        flow.handleBack()
        publish { it.copy(steps = LoginUiState.ConnectSteps()) }
        return true
    }

    // One-shot event: the UI clears it after acting, so a later emission does not repeat the
    // navigation.
    fun consumeConnectedEvent() {
        _uiState.value = _uiState.value.copy(connectedEvent = null)
    }

    // One-shot focus request, cleared by the UI after moving focus to the connect control.
    fun consumeFocusConnect() {
        _uiState.value = _uiState.value.copy(shouldFocusConnect = false)
    }

    // Stops both the client's attempt and the job, so no authentication continues after the
    // ViewModel is gone.
    override fun onCleared() {
        cancelPendingAuthentication()
        super.onCleared()
    }

    private fun cancelPendingAuthentication() {
        // The client is told to cancel before the job is cancelled. A Cancelled result in
        // authenticateCurrentCredentials shows no error.
        sessionClient.cancelAuthentication()
        authenticationJob?.cancel()
        authenticationJob = null
    }

    /** Appends a port suffix (e.g. ":8096") to the URL field, replacing any existing port. */
    fun appendPortSuffix(suffix: String) {
        val current = flow.urlString.trimEnd()
        val next = if (current.contains(':')) {
            val afterColon = current.substringAfterLast(':')
            if (afterColon.all { it.isDigit() }) {
                current.substringBeforeLast(':') + suffix
            } else {
                current + suffix
            }
        } else {
            current + suffix
        }
        flow.updateUrl(next)
        publish { it.copy(activeField = LoginUiState.Field.Address) }
    }

    /**
     * Switches the on-screen keyboard mode (numeric vs letters) without
     * changing which field is focused.
     */
    fun setOskMode(mode: LoginUiState.OskMode) {
        _uiState.value = _uiState.value.copy(oskMode = mode)
    }

    /**
     * Toggles the on-screen keyboard shift state used for the next letter key.
     * Shift is one-shot: consumed by [onKeyPressed] after the next character.
     */
    fun toggleShift() {
        _uiState.value = _uiState.value.copy(shifted = !_uiState.value.shifted)
    }

    /**
     * Handles a key press from the on-screen keyboard.
     * Applies Shift uppercasing, then routes the text to the active field.
     */
    fun onKeyPressed(raw: String) {
        // The shift flag is read from a snapshot before appending, because appendToActiveField
        // republishes _uiState.
        val state = _uiState.value
        val value = if (state.shifted) raw.uppercase() else raw
        appendToActiveField(value)
        // Clear shift after use (one-shot).
        if (state.shifted) {
            // Written after appendToActiveField's publish, which copies shifted forward unchanged,
            // so this clear is not overwritten.
            _uiState.value = _uiState.value.copy(shifted = false)
        }
    }

    /**
     * Seeds the form for the given launch mode.
     */
    fun applyLaunchSeed(
        requestedMode: LaunchMode,
        serverName: String,
        serverUrl: String,
        username: String,
        password: String,
    ) {
        // Recents already loaded are carried into the new flow. If the init load is still pending,
        // it later rebuilds the flow using launchSeed. Only AddAccount hides the password, and
        // every mode except EditServer counts as adding a new recent.
        val existingRecents = flow.recents
        // Recorded so the init job keeps this seed's input even when every field is empty, and can
        // redo the EditServer URL match against loaded recents.
        launchSeed = requestedMode to serverUrl
        // Only EditServer preselects the recent whose URL matches the seeded address.
        val preSelectedId = if (requestedMode == LaunchMode.EditServer) {
            existingRecents.firstOrNull { it.url.equals(serverUrl, ignoreCase = true) }?.id
        } else {
            null
        }
        // Build new flow with explicit isAddingRecent flag based on launch mode.
        flow = LoginFlowState(
            recents = existingRecents,
            selectedRecentId = preSelectedId,
            serverName = serverName,
            urlString = serverUrl,
            username = username,
            password = password,
            passwordVisible = requestedMode != LaunchMode.AddAccount,
            isAddingRecent = requestedMode != LaunchMode.EditServer,
            unnamedServerName = unnamedServerName,
        )
        // Focus is chosen in order: AddAccount goes to Username, EditServer with a blank password
        // goes to Password, a blank name goes to ServerName, and everything else goes to Address.
        // For example, AddServer with the name "NAS" lands on Address.
        publish { state ->
            state.copy(
                activeField = when {
                    requestedMode == LaunchMode.AddAccount -> LoginUiState.Field.Username
                    requestedMode == LaunchMode.EditServer && password.isBlank() -> LoginUiState.Field.Password
                    serverName.isBlank() -> LoginUiState.Field.ServerName
                    else -> LoginUiState.Field.Address
                },
            )
        }
    }

    /**
     * Selects the given recent server and backup address, now or once the
     * recents have loaded.
     */
    fun applyRecentPrefill(recentId: String, addressId: String) {
        // Stored first so that, if the recent is not loaded yet, the init job applies it
        // afterwards. Focus moves to Password only when the prefill applies immediately.
        pendingRecentPrefill = recentId to addressId
        if (applyPendingRecentPrefill()) {
            publish { it.copy(activeField = LoginUiState.Field.Password) }
        }
    }

    // Selects the recent, then activates the matching backup and copies its URL into the address
    // field. An unknown address id still keeps the recent selected. Returns false, keeping the
    // pending pair, while the recent is missing.
    private fun applyPendingRecentPrefill(): Boolean {
        val prefill = pendingRecentPrefill ?: return false
        val (recentId, addressId) = prefill
        if (!flow.selectRecent(recentId)) return false
        val address = flow.backups.firstOrNull { it.id == addressId }
        if (address != null) {
            flow.setActiveBackup(addressId)
            flow.updateUrl(address.url)
        }
        pendingRecentPrefill = null
        return true
    }

    // ---- internals ----

    private fun mutate(block: (LoginFlowState) -> Unit) {
        // Shared path for simple edits: change flow in place, then mirror it with the default
        // identity transform.
        block(flow)
        publish()
    }

    internal fun publish(transform: (LoginUiState) -> LoginUiState = { it }) {
        // activeBackupId drives both each row's isActive flag and selectedBackupIndex. With no
        // active backup, indexOfFirst gives -1, which is coerced to 0.
        val activeBackupId = flow.activeBackup?.id
        val connectionError = flow.connectionError
        val previous = _uiState.value
        // Copying from the previous state keeps UI-only fields such as activeField, oskMode,
        // shifted, steps, connectedEvent and shouldFocusConnect. Only fields mirrored from `flow`
        // are overwritten, and `transform` is applied last.
        val baseState = previous.copy(
            recentServers = flow.recents,
            serverNameInput = flow.serverName,
            addressInput = flow.urlString,
            usernameInput = flow.username,
            passwordInput = flow.password,
            protocol = protocolFor(flow.urlString),
            passwordVisible = flow.passwordVisible,
            connectStatus = when (flow.connectStatus) {
                LoginConnectStatus.Idle -> LoginUiState.ConnectStatus.Idle
                LoginConnectStatus.Connecting -> LoginUiState.ConnectStatus.Connecting
                is LoginConnectStatus.Error -> LoginUiState.ConnectStatus.Error
            },
            connectError = connectionError?.let {
                // The error's address is flow's normalized URL, not the raw typed text.
                LoginUiState.ConnectError(
                    address = flow.normalizedUrlString,
                    message = it.message,
                )
            },
            fieldError = flow.fieldError?.let(::localizedFieldError),
            backupExpanded = flow.backupSwitcherOpen,
            backupAddresses = flow.backups.map {
                LoginUiState.BackupAddress(
                    id = it.id,
                    url = it.url,
                    isActive = it.id == activeBackupId,
                    lastOK = it.lastOK,
                )
            },
            selectedBackupIndex = flow.backups.indexOfFirst { it.id == activeBackupId }.coerceAtLeast(0),
            editingBackupId = flow.editingBackupRowId,
            focusedBackupId = flow.focusedBackupId,
            backupDraftInput = flow.backupDraftUrl,
            selectedRecentId = flow.selectedRecentId,
            isAddingRecent = flow.isAddingRecent,
        )
        // transform receives the flow-derived state, so a caller's overrides win over both flow
        // and the previous UI state.
        _uiState.value = transform(baseState)
    }

    // Known tokens map to the localized strings passed to the constructor. Any other token is
    // shown as it is.
    private fun localizedFieldError(errorToken: String): String = when (errorToken) {
        "login.error.credentialsEmpty" -> missingFieldsMessage
        "login.error.urlInvalid" -> invalidUrlMessage
        "login.error.keepOneBackup" -> keepOneBackupMessage
        "login.error.backupEmpty" -> emptyBackupMessage
        else -> errorToken
    }

    private fun protocolFor(raw: String): LoginUiState.Protocol {
        val trimmed = raw.trim()
        return when {
            trimmed.startsWith("http://", ignoreCase = true) -> LoginUiState.Protocol.Http
            else -> LoginUiState.Protocol.Https
        }
    }

    private fun withDefaultScheme(value: String): String {
        val trimmed = value.trim()
        // Empty or blank input stays empty rather than becoming a bare scheme.
        if (trimmed.isEmpty()) return trimmed
        // Input that already has an http or https scheme, in any letter case, is returned trimmed
        // but otherwise unchanged.
        if (trimmed.startsWith("http://", ignoreCase = true) ||
            trimmed.startsWith("https://", ignoreCase = true)
        ) return trimmed
        val openHttp = "Emby".trim().lowercase().let { it == "http" || it == "http://" }
        return if (openHttp) "http://$trimmed" else "https://$trimmed"
    }

    private fun designPreviewRecentServers(): List<RecentServer> {
        val now = System.currentTimeMillis()
        return listOf(
            RecentServer(
                name = DESIGN_PREVIEW_SERVER_NAME,
                url = DESIGN_PREVIEW_SERVER_URL,
                id = "home-nas",
                lastUser = DESIGN_PREVIEW_USERNAME,
                lastPassword = DESIGN_PREVIEW_PASSWORD,
                lastConnectedAt = now - 86_400_000L,
                addresses = designPreviewBackups(),
                activeAddressId = "lan",
            ),
            RecentServer(
                name = "VPS",
                url = "https://emby.example.com",
                id = "vps",
                lastUser = "demo-user",
                lastConnectedAt = now - 259_200_000L,
                addresses = listOf(
                    RecentServerAddress("vps-primary", "https://emby.example.com"),
                    RecentServerAddress("vps-backup", "https://emby-backup.example.com"),
                ),
                activeAddressId = "vps-primary",
            ),
        )
    }

    private fun designPreviewBackups(): List<RecentServerAddress> =
        listOf(
            RecentServerAddress(
                "lan",
                "https://preview-server.example:8096",
                lastOK = true,
                lastPingMs = 4,
            ),
            RecentServerAddress(
                "ddns",
                "https://nas-ddns.example:8920",
                lastOK = true,
                lastPingMs = 4,
            ),
            RecentServerAddress("public-ip", "https://203.0.113.22:8920"),
        )

    // Skipped when no checker was supplied or when LoginRecentHealthRefreshBudget refuses these
    // servers. The work runs in LoginViewModelRefreshRecentHealth, which receives the checker, the
    // snapshot list and this ViewModel.
    private fun refreshRecentHealth() {
        val checker = serverHealthChecker ?: return
        val servers = flow.recents
        if (!LoginRecentHealthRefreshBudget.allowsRefresh(servers)) return
        viewModelScope.launch(block = LoginViewModelRefreshRecentHealth(checker, servers, this))
    }

    // Writes the selected recent as it currently stands in flow, asynchronously. Nothing happens
    // when no recent is selected.
    private fun persistSelectedRecent() {
        val server = flow.selectedRecent ?: return
        viewModelScope.launch { recentServersStore.rememberServer(server) }
    }

    /** No-op; design preview state injection is disabled. */
    fun applyDesignPreviewState(@Suppress("UNUSED_PARAMETER") rawState: String) = Unit

    private companion object {
        const val DESIGN_PREVIEW_SERVER_NAME = "家里 NAS"
        const val DESIGN_PREVIEW_SERVER_URL = "https://preview-server.example:8096"
        const val DESIGN_PREVIEW_USERNAME = "demo-user"
        const val DESIGN_PREVIEW_PASSWORD = "password"
        const val DESIGN_PREVIEW_ERROR =
            "preview-server.example:8096 超时（10s）· 常见原因：\n电视不在同一局域网 / 证书未信任 / 端口未开放"
    }

    /** Factory wiring the ViewModel with the current composition's real dependencies. */
    class Factory(private val context: Context) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Requires the application context to be VisInkApplication; the cast throws
            // ClassCastException otherwise.
            val app = context.applicationContext as VisInkApplication
            val services = app.runtime.defaultComposition.runtimeServices
            val client = services.sessionClient
            // Falls back to UnavailableRecentServersGateway when the runtime provides no
            // recent-servers gateway.
            val recentStore = services.recentServersGateway ?: UnavailableRecentServersGateway
            val resources = context.resources
            // Every user-facing message comes from string resources, so flow's error tokens and
            // transport failures show localized text instead of the constructor defaults.
            return LoginViewModel(
                sessionClient = client,
                recentServersStore = recentStore,
                missingFieldsMessage = resources.getString(R.string.login_missing_fields),
                connectionFailureFallback = resources.getString(R.string.main_msg_connection_failed_fallback),
                invalidCredentialsMessage = resources.getString(R.string.login_invalid_credentials),
                invalidUrlMessage = resources.getString(R.string.login_url_invalid),
                keepOneBackupMessage = resources.getString(R.string.login_keep_one_backup),
                emptyBackupMessage = resources.getString(R.string.login_backup_empty),
                publicServerNameResolver = services.publicServerNameResolver
                    ?.let(::loginViewModelFactoryResolverReference)
                    ?: NoServerNameLookup(),
                serverHealthChecker = LoginViewModelFactoryHealthCheck(services),
                avatarAssetNameProvider = AccountAvatarCatalog::randomAssetName,
                unnamedServerName = resources.getString(R.string.login_server_unnamed),
                timeoutFailureMessage = resources.getString(R.string.login_error_timeout),
                hostFailureMessage = resources.getString(R.string.login_error_host),
                networkFailureMessage = resources.getString(R.string.login_error_network),
                certificateFailureMessage = resources.getString(R.string.login_error_certificate),
            ) as T
        }
    }
}
