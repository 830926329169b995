/*
 * Holds the whole main UI as one immutable snapshot, starting by default on the Welcome screen
 * with empty inputs, the server URL field active and focus requested for the welcome and connect
 * actions.
 */
package com.quanebex.visink.ui

import com.quanebex.visink.core.home.HomeUiState
import com.quanebex.visink.core.settings.SettingsPlaybackState

/**
 * As a data class with only vals, it needs a new instance, such as one made with copy, for any
 * change.
 */
internal data class MainUiState(
    val screen: Screen = Screen.Welcome,
    val isLoading: Boolean = false,
    val sessionUsername: String = "",
    val serverUrlInput: String = "",
    val backupServerUrlOneInput: String = "",
    val backupServerUrlTwoInput: String = "",
    val usernameInput: String = "",
    val passwordInput: String = "",
    val connectionMessage: String = "",
    val homeFlow: HomeUiState = HomeUiState(),
    val homeData: HomePresentationData? = null,
    val contentPage: ContentPage? = null,
    val contentLoaded: Boolean = false,
    val pendingPlayback: PlaybackLaunch? = null,
    val settingsPlayback: SettingsPlaybackState = SettingsPlaybackState(),
    val homeMessage: String = "",
    val shouldFocusWelcomeAction: Boolean = true,
    val shouldFocusConnectButton: Boolean = true,
    val shouldFocusHomeActions: Boolean = false,
    val activeInputField: InputField? = InputField.ServerUrl,
) {
    internal enum class Screen { Welcome, Connect, Home, Content }

    /**
     * These are the five text inputs that activeInputField can point at, one for each of the five
     * input strings above.
     */
    internal enum class InputField {
        ServerUrl,
        BackupServerUrlOne,
        BackupServerUrlTwo,
        Username,
        Password,
    }
}
