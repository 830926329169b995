package com.quanebex.visink.ui.login

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import com.quanebex.visink.R
import com.quanebex.visink.core.provider.RecentServer

class LoginActivity : AppCompatActivity() {
    private lateinit var addressField: LoginImeField
    private lateinit var backupAddOption: TextView
    private lateinit var btnConnect: TextView
    private lateinit var btnErrorDiagnostics: TextView
    private lateinit var passwordField: LoginImeField
    private lateinit var recentRow: LinearLayout
    private lateinit var serverNameField: LoginImeField
    private lateinit var settingsButton: View
    private var initialFocusApplied = false
    private lateinit var usernameField: LoginImeField
    private var activeField: LoginUiState.Field = LoginUiState.Field.ServerName
    private var lastRecentFocusViewId = View.NO_ID

    /**
     * Any field other than the first three maps to the address field.
     */
    private fun requestActiveFormField(): Boolean {
        val field = if (activeField == LoginUiState.Field.ServerName) {
            serverNameField
        } else if (activeField == LoginUiState.Field.Username) {
            usernameField
        } else if (activeField == LoginUiState.Field.Password) {
            passwordField
        } else {
            addressField
        }
        return field.requestLoginFocus()
    }

    private fun showDiagnostics() {
        // Nothing is shown when there is no connect error.
        val error = viewModel.uiState.value.connectError ?: return
        Toast.makeText(
            this,
            getString(R.string.login_diagnostics_toast, error.message),
            Toast.LENGTH_LONG,
        ).show()
    }

    private fun View.requestLoginFocus(): Boolean {
        // In touch mode a plain requestFocus fails unless the view is focusable in touch mode. The
        // flag is set here and stays set on the view.
        return if (isInTouchMode) {
            isFocusableInTouchMode = true
            requestFocusFromTouch()
        } else {
            requestFocus()
        }
    }

    /**
     * Checks direct children only, in layout order, and returns null when none qualify.
     */
    private fun ViewGroup.firstFocusableChild(): View? =
        (0 until childCount)
            .map { getChildAt(it) }
            .firstOrNull { it.isFocusable && it.isEnabled && it.visibility == View.VISIBLE }

    /**
     * Same test as firstFocusableChild but scanning from the last child.
     */
    private fun ViewGroup.lastFocusableChild(): View? =
        (childCount - 1 downTo 0)
            .map { getChildAt(it) }
            .firstOrNull { it.isFocusable && it.isEnabled && it.visibility == View.VISIBLE }

    /**
     * Counts the view itself as inside. The walk stops once a parent is not a View.
     */
    private fun View?.isInside(parentView: View): Boolean {
        var current = this
        while (current != null) {
            if (current == parentView) return true
            current = current.parent as? View
        }
        return false
    }

    /**
     * A zero or negative time gives an empty string, and a future time is clamped to "just now".
     * Example: 50 h ago is 180_000_000 ms, past the 48 h cutoff, so the days value is 180_000_000
     * / 86_400_000 = 2, rounded down.
     */
    private fun formatRelativeTime(epochMs: Long): String {
        if (epochMs <= 0L) return ""
        val diffMs = (System.currentTimeMillis() - epochMs).coerceAtLeast(0L)
        return when {
            diffMs < 60_000L -> getString(R.string.login_recent_time_just_now)
            diffMs < 86_400_000L -> getString(R.string.login_recent_time_today)
            diffMs < 172_800_000L -> getString(R.string.login_recent_time_yesterday)
            else -> getString(R.string.login_recent_time_days_ago, diffMs / 86_400_000L)
        }
    }

    private fun backupCountFor(server: RecentServer): Int = server.addresses.size

