/*
 * Holds the mutable state of a login screen and the rules that change it: the recent servers,
 * which one is selected, the editable name, URL and credentials, the backup-address switcher and
 * the connection status. UI events call the update, select, backup and submit methods, which set
 * the private-set properties directly. Derived getters such as visualState, defaultFocusTarget and
 * nextRecoveryBackup are recomputed from that state on every read. A connection attempt starts
 * with submit, which moves the status to Connecting, and ends when the caller reports
 * completeConnectionSuccessfully or failConnection. Changes to a recent replace whole entries in
 * the recents list, and the selected recent is looked up by selectedRecentId on each read.
 */
package com.quanebex.visink.core.login

import com.quanebex.visink.core.network.ServerUrlPolicy
import com.quanebex.visink.core.provider.RecentServer
import com.quanebex.visink.core.provider.RecentServerAddress
import java.net.URI
import java.util.UUID

/**
 * Constructor parameters seed the matching properties. selectedRecentId defaults to the first
 * recent's id, so a state built only from recents starts with that server selected and, through
 * init, its fields loaded.
 */
class LoginFlowState(
    recents: List<RecentServer> = emptyList(),
    selectedRecentId: String? = recents.firstOrNull()?.id,
    serverName: String = "",
    urlString: String = "",
    username: String = "",
    password: String = "",
    connectStatus: LoginConnectStatus = LoginConnectStatus.Idle,
    backupSwitcherOpen: Boolean = false,
    focusedBackupId: String? = null,
    editingBackupRowId: String? = null,
    backupDraftUrl: String = "",
    passwordVisible: Boolean = false,
    fieldError: String? = null,
    isAddingRecent: Boolean = false,
    unnamedServerName: String = DEFAULT_UNNAMED_SERVER,
) {
    /**
     * Entries are replaced by id or prepended, never edited in place; new recents created here go
     * to the front of the list.
     */
    var recents = recents
        private set
    /**
     * Null when nothing is selected or while a new recent is being added. A stale id is tolerated:
     * it just makes selectedRecent null.
     */
    var selectedRecentId = selectedRecentId
        private set
    var serverName = serverName
        private set
    var urlString = urlString
        private set
    var username = username
        private set
    var password = password
        private set
    /**
     * Drives visualState. An Error value carries the connection error, and Connecting makes submit
     * return Ignored until the caller reports an outcome or back is pressed.
     */
    var connectStatus = connectStatus
        private set
    var backupSwitcherOpen = backupSwitcherOpen
        private set
    var focusedBackupId = focusedBackupId
        private set
    /**
     * Id of the backup row whose URL is being edited; handleBack clears this before it closes the
     * switcher.
     */
    var editingBackupRowId = editingBackupRowId
        private set
    /**
     * URL typed for a new backup but not yet added; saving or a successful connection appends it
     * to the selected recent before storing.
     */
    var backupDraftUrl = backupDraftUrl
        private set
    var passwordVisible = passwordVisible
        private set
    /**
     * Holds one of the companion's error keys; cleared by almost every edit through
     * clearTransientInputErrors.
     */
    var fieldError = fieldError
        private set
    /**
     * Set by startAddingRecent and cleared by selecting, deleting the selected recent, or
     * upserting. While true, upsertTargetRecentId ignores the selection unless the selected recent
     * is unsaved.
     */
    var isAddingRecent = isAddingRecent
        private set
    var unnamedServerName = unnamedServerName
        private set

    init {
        // When any of name, URL or username is empty, all of name, username, password and URL are
        // overwritten from the selected recent. When all three were given, the constructor values
        // win. Without a selected recent nothing is loaded.
        if (this.serverName.isEmpty() || this.urlString.isEmpty() || this.username.isEmpty()) {
            loadSelectedRecentIntoFields(includeCredentials = true)
        }
    }

    val selectedRecent: RecentServer?
        get() {
            val id = selectedRecentId ?: return null
            return recents.firstOrNull { it.id == id }
        }

    val backups: List<RecentServerAddress>
        get() = selectedRecent?.addresses ?: emptyList()

    /**
     * Falls back to the first address when activeAddressId matches none, for example when it is
     * empty. Null only when nothing is selected or the recent has no addresses.
     */
    val activeBackup: RecentServerAddress?
        get() {
            val selected = selectedRecent ?: return null
            return selected.addresses.firstOrNull { it.id == selected.activeAddressId }
                ?: selected.addresses.firstOrNull()
        }

    /**
     * Cycles to the address after the active one. With three backups and the active one at index
     * 2, nextIndex is 0, so the first is offered. With a single backup, nextIndex equals
     * currentIndex, so null means there is nothing else to try.
     */
    val nextRecoveryBackup: RecentServerAddress?
        get() {
            if (backups.isEmpty()) return null
            val currentIndex = backups.indexOfFirst { it.id == activeBackup?.id }
            if (currentIndex < 0) return backups.firstOrNull()
            val nextIndex = (currentIndex + 1) % backups.size
            return backups.getOrNull(nextIndex)?.takeIf { nextIndex != currentIndex }
        }

    val nextRecoveryBackupShortLabel: String?
        get() {
            val candidate = nextRecoveryBackup?.url?.trim().orEmpty()
            if (candidate.isEmpty()) return null
            return runCatching { URI(candidate).host?.takeIf(String::isNotBlank) }
                .getOrNull()
                ?: candidate
        }

    /**
     * Error outranks an open switcher, although failConnection also closes the switcher.
     */
    val visualState: LoginVisualState
        get() = when {
            connectStatus is LoginConnectStatus.Error -> LoginVisualState.Error
            backupSwitcherOpen -> LoginVisualState.BackupOpen
            else -> LoginVisualState.Idle
        }

    /**
     * The focus target follows the visual state: the recents list or the add button when idle, a
     * backup row or the add-URL field when the switcher is open.
     */
    val defaultFocusTarget: LoginFocusTarget
        get() = when (visualState) {
            LoginVisualState.Idle -> if (recents.isEmpty()) {
                LoginFocusTarget.AddRecent
            } else {
                LoginFocusTarget.FirstRecent
            }

            LoginVisualState.BackupOpen -> if (backups.isEmpty()) {
                LoginFocusTarget.BackupAddUrl
            } else {
                LoginFocusTarget.BackupRow
            }

            // In the error state, focus goes to the recovery action only when another backup
            // exists to try.
            LoginVisualState.Error -> if (nextRecoveryBackup == null) {
                LoginFocusTarget.Connect
            } else {
                LoginFocusTarget.ErrorRecovery
            }
        }

    /**
     * Null unless the switcher is open. It prefers the explicitly focused row, then the active
     * backup, then the first one.
     */
    val defaultFocusBackupId: String?
        get() {
            if (visualState != LoginVisualState.BackupOpen) return null
            return focusedBackupId
                ?: activeBackup?.id
                ?: backups.firstOrNull()?.id
        }

    /**
     * Example: a blank name with a blank unnamedServerName gives DEFAULT_UNNAMED_SERVER, 14
     * characters, which is under the limit. A 20-character name is cut to its first 16.
     */
    val normalizedServerName: String
        get() {
            val explicit = serverName.trim()
            val fallback = explicit.ifEmpty { unnamedServerName.trim().ifEmpty { DEFAULT_UNNAMED_SERVER } }
            return fallback.take(MAXIMUM_SERVER_NAME_LENGTH)
        }

    val normalizedUrlString: String
        get() = urlString.trim()

    /**
     * Username is trimmed for this check but password is not, so a password of spaces counts as
     * filled.
     */
    val canSubmit: Boolean
        get() = normalizedUrlString.isNotEmpty() &&
            username.trim().isNotEmpty() &&
            password.isNotEmpty()

    val connectionError: LoginConnectionError?
        get() = (connectStatus as? LoginConnectStatus.Error)?.error

    // Masked text uses at least 8 bullets so the real length is not revealed for short passwords.
    val passwordDisplayText: String
        get() = if (passwordVisible) {
            password
        } else {
            "•".repeat(maxOf(password.length, 8))
        }

    /**
     * Everything is trimmed except the password, which is passed exactly as typed.
     */
    val credentials: LoginFlowCredentials
        get() = LoginFlowCredentials(
            serverName = normalizedServerName,
            urlString = normalizedUrlString,
            username = username.trim(),
            password = password,
        )

    /**
     * Null when the URL has no scheme or cannot be parsed. Lowercased, so HTTPS reads as https.
     */
    val urlScheme: String?
        get() = runCatching { URI(normalizedUrlString).scheme?.lowercase() }.getOrNull()

    /**
     * Takes the loaded list as is. If the selected id is gone, the selection and form are cleared;
     * otherwise the current form contents are kept rather than reloaded.
     */
    fun replaceRecents(loaded: List<RecentServer>) {
        this.recents = loaded
        if (selectedRecentId != null && loaded.none { it.id == selectedRecentId }) {
            selectedRecentId = null
            focusedBackupId = null
            editingBackupRowId = null
            clearFormFields()
        }
    }

    /**
     * Each field update also clears fieldError and turns an Error status back to Idle, so editing
     * dismisses the error panel.
     */
    fun updateServerName(value: String) {
        serverName = value
        clearTransientInputErrors()
    }

    fun updateUrl(value: String) {
        urlString = value
        clearTransientInputErrors()
    }

    fun updateUsername(value: String) {
        username = value
        clearTransientInputErrors()
    }

    fun updatePassword(value: String) {
        password = value
        clearTransientInputErrors()
    }

    /**
     * Unknown ids return false and change nothing. A known id leaves adding mode, drops the draft
     * backup, closes the switcher and resets the status, then loads name, URL and stored
     * credentials. focusedBackupId and editingBackupRowId are left as they were.
     */
    fun selectRecent(id: String): Boolean {
        recents.firstOrNull { it.id == id } ?: return false
        isAddingRecent = false
        selectedRecentId = id
        backupDraftUrl = ""
        backupSwitcherOpen = false
        connectStatus = LoginConnectStatus.Idle
        fieldError = null
        loadSelectedRecentIntoFields(includeCredentials = true)
        return true
    }

    /**
     * Status and error are reset even when the deleted recent was not the selected one.
     */
    fun deleteRecent(id: String): Boolean {
        recents.firstOrNull { it.id == id } ?: return false
        recents = recents.filterNot { it.id == id }
        if (selectedRecentId == id) {
            selectedRecentId = null
            isAddingRecent = false
            backupSwitcherOpen = false
            editingBackupRowId = null
            focusedBackupId = null
            clearFormFields()
        }
        connectStatus = LoginConnectStatus.Idle
        fieldError = null
        return true
    }

    /**
     * Clears every form, switcher and status field but leaves recents untouched; the new entry
     * only appears once it is appended to or upserted.
     */
    fun startAddingRecent() {
        isAddingRecent = true
        selectedRecentId = null
        serverName = ""
        urlString = ""
        username = ""
        password = ""
        connectStatus = LoginConnectStatus.Idle
        backupSwitcherOpen = false
        focusedBackupId = null
        editingBackupRowId = null
        backupDraftUrl = ""
        passwordVisible = false
        fieldError = null
    }

    /**
     * Focus goes to the explicit id if one is given, else to the active backup, else to the first
     * backup, else to null.
     */
    fun openBackupSwitcher(explicitFocusId: String? = null) {
        backupSwitcherOpen = true
        connectStatus = LoginConnectStatus.Idle
        fieldError = null
        focusedBackupId = explicitFocusId
            ?: activeBackup?.id
            ?: backups.firstOrNull()?.id
    }

    fun toggleBackupSwitcher() {
        if (backupSwitcherOpen) closeBackupSwitcher() else openBackupSwitcher()
    }

    fun closeBackupSwitcher() {
        backupSwitcherOpen = false
        editingBackupRowId = null
    }

    /**
     * Ids that are not among the current backups are ignored.
     */
    fun focusBackup(id: String) {
        if (backups.any { it.id == id }) focusedBackupId = id
    }

    /**
     * Records the address as active and as the recent's url, then mirrors it into the URL field.
     * Returns false with no change when nothing is selected or the id is not one of the selected
     * recent's addresses.
     */
    fun setActiveBackup(id: String): Boolean {
        val selected = selectedRecent ?: return false
        val backup = selected.addresses.firstOrNull { it.id == id } ?: return false
        replaceRecent(selected.copy(url = backup.url, activeAddressId = id))
        focusedBackupId = id
        urlString = backup.url
        return true
    }

    /**
     * Returns setActiveBackup's result, but closes the switcher and resets the status either way.
     */
    fun selectBackupAndClose(id: String): Boolean {
        val selected = setActiveBackup(id)
        backupSwitcherOpen = false
        connectStatus = LoginConnectStatus.Idle
        fieldError = null
        return selected
    }

    /**
     * Leaves the Error state before resubmitting. If the id is unknown, the current URL is
     * submitted again.
     */
    fun useRecoveryBackup(id: String): LoginSubmitResolution {
        setActiveBackup(id)
        backupSwitcherOpen = false
        connectStatus = LoginConnectStatus.Idle
        return submit()
    }

    /**
     * Null when there is no other backup to fall back to, for example when the recent has a single
     * address.
     */
    fun useNextRecoveryBackupAndRetry(): LoginSubmitResolution? {
        val nextBackup = nextRecoveryBackup ?: return null
        return useRecoveryBackup(nextBackup.id)
    }

    /**
     * The last remaining address cannot be deleted; that attempt sets ERROR_KEEP_ONE_BACKUP. When
     * the active address is removed, the first remaining one becomes active. For example, deleting
     * active b from [a, b, c] makes a active and its URL the recent's url.
     */
    fun deleteBackupFromSelectedRecent(id: String): Boolean {
        val selected = selectedRecent ?: return false
        selected.addresses.firstOrNull { it.id == id } ?: return false

        if (selected.addresses.size <= 1) {
            fieldError = ERROR_KEEP_ONE_BACKUP
            return false
        }

        val addresses = selected.addresses.filterNot { it.id == id }
        val nextActiveAddressId = if (selected.activeAddressId == id) {
            addresses.first().id
        } else {
            selected.activeAddressId
        }
        val nextUrl = addresses.firstOrNull { it.id == nextActiveAddressId }?.url.orEmpty()

        replaceRecent(
            selected.copy(
                url = nextUrl.ifBlank { selected.url },
                addresses = addresses,
                activeAddressId = nextActiveAddressId,
            ),
        )
        if (focusedBackupId == id) {
            // Focus moves to the new active address when the deleted row was the focused one.
            focusedBackupId = nextActiveAddressId.ifEmpty { addresses.firstOrNull()?.id }
        }
        if (editingBackupRowId == id) editingBackupRowId = null
        // Refreshes name and URL from the updated recent but keeps the credentials the user typed.
        loadSelectedRecentIntoFields(includeCredentials = false)
        return true
    }

    fun startEditingBackupRow(id: String): Boolean {
        if (backups.none { it.id == id }) return false
        editingBackupRowId = id
        focusedBackupId = id
        clearTransientInputErrors()
        return true
    }

    fun cancelEditingBackupRow() {
        editingBackupRowId = null
    }

    /**
     * An unknown id or nothing selected just ends the edit. A blank URL ends it with
     * ERROR_BACKUP_EMPTY. A saved edit resets lastOK to false and clears lastPingMs, since the new
     * URL has not been checked.
     */
    fun commitBackupRowEdit(id: String, rawUrl: String): Boolean {
        val selected = selectedRecent
        val address = selected?.addresses?.indexOfFirst { it.id == id } ?: -1
        val url = rawUrl.trim()
        if (selected == null || address < 0) {
            editingBackupRowId = null
            return false
        }
        if (url.isEmpty()) {
            fieldError = ERROR_BACKUP_EMPTY
            editingBackupRowId = null
            return false
        }
        val addresses = selected.addresses.toMutableList()
        addresses[address] = addresses[address].copy(url = url, lastOK = false, lastPingMs = null)
        // Only when the edited address is the active one do the recent's url and the URL field
        // follow the new text.
        replaceRecent(selected.copy(url = if (selected.activeAddressId == id) url else selected.url, addresses = addresses))
        if (selected.activeAddressId == id) urlString = url
        editingBackupRowId = null
        clearTransientInputErrors()
        return true
    }

    fun applyUrlScheme(rawScheme: String) {
        clearTransientInputErrors()
        val targetScheme = rawScheme.lowercase()
        if (targetScheme !in setOf("http", "https")) return

        val input = normalizedUrlString
        val parsed = runCatching { URI(input) }.getOrNull()

        // parsed.port is -1 when absent, and the seven-argument URI constructor treats that as no
        // port.
        urlString = if (parsed != null && !parsed.host.isNullOrBlank()) {
            URI(
                targetScheme,
                parsed.userInfo,
                parsed.host,
                parsed.port,
                parsed.path,
                parsed.query,
                parsed.fragment,
            ).toString()
        } else if (input.isEmpty()) {
            "$targetScheme://"
        } else if (input.contains("://")) {
            "$targetScheme://${input.substringAfter("://")}"
        } else {
            "$targetScheme://$input"
        }
    }

    fun clearUrlInput() {
        clearTransientInputErrors()
        urlString = ""
    }

    fun updateBackupDraft(value: String) {
        backupDraftUrl = value
        clearTransientInputErrors()
    }

    /**
     * Can target any recent by id, not only the selected one. Unknown server or backup ids are
     * ignored.
     */
    fun updateBackupHealth(
        serverId: String,
        backupId: String,
        lastOK: Boolean,
        lastPingMs: Int?,
    ) {
        val server = recents.firstOrNull { it.id == serverId } ?: return
        val backup = server.addresses.indexOfFirst { it.id == backupId }
        if (backup < 0) return
        val addresses = server.addresses.toMutableList()
        addresses[backup] = addresses[backup].copy(
            lastOK = lastOK,
            lastPingMs = lastPingMs,
        )
        replaceRecent(server.copy(addresses = addresses))
    }

    /**
     * Merges only lastOK and lastPingMs, matched first by recent id and then by address id. Local
     * recents and addresses missing from refreshed keep their values. Refreshed entries with no
     * local match are dropped, so membership, order and all other fields stay as they are.
     */
    fun applyRefreshedRecents(refreshed: List<RecentServer>) {
        val refreshedById = refreshed.associate { recent -> recent.id to recent.addresses.associateBy { it.id } }
        recents = recents.map { recent ->
            val updatedAddresses = refreshedById[recent.id]
            if (updatedAddresses == null) {
                recent
            } else {
                recent.copy(
                    addresses = recent.addresses.map { address ->
                        val updated = updatedAddresses[address.id]
                        if (updated == null) {
                            address
                        } else {
                            address.copy(
                                lastOK = updated.lastOK,
                                lastPingMs = updated.lastPingMs,
                            )
                        }
                    },
                )
            }
        }

        if (selectedRecentId != null && recents.none { it.id == selectedRecentId }) {
            selectedRecentId = null
            focusedBackupId = null
            editingBackupRowId = null
            clearFormFields()
        }
    }

    /**
     * Connecting is left alone, so typing during a connection attempt does not cancel it.
     */
    fun clearTransientInputErrors() {
        fieldError = null
        if (connectStatus is LoginConnectStatus.Error) {
            connectStatus = LoginConnectStatus.Idle
        }
    }

    /**
     * Only validates and moves to Connecting; the caller performs the connection and reports back.
     * URL validity is checked before credentials, so a bad URL with empty credentials reports
     * ERROR_URL_INVALID.
     */
    fun submit(): LoginSubmitResolution {
        if (connectStatus == LoginConnectStatus.Connecting) return LoginSubmitResolution.Ignored
        fieldError = null
        if (!validateUrl(normalizedUrlString)) {
            fieldError = ERROR_URL_INVALID
            connectStatus = LoginConnectStatus.Idle
            return LoginSubmitResolution.FieldError(ERROR_URL_INVALID)
        }
        if (!canSubmit) {
            fieldError = ERROR_CREDENTIALS_EMPTY
            connectStatus = LoginConnectStatus.Idle
            return LoginSubmitResolution.FieldError(ERROR_CREDENTIALS_EMPTY)
        }
        backupSwitcherOpen = false
        connectStatus = LoginConnectStatus.Connecting
        return LoginSubmitResolution.Connecting
    }

    /**
     * Stores the form as a recent without connecting. Unlike a successful connection, a failed
     * draft append aborts, the current URL is not marked reachable, and a blank username or
     * password keeps the stored one. newId and now default to a random UUID and the current time,
     * and callers can pass fixed values.
     */
    fun saveCurrentConfiguration(
        resolvedServerName: String? = null,
        newId: () -> String = { UUID.randomUUID().toString() },
        avatarKey: String = DEFAULT_AVATAR_ASSET_NAME,
        now: Long = System.currentTimeMillis(),
    ): LoginSaveResolution {
        fieldError = null
        if (!validateUrl(normalizedUrlString)) {
            fieldError = ERROR_URL_INVALID
            connectStatus = LoginConnectStatus.Idle
            return LoginSaveResolution.FieldError(ERROR_URL_INVALID)
        }

        // Fills a blank name before upsertRecent reads normalizedServerName.
        applyResolvedServerNameIfNeeded(resolvedServerName)

        val pendingBackup = backupDraftUrl.trim()
        if (pendingBackup.isNotEmpty()) {
            if (!appendBackupToSelectedRecent(pendingBackup, newId)) {
                fieldError = ERROR_BACKUP_EMPTY
                connectStatus = LoginConnectStatus.Idle
                return LoginSaveResolution.FieldError(ERROR_BACKUP_EMPTY)
            }
            backupDraftUrl = ""
        }

        // first is the address list to store and second is the id of the address that matches the
        // current URL.
        val backupResolution = resolvedBackupsForCurrentUrl(markCurrentUrlReachable = false, newId = newId)
        val saved = upsertRecent(
            addresses = backupResolution.first,
            activeAddressId = backupResolution.second,
            defaultCurrentAddressLastOK = false,
            preserveExistingCredentialsWhenBlank = true,
            avatarAssetName = avatarKey,
            newId = newId,
            now = now,
        )
        backupSwitcherOpen = false
        connectStatus = LoginConnectStatus.Idle
        fieldError = null
        return LoginSaveResolution.Saved(saved)
    }

    /**
     * Marks the current URL's address reachable and active, stores the credentials as typed, even
     * when blank, and stamps lastConnectedAt with now. A draft that cannot be appended stays in
     * backupDraftUrl, and the switcher state is not changed.
     */
    fun completeConnectionSuccessfully(
        avatarKey: String = DEFAULT_AVATAR_ASSET_NAME,
        newId: () -> String = { UUID.randomUUID().toString() },
        now: Long = System.currentTimeMillis(),
    ): RecentServer {
        val pendingBackup = backupDraftUrl.trim()
        if (pendingBackup.isNotEmpty() && appendBackupToSelectedRecent(pendingBackup, newId)) {
            backupDraftUrl = ""
        }

        val backupResolution = resolvedBackupsForCurrentUrl(markCurrentUrlReachable = true, newId = newId)
        val saved = upsertRecent(
            addresses = backupResolution.first,
            activeAddressId = backupResolution.second,
            defaultCurrentAddressLastOK = true,
            preserveExistingCredentialsWhenBlank = false,
            avatarAssetName = avatarKey,
            newId = newId,
            now = now,
        )
        connectStatus = LoginConnectStatus.Idle
        fieldError = null
        return saved
    }

    /**
     * Closes the switcher so that visualState becomes Error and the error panel shows.
     */
    fun failConnection(error: LoginConnectionError) {
        backupSwitcherOpen = false
        connectStatus = LoginConnectStatus.Error(error)
    }

    fun failConnection(message: String) {
        failConnection(LoginConnectionError(message = message))
    }

    /**
     * Unwinds one layer per press, in this order: row edit, switcher, error, pending connection.
     * Only when none applies is NavigateBack returned. Cancelling Connecting here only resets the
     * status.
     */
    fun handleBack(): LoginBackResolution {
        when {
            editingBackupRowId != null -> {
                editingBackupRowId = null
                return LoginBackResolution.Consumed
            }
            backupSwitcherOpen -> {
                backupSwitcherOpen = false
                return LoginBackResolution.Consumed
            }
            connectStatus is LoginConnectStatus.Error -> {
                connectStatus = LoginConnectStatus.Idle
                return LoginBackResolution.Consumed
            }
            connectStatus == LoginConnectStatus.Connecting -> {
                connectStatus = LoginConnectStatus.Idle
                return LoginBackResolution.Consumed
            }
            else -> return LoginBackResolution.NavigateBack
        }
    }

    fun togglePasswordVisibility() {
        passwordVisible = !passwordVisible
    }

    /**
     * A typed name is never replaced. Otherwise the first non-blank of the resolved name,
     * unnamedServerName and DEFAULT_UNNAMED_SERVER is used. It is not truncated here;
     * normalizedServerName cuts it when read.
     */
    fun applyResolvedServerNameIfNeeded(resolvedServerName: String?) {
        if (serverName.trim().isNotEmpty()) return
        val fallback = resolvedServerName?.trim()?.ifEmpty { null }
            ?: unnamedServerName.trim().ifEmpty { DEFAULT_UNNAMED_SERVER }
        serverName = fallback
    }

    /**
     * Adds a URL as an address of the selected recent and returns false for blank input.
     */
    fun appendBackupToSelectedRecent(
        rawUrl: String,
        newId: () -> String = { UUID.randomUUID().toString() },
    ): Boolean {
        val url = rawUrl.trim()
        if (url.isEmpty()) return false
        // Without a selected recent, create an unsaved one that holds the current URL as its primary address.
        if (selectedRecent == null) {
            val primaryUrl = normalizedUrlString
            // The current URL becomes a separate primary address only when it is non-empty and
            // differs, ignoring case, from the appended URL. Otherwise the appended URL alone
            // becomes the first address.
            val initialAddresses = if (primaryUrl.isNotEmpty() && !primaryUrl.equals(url, ignoreCase = true)) {
                listOf(
                    RecentServerAddress(
                        id = "primary",
                        url = primaryUrl,
                        label = "login.backup.primaryAddress",
                        lastOK = false,
                    ),
                )
            } else {
                emptyList()
            }
            // Yields primary when that address was created, else an empty id, which later lets the
            // appended address become active.
            val initialActiveId = "primary".takeIf { "primary" in initialAddresses.map(RecentServerAddress::id) }.orEmpty()
            val newServer = RecentServer(
                id = newId(),
                name = normalizedServerName,
                url = primaryUrl.ifEmpty { url },
                lastUser = username.trim(),
                lastPassword = "",
                lastConnectedAt = 0L,
                addresses = initialAddresses,
                activeAddressId = initialActiveId,
                isUnsaved = true,
            )
            recents = listOf(newServer) + recents
            selectedRecentId = newServer.id
        }

        val selected = selectedRecent ?: return false
        // index is the count before appending, so the first address gets the primary label and
        // later ones get backupAddress with their index; for example, the third address gets :2.
        val index = selected.addresses.size
        val newAddress = RecentServerAddress(
            id = newId(),
            url = url,
            label = if (index == 0) "login.backup.primaryAddress" else "login.backup.backupAddress:$index",
            lastOK = false,
        )
        val addresses = selected.addresses + newAddress
        // The new address becomes active only when there was no active id or no address before.
        // Appending to [primary] with primary active keeps primary active.
        val nextActiveId = if (selected.activeAddressId.isEmpty() || index == 0) {
            newAddress.id
        } else {
            selected.activeAddressId
        }
        val nextUrl = addresses.firstOrNull { it.id == nextActiveId }?.url ?: addresses.first().url
        replaceRecent(
            selected.copy(
                url = nextUrl,
                addresses = addresses,
                activeAddressId = nextActiveId,
            ),
        )
        // The URL field changes only when the appended URL became the first address.
        if (index == 0) urlString = url
        clearTransientInputErrors()
        return true
    }

    /**
     * Finds or adds the address that matches the current URL field, comparing trimmed URLs without
     * regard to case, and returns it as the active id. Nothing is stored here; upsertRecent stores
     * the result. The ping recorded is taken from the currently active backup.
     */
    private fun resolvedBackupsForCurrentUrl(
        markCurrentUrlReachable: Boolean,
        newId: () -> String,
    ): Pair<List<RecentServerAddress>, String> {
        val current = normalizedUrlString
        val existingBackups = selectedRecent?.addresses.orEmpty().toMutableList()
        val currentPingMs = activeBackup?.lastPingMs
        val index = existingBackups.indexOfFirst { it.url.trim().equals(current, ignoreCase = true) }
        if (index >= 0) {
            if (markCurrentUrlReachable) {
                val address = existingBackups[index]
                existingBackups[index] = address.copy(
                    lastOK = true,
                    lastPingMs = currentPingMs,
                )
            }
            return existingBackups to existingBackups[index].id
        }
        // An empty list gets a single address with the active backup's id, falling back to
        // primary.
        if (existingBackups.isEmpty()) {
            val id = activeBackup?.id ?: "primary"
            existingBackups += RecentServerAddress(
                id = id,
                url = current,
                label = activeBackup?.label?.takeIf(String::isNotBlank) ?: "login.backup.primaryAddress",
                lastOK = markCurrentUrlReachable,
                lastPingMs = currentPingMs,
            )
            return existingBackups to id
        }
        // Otherwise a new address is appended with a lineName label one past the count; two
        // existing addresses give lineName:3.
        val id = newId()
        existingBackups += RecentServerAddress(
            id = id,
            url = current,
            label = "login.backup.lineName:${existingBackups.size + 1}",
            lastOK = markCurrentUrlReachable,
            lastPingMs = currentPingMs,
        )
        return existingBackups to id
    }

    /**
     * Builds the entry to store from the form and the resolved addresses. It replaces the entry
     * with the same id in place or prepends a new one, then selects it and leaves adding mode.
     */
    private fun upsertRecent(
        addresses: List<RecentServerAddress>,
        activeAddressId: String?,
        defaultCurrentAddressLastOK: Boolean,
        preserveExistingCredentialsWhenBlank: Boolean,
        avatarAssetName: String,
        newId: () -> String,
        now: Long,
    ): RecentServer {
        val targetId = upsertTargetRecentId(newId)
        val existing = recents.firstOrNull { it.id == targetId }
        // An empty address list is replaced by a single primary address for the current URL.
        val normalizedAddresses = addresses.ifEmpty {
            listOf(
                RecentServerAddress(
                    id = "primary",
                    url = normalizedUrlString,
                    label = "login.backup.primaryAddress",
                    lastOK = defaultCurrentAddressLastOK,
                ),
            )
        }
        // An active id that is not in the list falls back to the first address's id, or empty.
        val normalizedActiveId = activeAddressId
            ?.takeIf { selected -> normalizedAddresses.any { it.id == selected } }
            ?: normalizedAddresses.firstOrNull()?.id.orEmpty()
        // With the preserve flag, a blank username or an empty password falls back to the existing
        // entry's stored value. Without it, the blank value is stored.
        val resolvedUser = username.trim().ifEmpty {
            if (preserveExistingCredentialsWhenBlank) existing?.lastUser.orEmpty() else ""
        }
        val resolvedPassword = if (preserveExistingCredentialsWhenBlank && password.isEmpty()) {
            existing?.lastPassword.orEmpty()
        } else {
            password
        }
        // An existing entry's avatar wins over the argument, and the result is always marked as
        // saved.
        val saved = RecentServer(
            id = targetId,
            name = normalizedServerName,
            url = normalizedAddresses.firstOrNull { it.id == normalizedActiveId }?.url ?: normalizedUrlString,
            lastUser = resolvedUser,
            lastPassword = resolvedPassword,
            lastConnectedAt = now,
            addresses = normalizedAddresses,
            activeAddressId = normalizedActiveId,
            accountAvatarAssetName = existing?.accountAvatarAssetName ?: avatarAssetName,
            isUnsaved = false,
        )
        val existingIndex = recents.indexOfFirst { it.id == targetId }
        recents = if (existingIndex >= 0) {
            recents.toMutableList().apply { this[existingIndex] = saved }
        } else {
            listOf(saved) + recents
        }
        selectedRecentId = saved.id
        isAddingRecent = false
        return saved
    }

    /**
     * In adding mode, an unsaved selected recent created by appendBackupToSelectedRecent is
     * reused, so saving does not add a second entry; any other selection gets a fresh id. Outside
     * adding mode the selected recent is updated, or a new id is used when none is selected.
     */
    private fun upsertTargetRecentId(newId: () -> String): String {
        if (isAddingRecent) {
            selectedRecent?.takeIf { it.isUnsaved }?.let { return it.id }
            return newId()
        }
        return selectedRecentId ?: newId()
    }

    private fun validateUrl(raw: String): Boolean = ServerUrlPolicy.isSupported(raw)

    // Keeps the recent's url and activeAddressId in sync with an address that actually exists.
    private fun replaceRecent(updated: RecentServer) {
        // For example, an empty activeAddressId with addresses [a, b] becomes a's id and url. A
        // recent with no addresses is stored unchanged, and an id not already in recents leaves
        // the list unchanged.
        val normalized = updated.addresses.firstOrNull { it.id == updated.activeAddressId }
            ?.let { updated.copy(url = it.url, activeAddressId = it.id) }
            ?: updated.addresses.firstOrNull()?.let { updated.copy(url = it.url, activeAddressId = it.id) }
            ?: updated
        recents = recents.map { if (it.id == normalized.id) normalized else it }
    }

    /**
     * URL comes from the active address, falling back to the first one, and the field text is kept
     * when the recent has no addresses. Password visibility is not touched.
     */
    private fun loadSelectedRecentIntoFields(includeCredentials: Boolean) {
        val selected = selectedRecent ?: return
        serverName = selected.name
        if (includeCredentials) {
            username = selected.lastUser
            password = selected.lastPassword
        }
        urlString = activeBackup?.url ?: selected.addresses.firstOrNull()?.url ?: urlString
    }

    /**
     * Also hides the password again; switcher and error fields are left to the callers.
     */
    private fun clearFormFields() {
        serverName = ""
        urlString = ""
        username = ""
        password = ""
        passwordVisible = false
    }

    /**
     * The error values are dotted key strings placed in fieldError and in FieldError results.
     */
    companion object {
        const val MAXIMUM_SERVER_NAME_LENGTH = 16
        const val DEFAULT_UNNAMED_SERVER = "Unnamed Server"
        const val DEFAULT_AVATAR_ASSET_NAME = "Avatar01"

        const val ERROR_URL_INVALID = "login.error.urlInvalid"
        const val ERROR_CREDENTIALS_EMPTY = "login.error.credentialsEmpty"
        const val ERROR_KEEP_ONE_BACKUP = "login.error.keepOneBackup"
        const val ERROR_BACKUP_EMPTY = "login.error.backupEmpty"
    }
}
