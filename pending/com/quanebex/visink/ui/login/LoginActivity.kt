package com.quanebex.visink.ui.login

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.quanebex.visink.R
import com.quanebex.visink.VisInkApplication
import com.quanebex.visink.VisInkRuntime
import com.quanebex.visink.core.provider.ProviderRuntimeServices
import com.quanebex.visink.core.provider.RecentServer
import com.quanebex.visink.ui.common.ConfirmActionOverlay
import com.quanebex.visink.ui.navigation.AndroidRootNavigator

class LoginActivity : AppCompatActivity() {

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity reaches STARTED.
     */
    private val settingsLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            AndroidRootNavigator.consumeSettingsPrimaryResult(this, result.data) { _ -> }
        }

    internal val viewModel by viewModels<LoginViewModel> {
        // The factory gets the application context, not the activity, since the ViewModel outlives
        // activity recreation.
        LoginViewModel.Factory(applicationContext)
    }
    private lateinit var loginRoot: View
    private lateinit var formColumn: ViewGroup
    private lateinit var recentTitle: TextView
    private lateinit var recentRow: LinearLayout

    private var errorRecoveryPanel: View? = null
    private var settingsButton: View? = null

    private var recentActionOverlay: ConfirmActionOverlay? = null
    private var recentActionServer: RecentServer? = null

    private var serverNameLabel: TextView? = null
    private lateinit var serverNameField: LoginImeField
    private lateinit var serverNameText: TextView

    private lateinit var serverNameCaret: View
    private var serverNameCaretSpacer: TextView? = null

    private lateinit var addressField: LoginImeField
    private lateinit var addressText: TextView
    private lateinit var addressCaret: View
    private var addressCaretSpacer: TextView? = null

    private lateinit var usernameField: LoginImeField
    private lateinit var usernameText: TextView
    private lateinit var usernameCaret: View
    private var usernameCaretSpacer: TextView? = null

    private lateinit var passwordField: LoginImeField
    private lateinit var passwordFieldShell: View
    private lateinit var passwordText: TextView
    private lateinit var passwordToggle: ImageView
    private lateinit var passwordCaret: View
    private var passwordCaretSpacer: TextView? = null

    private lateinit var credentialsRow: View
    private lateinit var fieldErrorText: TextView
    private lateinit var imeHint: TextView
    private lateinit var errorDetail: TextView

    private lateinit var chipClear: TextView
    private lateinit var chipHttp: TextView
    private lateinit var chipHttps: TextView

    private lateinit var btnCancel: TextView
    private lateinit var btnConnect: TextView
    private lateinit var btnDiagnostics: TextView
    private lateinit var btnErrorDiagnostics: TextView
    private lateinit var btnSave: TextView

    private lateinit var connectingOverlay: View
    private lateinit var connectingServerName: TextView

    private lateinit var backupAddButton: TextView
    private var backupAddEditing = false
    private lateinit var backupAddInlineEditor: LoginImeField
    private lateinit var backupAddInlineText: TextView
    private lateinit var backupAddOption: TextView
    private lateinit var backupAvailableText: TextView
    private lateinit var backupCollapsedRow: View
    private lateinit var backupCurrentBadge: TextView
    private lateinit var backupCurrentText: TextView
    private lateinit var backupDynamicContainer: LinearLayout
    private lateinit var backupExpandedRow: View
    private lateinit var backupIndicators: LinearLayout
    private lateinit var backupInlineEditor: LoginImeField
    private lateinit var backupInlineEditorText: TextView
    private lateinit var backupOptionDdns: TextView
    private lateinit var backupOptionMain: TextView
    private lateinit var backupOptionPublic: TextView
    private lateinit var backupRowActions: View
    private lateinit var backupRowDelete: TextView
    private lateinit var backupRowEdit: TextView
    private lateinit var backupSwitchChip: TextView

    private var initialFocusApplied = false

    /**
     * Assumes the application class is VisInkApplication; any other application fails the cast on
     * first access.
     */
    private val runtime: VisInkRuntime by lazy { (applicationContext as VisInkApplication).runtime }
    private val runtimeServices: ProviderRuntimeServices by lazy { runtime.defaultComposition.runtimeServices }

    private var activeField = LoginUiState.Field.Address
    /**
     * Insertion order is kept, so dynamic backup rows iterate in the order they were added.
     */
    private val backupDynamicRows = linkedMapOf<String, BackupRowBinding>()
    private var backupInlineEditorId: String? = null
    private var backupInlineDraft = ""
    private var backupAddDraft = ""
    private var renderedRecentServers: List<RecentServer>? = null
    private var renderedVisualFixture: LoginUiState.VisualFixture? = null
    private var updatingBackupActions = false
    /**
     * View.NO_ID marks that no recent entry has been focused yet.
     */
    private var lastRecentFocusViewId: Int = View.NO_ID
    /**
     * View.NO_ID marks that no recent action has a source view.
     */
    private var recentActionSourceId: Int = View.NO_ID

    // Re-evaluates the backup row actions after any focus change in the window.
    private val backupFocusObserver = ViewTreeObserver.OnGlobalFocusChangeListener { _, _ ->
        if (::backupRowActions.isInitialized) {
            // Posting defers the check until the focus change has settled, so the actions follow
            // the newly focused view rather than the old one.
            backupRowActions.post { updateBackupActionsForCurrentFocus() }
        }
    }

    // Refreshes every caret's blink state and reschedules itself every 500 ms.
    private val caretBlink = object : Runnable {
        override fun run() {
            updateCaretBlink(serverNameCaret, serverNameField)
            updateCaretBlink(addressCaret, addressField)
            updateCaretBlink(usernameCaret, usernameField)
            updateCaretBlink(passwordCaret, passwordField)
            // The loop always reschedules through addressCaret, so onStop must remove it from that
            // same view to stop blinking.
            addressCaret.postDelayed(this, 500L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null mode means a plain launch with no prefilled seed.
        val launchAccountMenuMode = intent.getStringExtra(EXTRA_ACCOUNT_MENU_MODE)
        setContentView(R.layout.activity_login)
        // Views must be bound before any wiring step touches the lateinit fields.
        bindViews()
        wireBackNavigation()
        wireChips()
        wireFields()
        wireActions()
        observeState()
        // The seed runs only after state is observed and the fields are wired, so the values it
        // applies are rendered and editable.
        if (launchAccountMenuMode != null) {
            applyLaunchSeedFromIntent(launchAccountMenuMode)
        }
    }

    override fun onStart() {
        super.onStart()
        if (::addressCaret.isInitialized) {
            // Pairs with the removal in onStop so only one blink loop runs per started period, and
            // none while the screen is hidden.
            addressCaret.postDelayed(caretBlink, 500L)
        }
    }

    override fun onStop() {
        super.onStop()
        if (::addressCaret.isInitialized) {
            addressCaret.removeCallbacks(caretBlink)
        }
    }

    override fun onDestroy() {
        // The observer is checked for isAlive because removing a listener from a dead
        // ViewTreeObserver throws, and the isInitialized guard covers a destroy before bindViews
        // ran.
        if (::loginRoot.isInitialized && loginRoot.viewTreeObserver.isAlive) {
            loginRoot.viewTreeObserver.removeOnGlobalFocusChangeListener(backupFocusObserver)
        }
        super.onDestroy()
    }

    /**
     * Always fails: the acceptance state is only available in debug builds.
     */
    fun currentStateForAcceptance(): LoginUiState {
        throw IllegalStateException("Acceptance state is debug-only.")
    }

    /**
     * Holds the views of one dynamic backup row so they are looked up once per row.
     */
    private data class BackupRowBinding(
        val root: View,
        val labelView: TextView,
        val customLabelView: TextView,
        val defaultTagView: TextView,
        val originTagView: TextView,
        val summaryView: TextView,
        val editButton: TextView,
        val deleteButton: TextView
    )

    companion object {
        private const val GLOBAL_DESIGN_STATE = "visink_design_state"

        const val ACTION_LOGIN_IDLE_PREVIEW = "com.quanebex.visink.action.LOGIN_IDLE_PREVIEW"
        const val ACTION_LOGIN_ERROR_PREVIEW = "com.quanebex.visink.action.LOGIN_ERROR_PREVIEW"
        const val ACTION_LOGIN_BACKUP_PREVIEW = "com.quanebex.visink.action.LOGIN_BACKUP_PREVIEW"

        private const val EXTRA_DESIGN_STATE = "design_state"
        private const val EXTRA_SERVER_NAME = "account_menu_server_name"
        private const val EXTRA_SERVER_URL = "account_menu_server_url"
        private const val EXTRA_USERNAME = "account_menu_username"
        private const val EXTRA_PASSWORD = "account_menu_password"
        private const val EXTRA_ADDRESS_ID = "account_menu_address_id"
        private const val EXTRA_RECENT_ID = "account_menu_recent_id"

        private const val EXTRA_ACCOUNT_MENU_MODE = "account_menu_mode"
        private const val MODE_ADD_SERVER = "add_server"
        private const val MODE_EDIT_SERVER = "edit_server"
        private const val MODE_ADD_ACCOUNT = "add_account"
        private const val MODE_PREFILLED_RECENT = "prefilled_recent"
        private const val STATIC_BACKUP_ROW_COUNT = 3
    }
}