    /**
     * Truncates toward zero. For example, 10 dp at density 2.625 gives 26 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    // Picks the recent-row view that focus should move to when going up from the server name field.
    private fun recentRowUpTarget(state: LoginUiState): View? {
        // Returns null until the views are bound. syncServerNameUpFocus then points up-focus at
        // the settings button.
        if (!::recentRow.isInitialized || !::serverNameField.isInitialized) return null
        // The recent-row view that last held focus wins, but only while it is still shown,
        // focusable and enabled. A stale id from a rebuilt row is skipped.
        lastRecentFocusViewId.takeIf { it != View.NO_ID }
            ?.let { recentRow.findViewById<View?>(it) }
            ?.takeIf { it.isShown && it.isFocusable && it.isEnabled }
            ?.let { return it }
        // Cards are matched by their tag equal to the selected recent id, not by view id.
        state.selectedRecentId?.let { selectedId ->
            (0 until recentRow.childCount)
                .map { recentRow.getChildAt(it) }
                .firstOrNull { it.tag == selectedId && it.isShown && it.isFocusable }
                ?.let { return it }
        }
        recentRow.findViewById<View?>(R.id.recent_card_primary)?.let { return it }
        recentRow.findViewById<View?>(R.id.recent_add_tile)?.let { return it }
        return null
    }

    private fun syncServerNameUpFocus(state: LoginUiState) {
        if (::serverNameField.isInitialized && ::settingsButton.isInitialized) {
            serverNameField.nextFocusUpId = recentRowUpTarget(state)?.id ?: settingsButton.id
        }
    }

    private fun applyInitialFocusIfNeeded() {
        if (initialFocusApplied) return
        val state = viewModel.uiState.value
        val primaryCard = recentRow.findViewById<View?>(R.id.recent_card_primary)
        val addTile = recentRow.findViewById<View?>(R.id.recent_add_tile)
        val firstFocus = when (state.visualState) {
            LoginUiState.VisualState.BackupOpen -> {
                // indexOfFirst gives -1 when focusedBackupId matches no address. Coercing to 0
                // picks the first row, and with no rows at all focus falls to backupAddOption.
                val rowIndex = state.backupAddresses.indexOfFirst {
                    it.id == state.focusedBackupId
                }.coerceAtLeast(0)
                backupRows().getOrNull(rowIndex)
                    ?: backupAddOption
            }
            LoginUiState.VisualState.Error ->
                if (btnErrorDiagnostics.isVisible) btnErrorDiagnostics else btnConnect
            LoginUiState.VisualState.Idle ->
                primaryCard ?: addTile ?: serverNameField
        }
        // Down from settings goes to the same view that gets initial focus, so both routes land in
        // one place.
        settingsButton.nextFocusDownId = firstFocus.id
        syncServerNameUpFocus(state)
        // Focus is requested after a post so the view is laid out first. The flag is checked again
        // inside because several posts can be queued before one runs, and only the first may move
        // focus.
        firstFocus.post {
            if (initialFocusApplied) return@post
            firstFocus.requestLoginFocus()
            initialFocusApplied = true
        }
    }

    /**
     * The extra keys are spelled out here and must match the companion constants that the intent
     * builders write.
     */
    private fun applyLaunchSeedFromIntent(modeRaw: String) {
        when (modeRaw) {
            "add_server" -> {
                viewModel.applyLaunchSeed(
                    requestedMode = LoginViewModel.LaunchMode.AddServer,
                    serverName = intent.getStringExtra("account_menu_server_name").orEmpty(),
                    serverUrl = intent.getStringExtra("account_menu_server_url").orEmpty(),
                    username = intent.getStringExtra("account_menu_username").orEmpty(),
                    password = intent.getStringExtra("account_menu_password").orEmpty(),
                )
            }
            "add_account" -> {
                viewModel.applyLaunchSeed(
                    requestedMode = LoginViewModel.LaunchMode.AddAccount,
                    serverName = intent.getStringExtra("account_menu_server_name").orEmpty(),
                    serverUrl = intent.getStringExtra("account_menu_server_url").orEmpty(),
                    username = intent.getStringExtra("account_menu_username").orEmpty(),
                    password = intent.getStringExtra("account_menu_password").orEmpty(),
                )
            }
            "edit_server" -> {
                viewModel.applyLaunchSeed(
                    requestedMode = LoginViewModel.LaunchMode.EditServer,
                    serverName = intent.getStringExtra("account_menu_server_name").orEmpty(),
                    serverUrl = intent.getStringExtra("account_menu_server_url").orEmpty(),
                    username = intent.getStringExtra("account_menu_username").orEmpty(),
                    password = intent.getStringExtra("account_menu_password").orEmpty(),
                )
            }
            "prefilled_recent" -> {
                viewModel.applyRecentPrefill(
                    recentId = intent.getStringExtra("account_menu_recent_id").orEmpty(),
                    addressId = intent.getStringExtra("account_menu_address_id").orEmpty(),
                )
            }
            else -> return
        }
        // Cleared only when a known mode was applied, so the next call to
        // applyInitialFocusIfNeeded places focus for the new seed. Unknown modes return early and
        // keep the current focus.
        initialFocusApplied = false
    }

