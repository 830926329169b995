/*
 * Holds the state of the login screen: form inputs, on-screen keyboard mode, connection progress
 * and errors, backup addresses and recent-server selection. Every property has a default, so a
 * no-argument instance describes the initial screen. visualState derives a three-way display mode
 * from connectStatus and backupExpanded.
 */
package com.quanebex.visink.ui.login

import com.quanebex.visink.core.provider.RecentServer

data class LoginUiState(
    val recentServers: List<RecentServer> = emptyList(),
    val serverNameInput: String = "",
    val addressInput: String = "",
    val usernameInput: String = "",
    val passwordInput: String = "",
    val protocol: Protocol = Protocol.Https,
    val activeField: Field = Field.Address,
    val passwordVisible: Boolean = false,
    val oskMode: OskMode = OskMode.Alpha,
    val shifted: Boolean = false,
    val steps: ConnectSteps = ConnectSteps(),
    val connectStatus: ConnectStatus = ConnectStatus.Idle,
    val connectError: ConnectError? = null,
    val fieldError: String? = null,
    val backupExpanded: Boolean = false,
    val backupAddresses: List<BackupAddress> = emptyList(),
    val selectedBackupIndex: Int = 0,
    // 编辑
    val editingBackupId: String? = null,
    val focusedBackupId: String? = null,
    val backupDraftInput: String = "",
    val selectedRecentId: String? = null,
    val isAddingRecent: Boolean = false,
    val visualFixture: VisualFixture = VisualFixture.None,
    val connectedEvent: ConnectedEvent? = null,
    val shouldFocusConnect: Boolean = false,
) {
    /**
     * Error wins over backupExpanded: Error status with the backup panel open yields Error, while
     * Connecting with it closed yields Idle.
     */
    val visualState: VisualState
        get() = when {
            connectStatus == ConnectStatus.Error -> VisualState.Error
            backupExpanded -> VisualState.BackupOpen
            else -> VisualState.Idle
        }

    enum class Protocol { Http, Https }
    enum class Field { ServerName, Address, Username, Password }
    enum class OskMode { Alpha, Numeric, Symbolic }

    enum class VisualState { Idle, BackupOpen, Error }

    /**
     * Mirrors VisualState plus None; visualState does not read it.
     */
    enum class VisualFixture { None, Idle, BackupOpen, Error }

    enum class StepStatus { Wait, Live, Done, Failed }

    enum class ConnectStatus { Idle, Connecting, Error }

    data class BackupAddress(
        val id: String,
        val url: String,
        val isActive: Boolean = false,
        val lastOK: Boolean = false,
    )

    /**
     * Tracks only a parse step, which starts at Wait.
     */
    data class ConnectSteps(
        val parse: StepStatus = StepStatus.Wait,
    )

    data class ConnectError(val address: String, val message: String)

    data class ConnectedEvent(val serverName: String, val username: String)
}