    /**
     * Only the four arrow keys count. Center and enter are not directions.
     */
    private fun Int.isDpadDirection(): Boolean =
        this == KeyEvent.KEYCODE_DPAD_UP || this == KeyEvent.KEYCODE_DPAD_DOWN ||
            this == KeyEvent.KEYCODE_DPAD_LEFT || this == KeyEvent.KEYCODE_DPAD_RIGHT

    private data class BackupRowBinding(
        val frame: FrameLayout,
        val text: TextView,
        val radio: View,
    )

    companion object {
        private const val EXTRA_ACCOUNT_MENU_MODE = "account_menu_mode"

        /**
         * No other extras are set, so every seed value arrives as an empty string.
         */
        fun createAddServerIntent(context: android.content.Context): android.content.Intent {
            return android.content.Intent(context, LoginActivity::class.java).putExtra(
                EXTRA_ACCOUNT_MENU_MODE,
                "add_server",
            )
        }

        /**
         * Username and password are not sent and are read back as empty strings.
         */
        fun createAddAccountIntent(
            context: android.content.Context,
            serverName: String,
            serverUrl: String,
        ): android.content.Intent {
            return android.content.Intent(context, LoginActivity::class.java)
                .putExtra(
                    EXTRA_ACCOUNT_MENU_MODE,
                    "add_account",
                )
                .putExtra(EXTRA_ACCOUNT_MENU_SERVER_NAME, serverName)
                .putExtra(EXTRA_ACCOUNT_MENU_SERVER_URL, serverUrl)
        }

        fun createEditServerIntent(
            context: android.content.Context,
            serverName: String,
            serverUrl: String,
            username: String,
            password: String,
        ): android.content.Intent {
            return android.content.Intent(context, LoginActivity::class.java)
                .putExtra(
                    EXTRA_ACCOUNT_MENU_MODE,
                    "edit_server",
                )
                .putExtra(EXTRA_ACCOUNT_MENU_SERVER_NAME, serverName)
                .putExtra(EXTRA_ACCOUNT_MENU_SERVER_URL, serverUrl)
                .putExtra(EXTRA_ACCOUNT_MENU_USERNAME, username)
                .putExtra(EXTRA_ACCOUNT_MENU_PASSWORD, password)
        }

        fun createPrefilledRecentIntent(
            context: android.content.Context,
            recentId: String,
            addressId: String,
        ): android.content.Intent {
            return android.content.Intent(context, LoginActivity::class.java)
                .putExtra(
                    EXTRA_ACCOUNT_MENU_MODE,
                    "prefilled_recent",
                )
                .putExtra(EXTRA_ACCOUNT_MENU_RECENT_ID, recentId)
                .putExtra(EXTRA_ACCOUNT_MENU_ADDRESS_ID, addressId)
        }

        private const val EXTRA_ACCOUNT_MENU_SERVER_NAME = "account_menu_server_name"

        private const val EXTRA_ACCOUNT_MENU_SERVER_URL = "account_menu_server_url"

        private const val EXTRA_ACCOUNT_MENU_USERNAME = "account_menu_username"

        private const val EXTRA_ACCOUNT_MENU_PASSWORD = "account_menu_password"

        private const val EXTRA_ACCOUNT_MENU_RECENT_ID = "account_menu_recent_id"

        private const val EXTRA_ACCOUNT_MENU_ADDRESS_ID = "account_menu_address_id"

        private const val IDLE_PREVIEW_ACTION = "com.quanebex.visink.action.LOGIN_IDLE_PREVIEW"

        private const val ERROR_PREVIEW_ACTION = "com.quanebex.visink.action.LOGIN_ERROR_PREVIEW"

        private const val BACKUP_PREVIEW_ACTION = "com.quanebex.visink.action.LOGIN_BACKUP_PREVIEW"

        private const val STATE_IDLE = "idle"

        private const val STATE_ERROR = "error"

        private const val STATE_BACKUP_OPEN = "backup-open"

        /**
         * Maps a preview action to its state name. Returns null for any other action, including
         * null.
         */
        private fun designStateForAction(action: String?): String? {
            return when (action) {
                IDLE_PREVIEW_ACTION -> STATE_IDLE
                ERROR_PREVIEW_ACTION -> STATE_ERROR
                BACKUP_PREVIEW_ACTION -> STATE_BACKUP_OPEN
                else -> null
            }
        }
    }
}
