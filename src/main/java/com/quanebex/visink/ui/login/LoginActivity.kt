/*
 * Runs the login screen as a state-driven form: each user action is forwarded to LoginViewModel,
 * whose uiState is collected while the activity is started and redrawn by render(), which calls
 * the per-section render methods in a fixed order. Text inputs are LoginImeField views whose
 * values are mirrored into separate TextViews with placeholder spacers and blinking caret views.
 * The backup-address list combines three fixed layout rows with rows built in code, and it shares
 * one edit/delete action group and one current badge that are reparented into whichever row frame
 * needs them. Focus is steered by hand for D-pad use: dispatchKeyEvent routes arrow keys through
 * backup-list and address/switch rules before default handling, and nextFocus ids are rewritten on
 * every render. onCreate must bind views before wiring listeners and starting observation, because
 * nearly every field is lateinit and the render and focus paths read them.
 */
package com.quanebex.visink.ui.login

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.quanebex.visink.MainActivity
import com.quanebex.visink.R
import com.quanebex.visink.VisInkApplication
import com.quanebex.visink.VisInkRuntime
import com.quanebex.visink.core.login.LoginBackResolution
import com.quanebex.visink.core.provider.ProviderRuntimeServices
import com.quanebex.visink.core.provider.RecentServer
import com.quanebex.visink.ui.common.ConfirmActionOverlay
import com.quanebex.visink.ui.navigation.AndroidRootNavigator
import kotlinx.coroutines.launch

/**
 * 登录屏：地址、凭证、备用地址与最近服务器的表单界面。
 */
class LoginActivity : AppCompatActivity() {

    /**
     * The settings result goes to the root navigator with a no-op callback; the launcher is
     * registered as a property initializer because the Activity Result API requires registration
     * before the activity reaches the started state.
     */
    private val settingsLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            AndroidRootNavigator.consumeSettingsPrimaryResult(this, result.data) { _ -> }
        }

    /**
     * Scoped to this activity through viewModels, so the same view model and its uiState survive
     * configuration changes, and its factory receives only the application context.
     */
    internal val viewModel by viewModels<LoginViewModel> {
        LoginViewModel.Factory(applicationContext)
    }
    /**
     * The root view also carries the global focus listener, which is added in bindViews and
     * removed in onDestroy while its tree observer is alive.
     */
    private lateinit var loginRoot: View
    /**
     * The error recovery panel is moved inside this column in bindViews so that it sits directly
     * before the credentials row.
     */
    private lateinit var formColumn: ViewGroup
    /**
     * Title and row of recent-server cards; renderRecent empties and refills the row, with the add
     * tile always last.
     */
    private lateinit var recentTitle: TextView
    private lateinit var recentRow: LinearLayout

    /** 错误恢复区，绑定时被移到凭证行之前。 */
    private lateinit var errorRecoveryPanel: View
    /**
     * Settings launches the settings screen; it is also the fallback up-target of the server name
     * field, and its down link is pointed at whichever view gets initial focus.
     */
    private lateinit var settingsButton: View

    /**
     * Confirm overlay opened by long-pressing a recent card; recentActionServer holds that card's
     * server only while the overlay is open, and the overlay's button handlers do nothing while it
     * is null.
     */
    private lateinit var recentActionOverlay: ConfirmActionOverlay
    private var recentActionServer: RecentServer? = null

    /**
     * Each text input is drawn from four views: a LoginImeField that takes the keys, a TextView
     * that shows the value, a caret view that blinks while the field has focus, and a spacer
     * TextView that carries the placeholder while the value is empty.
     */
    private lateinit var serverNameLabel: TextView
    private lateinit var serverNameField: LoginImeField
    private lateinit var serverNameText: TextView

    private lateinit var serverNameCaret: View
    private lateinit var serverNameCaretSpacer: TextView

    /**
     * Address input, built the same way; its value text also gets a max width computed on layout
     * so the text stops before the icon and the caret.
     */
    private lateinit var addressField: LoginImeField
    private lateinit var addressText: TextView
    private lateinit var addressCaret: View
    private lateinit var addressCaretSpacer: TextView

    /**
     * Username input, laid out like the other inputs.
     */
    private lateinit var usernameField: LoginImeField
    private lateinit var usernameText: TextView
    private lateinit var usernameCaret: View
    private lateinit var usernameCaretSpacer: TextView

    /**
     * Password input; the value text shows bullets unless state.passwordVisible is set, and the
     * shell view is selected while the password field itself has focus.
     */
    private lateinit var passwordField: LoginImeField
    private lateinit var passwordFieldShell: View
    private lateinit var passwordText: TextView
    private lateinit var passwordToggle: ImageView
    private lateinit var passwordCaret: View
    private lateinit var passwordCaretSpacer: TextView

    /** 凭证行。 */
    private lateinit var credentialsRow: View
    /**
     * Shown only while state.fieldError is non-null; errorDetail inside the recovery panel shows
     * the message of state.connectError.
     */
    private lateinit var fieldErrorText: TextView
    private lateinit var imeHint: TextView
    private lateinit var errorDetail: TextView

    /**
     * Protocol and clear chips; the clear chip is enabled only while the address is not blank.
     */
    private lateinit var chipClear: TextView
    private lateinit var chipHttp: TextView
    private lateinit var chipHttps: TextView

    /**
     * Cancel runs the same navigateBack path as the back key; btnErrorDiagnostics calls
     * useNextRecoveryBackup, and renderError labels it with the host of the next backup address.
     */
    private lateinit var btnCancel: TextView
    private lateinit var btnConnect: TextView
    private lateinit var btnDiagnostics: TextView
    private lateinit var btnErrorDiagnostics: TextView
    private lateinit var btnSave: TextView

    /**
     * While this overlay is visible, dispatchKeyEvent swallows every key-down that is not back and
     * not consumed by an earlier rule.
     */
    private lateinit var connectingOverlay: View
    private lateinit var connectingServerName: TextView

    /**
     * backupAddButton commits the add editor while backupAddEditing is set and otherwise clicks
     * backupAddOption; the flag is true from showBackupAddInlineEditor until
     * hideBackupAddInlineEditor.
     */
    private lateinit var backupAddButton: TextView
    private var backupAddEditing = false
    /**
     * The add editor is created once and then hidden or shown, never removed; its mirror text view
     * is kept beside it.
     */
    private var backupAddInlineEditor: LoginImeField? = null
    private var backupAddInlineText: TextView? = null
    private lateinit var backupAddOption: TextView
    private lateinit var backupAvailableText: TextView
    private lateinit var backupCollapsedRow: View
    private lateinit var backupCurrentBadge: TextView
    private lateinit var backupCurrentText: TextView
    /**
     * Vertical container built in code that holds the rows for the fourth and later backup
     * addresses.
     */
    private lateinit var backupDynamicContainer: LinearLayout
    private lateinit var backupExpandedRow: View
    private lateinit var backupIndicators: LinearLayout
    /**
     * The row editor exists only while a backup is being edited: it is rebuilt when the edited id
     * or its row frame changes, and removed when editing ends.
     */
    private var backupInlineEditor: LoginImeField? = null
    private var backupInlineEditorText: TextView? = null
    private lateinit var backupOptionDdns: TextView
    private lateinit var backupOptionMain: TextView
    private lateinit var backupOptionPublic: TextView
    /**
     * The edit/delete group lives in one row frame at a time and is reparented into the focused
     * row by moveBackupActionsTo; backupCurrentBadge moves the same way to the active row.
     */
    private lateinit var backupRowActions: View
    private lateinit var backupRowDelete: TextView
    private lateinit var backupRowEdit: TextView
    private lateinit var backupSwitchChip: TextView

    /**
     * Guards applyInitialFocusIfNeeded so initial focus is placed once; it is cleared when the
     * visual fixture changes or a launch seed is applied, which lets the next render place focus
     * again.
     */
    private var initialFocusApplied = false

    /**
     * Resolved lazily on first use; the cast throws ClassCastException if the application object
     * is not of that class.
     */
    private val runtime: VisInkRuntime by lazy { (applicationContext as VisInkApplication).runtime }
    private val runtimeServices: ProviderRuntimeServices by lazy { runtime.defaultComposition.runtimeServices }

    /**
     * Copied from each rendered state, so requestActiveFormField can pick the view of the last
     * field that took input, with Address as the default.
     */
    private var activeField = LoginUiState.Field.Address
    /**
     * Dynamic row bindings keyed by backup id; a LinkedHashMap keeps insertion order, and
     * backupRowBindings appends its values after the three fixed bindings in that order.
     */
    private val backupDynamicRows = linkedMapOf<String, BackupRowBinding>()
    /**
     * Id the row editor was built for, and that editor's local text: seeded from the address URL
     * on rebuild, updated on each keystroke, and only sent to the view model by
     * commitPendingBackupInlineEdit.
     */
    private var backupInlineEditorId: String? = null
    private var backupInlineDraft = ""
    /**
     * Local copy of the add editor's text; each edit also goes to the view model through
     * setBackupDraft.
     */
    private var backupAddDraft = ""
    /**
     * Last recent list and fixture that were rendered; render rebuilds the cards only when the
     * list differs by equality or the fixture differs by identity.
     */
    private var renderedRecentServers: List<RecentServer>? = null
    private var renderedVisualFixture: LoginUiState.VisualFixture? = null
    /**
     * Set while updateBackupActionsForCurrentFocus runs so that a nested call during it returns at
     * once instead of reparenting views again.
     */
    private var updatingBackupActions = false
    // ── Login surface state ────────────────────────────────────
    // 最近卡片上次获得焦点的 view id。
    private var lastRecentFocusViewId: Int = View.NO_ID
    /**
     * Id of the card that opened the action overlay, so hideRecentActionSheet can return focus to
     * it; reset to NO_ID on hide.
     */
    private var recentActionSourceId: Int = View.NO_ID

    // Re-evaluates the backup row actions after any focus change in the window.
    private val backupFocusObserver = ViewTreeObserver.OnGlobalFocusChangeListener { _, _ ->
        if (::backupRowActions.isInitialized) {
            // The check is needed because this listener is registered in bindViews before
            // backupRowActions is bound; posting defers the update until the focus change has
            // fully finished.
            backupRowActions.post { updateBackupActionsForCurrentFocus() }
        }
    }

    // Refreshes every caret's blink state and reschedules itself every 500 ms.
    private val caretBlink = object : Runnable {
        // Each tick hides the caret of every unfocused field and flips the caret of the focused
        // one, so with a 500 ms period the caret is on for 500 ms and off for 500 ms.
        override fun run() {
            updateCaretBlink(serverNameCaret, serverNameField)
            updateCaretBlink(addressCaret, addressField)
            updateCaretBlink(usernameCaret, usernameField)
            updateCaretBlink(passwordCaret, passwordField)
            // Posted on the same view that onStop calls removeCallbacks on, so stopping the
            // activity cancels the next tick.
            addressCaret.postDelayed(this, 500L)
        }
    }

    /**
     * Order matters: views are bound before any listener is wired, and observeState runs before
     * the launch seed so the seeded state is rendered once collection starts at STARTED.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The mode extra is read once here; with no extra the view model keeps its own initial
        // state and no seed is applied.
        val launchAccountMenuMode = intent.getStringExtra(EXTRA_ACCOUNT_MENU_MODE)
        setContentView(R.layout.activity_login)
        bindViews()
        wireBackNavigation()
        wireChips()
        wireFields()
        wireActions()
        observeState()
        if (launchAccountMenuMode != null) {
            applyLaunchSeedFromIntent(launchAccountMenuMode)
        }
    }

    /**
     * Starts the caret cycle 500 ms after each start; onStop removes it, so only one cycle is
     * queued per started period.
     */
    override fun onStart() {
        super.onStart()
        if (::addressCaret.isInitialized) {
            addressCaret.postDelayed(caretBlink, 500L)
        }
    }

    override fun onStop() {
        super.onStop()
        if (::addressCaret.isInitialized) {
            addressCaret.removeCallbacks(caretBlink)
        }
    }

    /**
     * ViewTreeObserver throws IllegalStateException when used after it is no longer alive, so the
     * listener is only removed from a live observer.
     */
    override fun onDestroy() {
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
     * Must run right after setContentView; besides the lookups it registers the focus observer,
     * wires the recent overlay's buttons, inserts the dynamic backup container and moves the error
     * panel.
     */
    private fun bindViews() {
        loginRoot = findViewById(R.id.login_root)
        loginRoot.viewTreeObserver.addOnGlobalFocusChangeListener(backupFocusObserver)
        formColumn = findViewById(R.id.form_column)
        credentialsRow = findViewById(R.id.credentials_row)
        addressField = findViewById(R.id.address_field)
        addressText = findViewById(R.id.address_text)
        addressCaret = findViewById(R.id.address_caret)
        addressCaretSpacer = findViewById(R.id.address_caret_spacer)
        usernameField = findViewById(R.id.username_field)
        usernameText = findViewById(R.id.username_text)
        usernameCaret = findViewById(R.id.username_caret)
        usernameCaretSpacer = findViewById(R.id.username_caret_spacer)
        passwordField = findViewById(R.id.password_field)
        passwordText = findViewById(R.id.password_text)
        passwordCaret = findViewById(R.id.password_caret)
        passwordCaretSpacer = findViewById(R.id.password_caret_spacer)
        passwordToggle = findViewById(R.id.password_toggle)
        passwordFieldShell = findViewById(R.id.password_field_shell)
        settingsButton = findViewById(R.id.login_settings)
        recentTitle = findViewById(R.id.recent_title)
        serverNameLabel = findViewById(R.id.server_name_label)
        serverNameField = findViewById(R.id.server_name_field)
        serverNameText = findViewById(R.id.server_name_text)
        serverNameCaret = findViewById(R.id.server_name_caret)
        serverNameCaretSpacer = findViewById(R.id.server_name_caret_spacer)
        // Called after the address field and its caret and text are bound, because the layout
        // listener reads all three.
        bindAddressTextMaxWidth()
        chipHttp = findViewById(R.id.chip_http)
        chipHttps = findViewById(R.id.chip_https)
        chipClear = findViewById(R.id.chip_clear)
        imeHint = findViewById(R.id.ime_hint)
        backupSwitchChip = findViewById(R.id.backup_switch_chip)
        backupCollapsedRow = findViewById(R.id.backup_collapsed_row)
        backupCurrentText = findViewById(R.id.backup_current_text)
        backupAvailableText = findViewById(R.id.backup_available_text)
        backupIndicators = findViewById(R.id.backup_indicators)
        backupExpandedRow = findViewById(R.id.backup_expanded_row)
        backupOptionMain = findViewById(R.id.backup_option_main)
        backupOptionDdns = findViewById(R.id.backup_option_ddns)
        backupOptionPublic = findViewById(R.id.backup_option_public)
        backupCurrentBadge = findViewById(R.id.backup_current_badge)
        backupRowActions = findViewById(R.id.backup_row_actions)
        backupRowEdit = findViewById(R.id.backup_row_edit)
        backupRowDelete = findViewById(R.id.backup_row_delete)
        backupAddOption = findViewById(R.id.backup_add_option)
        backupAddButton = findViewById(R.id.backup_add_button)
        fieldErrorText = findViewById(R.id.login_field_error)
        recentActionOverlay = ConfirmActionOverlay.bind(this)
        connectingOverlay = findViewById(R.id.login_connecting_overlay)
        connectingServerName = findViewById(R.id.login_connecting_server)
        // Connect from the overlay: the overlay is hidden without restoring focus to the card, the
        // server is selected and a connection starts, so focus is left to what the next state
        // renders.
        recentActionOverlay.primary.setOnClickListener {
            val server = recentActionServer ?: return@setOnClickListener
            hideRecentActionSheet(restoreFocus = false)
            viewModel.selectRecentServer(server)
            viewModel.connect()
        }
        // Remove from the overlay: focus is not restored here, since removing the server changes
        // the recent list and renderRecent rebuilds the cards.
        recentActionOverlay.secondary.setOnClickListener {
            val server = recentActionServer ?: return@setOnClickListener
            hideRecentActionSheet(restoreFocus = false)
            viewModel.removeRecentServer(server)
        }
        // 动态备用项容器：插入到备用选项组之前（选项组的父级须为 LinearLayout）。
        val optionsHost = backupAddOption.parent as? ViewGroup
        // Starts hidden; syncDynamicBackupRows shows it only when there are more than three
        // addresses.
        backupDynamicContainer = LinearLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            orientation = LinearLayout.VERTICAL
            clipChildren = false
            clipToPadding = false
            visibility = View.GONE
        }
        // The container is inserted into the options group's parent at the group's current index,
        // so it lands directly above the group; if either parent has another type the container
        // stays detached and nothing is shown.
        optionsHost?.let { (it.parent as? LinearLayout)?.addView(backupDynamicContainer, (it.parent as LinearLayout).indexOfChild(it)) }

        // 备用项获得焦点时，按位置选中对应的备用地址。
        listOf(backupOptionMain, backupOptionDdns, backupOptionPublic).forEachIndexed { index, cell ->
            cell.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    // Fixed row N selects address N from the current uiState value; focusing a row
                    // whose index has no address does nothing.
                    viewModel.uiState.value.backupAddresses.getOrNull(index)?.let { viewModel.focusBackup(it.id) }
                }
            }
        }
        recentRow = findViewById(R.id.recent_row)
        errorRecoveryPanel = findViewById(R.id.error_recovery_panel)
        errorDetail = findViewById(R.id.error_detail)
        btnErrorDiagnostics = findViewById(R.id.btn_error_diagnostics)
        btnSave = findViewById(R.id.btn_save)
        btnConnect = findViewById(R.id.btn_connect)
        btnCancel = findViewById(R.id.btn_cancel)
        btnDiagnostics = findViewById(R.id.btn_diagnostics)

        // 把错误恢复区移到凭证行所在位置之前。
        formColumn.removeView(errorRecoveryPanel)
        // The index is taken after the panel is removed, so the panel always ends up directly
        // before credentialsRow wherever it started.
        formColumn.addView(errorRecoveryPanel, formColumn.indexOfChild(credentialsRow))
    }

    /**
     * All four inputs follow one pattern: gaining focus marks the field active and shows its
     * caret, each text change marks it active and sends the value, and IME done posts a focus
     * request back to the same field so it runs after the done action returns.
     */
    private fun wireFields() {
        serverNameField.inputType = InputType.TYPE_CLASS_TEXT
        serverNameField.setOnFieldFocusChanged { focused ->
            if (focused) viewModel.setActiveField(LoginUiState.Field.ServerName)
            reserveCaretSlot(serverNameCaret, focused)
        }
        serverNameField.setOnTextChanged {
            viewModel.setActiveField(LoginUiState.Field.ServerName)
            viewModel.setServerName(it)
        }
        serverNameField.setOnImeDone {
            serverNameField.post { serverNameField.requestLoginFocus() }
        }

        // The URI variation asks the keyboard for a layout suited to addresses.
        addressField.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        addressField.setOnFieldFocusChanged { focused ->
            if (focused) viewModel.setActiveField(LoginUiState.Field.Address)
            reserveCaretSlot(addressCaret, focused)
        }
        addressField.setOnTextChanged {
            viewModel.setActiveField(LoginUiState.Field.Address)
            viewModel.setAddress(it)
        }
        addressField.setOnImeDone {
            addressField.post { addressField.requestLoginFocus() }
        }

        usernameField.inputType = InputType.TYPE_CLASS_TEXT
        usernameField.setOnFieldFocusChanged { focused ->
            if (focused) viewModel.setActiveField(LoginUiState.Field.Username)
            reserveCaretSlot(usernameCaret, focused)
        }
        usernameField.setOnTextChanged {
            viewModel.setActiveField(LoginUiState.Field.Username)
            viewModel.setUsername(it)
        }
        usernameField.setOnImeDone {
            usernameField.post { usernameField.requestLoginFocus() }
        }

        // The visible-password variation keeps the keyboard from masking characters; masking is
        // done only by renderCredentials with bullets.
        passwordField.inputType =
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        passwordField.setOnFieldFocusChanged { focused ->
            if (focused) viewModel.setActiveField(LoginUiState.Field.Password)
            // The shell's selection is recomputed before the caret changes; the toggle's own focus
            // listener below recomputes it as well, so the shell follows focus moving between the
            // field and the toggle.
            updatePasswordShellFocus()
            reserveCaretSlot(passwordCaret, focused)
        }
        passwordField.setOnTextChanged {
            viewModel.setActiveField(LoginUiState.Field.Password)
            viewModel.setPassword(it)
        }
        passwordField.setOnImeDone {
            passwordField.post { passwordField.requestLoginFocus() }
        }
        passwordToggle.setOnFocusChangeListener { _, _ -> updatePasswordShellFocus() }
        passwordToggle.setOnClickListener {
            viewModel.togglePasswordVisible()
        }
    }

    private fun wireChips() {
        // These chips only send the protocol; renderChips clears the selected state of both chips
        // on each render.
        chipHttp.setOnClickListener { viewModel.setProtocol(LoginUiState.Protocol.Http) }
        chipHttps.setOnClickListener { viewModel.setProtocol(LoginUiState.Protocol.Https) }
        // The address is cleared first and focus is posted back to the address field so it lands
        // after the resulting layout pass.
        chipClear.setOnClickListener {
            viewModel.clearAddress()
            addressField.post { addressField.requestLoginFocus() }
        }
        // The state read right after the toggle decides the branch: when the list is collapsed,
        // focus returns to the chip; when expanded, a row or the add option gets focus.
        backupSwitchChip.setOnClickListener {
            viewModel.toggleBackupExpanded()
            val state = viewModel.uiState.value
            if (!state.backupExpanded) {
                backupSwitchChip.post { backupSwitchChip.requestLoginFocus() }
                return@setOnClickListener
            }
            // Focus the row of the focused backup, else the first row, else the add option.
            val focusedIndex = state.backupAddresses.indexOfFirst { it.id == state.focusedBackupId }
            // Target choice: no addresses focuses the add option; otherwise the focused backup's
            // row, where -1 is raised to 0 so the first row is used; for example a focused id at
            // index 2 focuses rows[2].
            val target = if (state.backupAddresses.isEmpty()) {
                backupAddOption
            } else {
                backupRows().getOrNull(focusedIndex.coerceAtLeast(0))
                    ?: backupRows().firstOrNull()
                    ?: backupAddOption
            }
            target.post { target.requestLoginFocus() }
        }
        // Fixed rows select by position 0, 1 and 2 and then send focus back to the switch chip;
        // dynamic rows select by id in createDynamicBackupRow.
        backupOptionMain.setOnClickListener {
            viewModel.selectBackup(0)
            backupSwitchChip.post { backupSwitchChip.requestLoginFocus() }
        }
        backupOptionDdns.setOnClickListener {
            viewModel.selectBackup(1)
            backupSwitchChip.post { backupSwitchChip.requestLoginFocus() }
        }
        backupOptionPublic.setOnClickListener {
            viewModel.selectBackup(2)
            backupSwitchChip.post { backupSwitchChip.requestLoginFocus() }
        }
        // Edit acts on the row currently hosting the action group; focusing the editor is posted
        // so it runs after the call returns, and it does nothing if no row editor exists at that
        // time.
        backupRowEdit.setOnClickListener {
            focusedBackupIdForAction()?.let { id ->
                viewModel.startEditingBackup(id)
                backupExpandedRow.post { focusBackupInlineEditor() }
            }
        }
        backupRowDelete.setOnClickListener {
            deleteFocusedBackup()
        }
        backupAddOption.setOnClickListener {
            showBackupAddInlineEditor()
        }
        // One button serves both steps: while the add editor is open it commits, otherwise it
        // opens the editor through the add option's click handler.
        backupAddButton.setOnClickListener {
            if (backupAddEditing) {
                commitBackupAddInlineEditor()
            } else {
                backupAddOption.performClick()
            }
        }
    }

    /**
     * Wires the bottom buttons, the settings button and the recovery button.
     */
    private fun wireActions() {
        settingsButton.setOnClickListener {
            settingsLauncher.launch(MainActivity.createSettingsIntent(this))
        }
        // An open row edit is committed and the add draft is sent before saving, so unsaved typing
        // in either editor reaches the view model before saveCurrentServer runs.
        btnSave.setOnClickListener {
            commitPendingBackupInlineEdit()
            if (backupAddEditing) {
                viewModel.setBackupDraft(backupAddDraft)
            }
            viewModel.saveCurrentServer()
        }
        btnConnect.setOnClickListener { viewModel.connect() }
        btnCancel.setOnClickListener { navigateBack() }
        btnDiagnostics.setOnClickListener { showDiagnostics() }
        btnErrorDiagnostics.setOnClickListener { viewModel.useNextRecoveryBackup() }
    }

    /**
     * Registered with this activity as lifecycle owner, so the callback is removed with it; it is
     * always enabled, which routes every dispatcher back event to navigateBack.
     */
    private fun wireBackNavigation() {
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    navigateBack()
                }
            },
        )
    }

    /**
     * Closes one layer per call, in this order: the recent overlay, then the add editor, then
     * whatever the view model's handleBack decides, so one back press never closes two layers.
     */
    private fun navigateBack() {
        if (this::recentActionOverlay.isInitialized && recentActionOverlay.isVisible) {
            hideRecentActionSheet(restoreFocus = true)
            return
        }
        if (backupAddInlineEditor?.visibility == View.VISIBLE) {
            hideBackupAddInlineEditor(discardDraft = true)
            // Closing the add editor discards its draft and returns focus to the add option it
            // replaced.
            backupAddOption.post { requestLoginFocus(backupAddOption) }
            return
        }
        // Snapshot taken before handleBack, because focus is placed according to what was open
        // before back changed the state.
        val stateBeforeBack = viewModel.uiState.value
        when (viewModel.handleBack()) {
            LoginBackResolution.Consumed -> {
                // After back leaves a row edit, focus returns to that row; for example an edited
                // id at index 1 focuses rows[1], and an id no longer in the list gives -1 and no
                // focus request.
                if (stateBeforeBack.editingBackupId != null) {
                    val rowIndex = stateBeforeBack.backupAddresses.indexOfFirst {
                        it.id == stateBeforeBack.editingBackupId
                    }
                    backupRows().getOrNull(rowIndex)?.let { row -> row.post { requestLoginFocus(row) } }
                } else if (stateBeforeBack.backupExpanded) {
                    backupSwitchChip.post { requestLoginFocus(backupSwitchChip) }
                } else if (stateBeforeBack.connectStatus == LoginUiState.ConnectStatus.Error) {
                    addressField.post { requestLoginFocus(addressField) }
                } else if (stateBeforeBack.connectStatus == LoginUiState.ConnectStatus.Connecting) {
                    btnConnect.post { requestLoginFocus(btnConnect) }
                }
            }

            // Back leaves the screen with a fade in both directions.
            LoginBackResolution.NavigateBack -> {
                finish()
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }
        }
    }

    /**
     * repeatOnLifecycle cancels collection on stop and restarts it on start, so render runs again
     * with the latest state each time the activity returns to the started state.
     */
    private fun observeState() {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.uiState.collect { state ->
                    render(state)
                }
            }
        }
    }

    /**
     * The section order matters: renderRecent runs before syncServerNameUpFocus and
     * applyInitialFocusIfNeeded, which look up recent cards, and handleNavigation runs after the
     * form is drawn; the fixture change is measured before renderedVisualFixture is overwritten
     * below.
     */
    internal fun render(state: LoginUiState) {
        val visualFixtureChanged = renderedVisualFixture !== state.visualFixture
        activeField = state.activeField
        renderServerName(state)
        renderAddress(state)
        renderDesignState(state)
        renderBackupState(state)
        renderCredentials(state)
        renderChips(state)
        fieldErrorText.text = state.fieldError.orEmpty()
        fieldErrorText.visibility = if (state.fieldError == null) View.GONE else View.VISIBLE
        // Lists are compared by equality and fixtures by identity; both cached values are updated
        // only when cards are rebuilt.
        if (renderedRecentServers != state.recentServers || renderedVisualFixture !== state.visualFixture) {
            renderRecent(state)
            renderedRecentServers = state.recentServers
            renderedVisualFixture = state.visualFixture
        }
        renderError(state)
        renderCtas(state)
        renderConnectingOverlay(state)
        handleNavigation(state)
        // A new fixture re-arms initial focus so applyInitialFocusIfNeeded at the end of this pass
        // picks focus for it.
        if (visualFixtureChanged) {
            initialFocusApplied = false
        }
        syncServerNameUpFocus(state)
        applyInitialFocusIfNeeded()
    }

    /**
     * The placeholder is handled by bindInputValue, the field receives the state text so both
     * agree, and an unfocused field's caret is hidden while a focused one is left to the blink
     * cycle.
     */
    private fun renderServerName(state: LoginUiState) {
        bindInputValue(
            value = serverNameText,
            spacer = serverNameCaretSpacer,
            raw = state.serverNameInput,
            display = state.serverNameInput,
            placeholder = getString(R.string.login_server_name_hint),
            placeholderColor = getColor(R.color.login_placeholder_text),
            valueColor = getColor(R.color.fg_1),
        )
        serverNameField.setTextDirectly(state.serverNameInput)
        serverNameField.isSelected = false
        if (!serverNameField.hasFocus()) serverNameCaret.visibility = View.INVISIBLE
    }

    private fun renderAddress(state: LoginUiState) {
        bindInputValue(
            value = addressText,
            spacer = addressCaretSpacer,
            raw = state.addressInput,
            display = state.addressInput,
            placeholder = getString(R.string.login_address_hint),
            placeholderColor = getColor(R.color.fg_4),
            valueColor = getColor(R.color.fg_1),
        )
        // The address field uses the error background only while the last connection failed.
        addressField.setBackgroundResource(
            if (state.connectStatus == LoginUiState.ConnectStatus.Error) R.drawable.input_field_error_background
            else R.drawable.input_field_background,
        )
        // Activated marks the address field while the backup list is expanded.
        addressField.isActivated = state.backupExpanded
        addressField.setTextDirectly(state.addressInput)
        addressField.isSelected = false
        if (!addressField.hasFocus()) addressCaret.visibility = View.INVISIBLE
    }

    private fun renderCredentials(state: LoginUiState) {
        bindInputValue(
            value = usernameText,
            spacer = usernameCaretSpacer,
            raw = state.usernameInput,
            display = state.usernameInput,
            placeholder = getString(R.string.login_username_hint),
            placeholderColor = getColor(R.color.login_placeholder_text),
            valueColor = getColor(R.color.fg_1),
        )
        usernameField.setTextDirectly(state.usernameInput)
        usernameField.isSelected = false
        if (!usernameField.hasFocus()) usernameCaret.visibility = View.INVISIBLE

        val hidePassword = state.passwordInput.isNotEmpty() && !state.passwordVisible
        // The masked form shows one bullet per character but never fewer than 8 or more than 40: 3
        // characters give 8 bullets, 12 give 12, and 50 give 40; an empty password shows the
        // placeholder instead.
        val passwordDisplay = if (state.passwordVisible) {
            state.passwordInput
        } else {
            "•".repeat(state.passwordInput.length.coerceAtLeast(8).coerceAtMost(40))
        }
        bindInputValue(
            value = passwordText,
            spacer = passwordCaretSpacer,
            raw = state.passwordInput,
            display = passwordDisplay,
            placeholder = getString(R.string.login_password_hint),
            placeholderColor = getColor(R.color.login_placeholder_text),
            valueColor = getColor(R.color.fg_1),
        )
        passwordField.setTextDirectly(state.passwordInput)
        passwordText.letterSpacing = if (hidePassword) 0f else 0f
        passwordField.isSelected = false
        if (!passwordField.hasFocus()) passwordCaret.visibility = View.INVISIBLE
        passwordToggle.alpha = 1f
        // The toggle is selected exactly while the password is shown in clear text.
        passwordToggle.isSelected = state.passwordVisible
        updatePasswordShellFocus()
    }

    /**
     * Returns without effect before the shell is bound; otherwise the shell is selected only while
     * the password field itself has focus.
     */
    private fun updatePasswordShellFocus() {
        if (!this::passwordFieldShell.isInitialized) return
        passwordFieldShell.isSelected = passwordField.hasFocus()
    }

    /**
     * INVISIBLE rather than GONE keeps the caret's layout space, so the value text does not shift
     * as focus comes and goes.
     */
    private fun reserveCaretSlot(caret: View, focused: Boolean) {
        caret.visibility = if (focused) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Unfocused fields are forced invisible each tick, so a caret never keeps blinking after its
     * field loses focus.
     */
    private fun updateCaretBlink(caret: View, field: LoginImeField) {
        if (!field.hasFocus()) {
            caret.visibility = View.INVISIBLE
            return
        }
        caret.visibility = if (caret.visibility == View.VISIBLE) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Shows [placeholder] in the [spacer] when [raw] is empty; otherwise shows
     * [display] (the value or its masked form) in [value] and clears the spacer.
     */
    private fun bindInputValue(
        value: TextView,
        spacer: TextView,
        raw: String,
        display: String,
        placeholder: String,
        placeholderColor: Int,
        valueColor: Int,
    ) {
        // Each branch sets only its own color: the spacer color when the placeholder is shown and
        // the value color when text is shown.
        if (raw.isEmpty()) {
            value.text = ""
            spacer.text = placeholder
            spacer.setTextColor(placeholderColor)
        } else {
            value.text = display
            value.setTextColor(valueColor)
            spacer.text = ""
        }
    }

    private fun bindAddressTextMaxWidth() {
        // Keeps the address text from running under the icon and the caret.
        addressField.addOnLayoutChangeListener { view, _, _, _, _, _, _, _, _ ->
            val caretParams = addressCaret.layoutParams as ViewGroup.MarginLayoutParams
            // Available width is the field width minus its horizontal padding, the icon size, the
            // text's start margin and the caret's width plus start margin; for example 600 − 40 −
            // 32 − 8 − 6 = 514.
            val textParams = addressText.layoutParams as ViewGroup.MarginLayoutParams
            val caretReserve = caretParams.width + caretParams.marginStart
            val iconWidth = resources.getDimensionPixelSize(R.dimen.login_address_icon_size)
            val available = view.width - view.paddingStart - view.paddingEnd -
                iconWidth - textParams.marginStart - caretReserve
            // setMaxWidth requests a new layout, so writing only a positive and changed value
            // keeps this listener from causing another layout pass each time it runs.
            if (available > 0 && addressText.maxWidth != available) {
                addressText.maxWidth = available
            }
        }
    }

    /**
     * The clear chip is enabled only for a non-blank address and drawn at half opacity otherwise.
     */
    private fun renderChips(state: LoginUiState) {
        chipHttp.isSelected = false
        chipHttps.isSelected = false
        chipClear.isEnabled = state.addressInput.isNotBlank()
        chipClear.alpha = if (state.addressInput.isBlank()) 0.5f else 1f
    }

    /**
     * Sets the recent title and shows the recent row and the server name label on every render,
     * whatever the state holds.
     */
    private fun renderDesignState(state: LoginUiState) {
        recentTitle.text = getString(R.string.login_recent_title)
        recentRow.visibility = View.VISIBLE
        serverNameLabel.visibility = View.VISIBLE
    }

    /**
     * Draws the collapsed summary, the expanded rows, their D-pad links, the action group and
     * badge, and both inline editors, in an order where rows exist before anything that looks them
     * up.
     */
    private fun renderBackupState(state: LoginUiState) {
        backupSwitchChip.isSelected = state.backupExpanded
        // With no backups the chip shows the short add label and no icon; otherwise it shows the
        // address count with the switch icon.
        backupSwitchChip.text = if (state.backupAddresses.isEmpty()) {
            getString(R.string.login_backup_add_short)
        } else {
            getString(R.string.login_backup_switch_count, state.backupAddresses.size)
        }
        backupSwitchChip.setCompoundDrawablesRelativeWithIntrinsicBounds(
            if (state.backupAddresses.isEmpty()) 0 else R.drawable.ic_login_switch,
            0,
            0,
            0,
        )
        imeHint.text = getString(
            if (state.backupExpanded) R.string.login_ime_hint_backup_open else R.string.login_ime_hint,
        )
        // The collapsed summary row is shown only in the Idle visual state.
        backupCollapsedRow.visibility = if (state.visualState == LoginUiState.VisualState.Idle) {
            View.VISIBLE
        } else {
            View.GONE
        }
        val hasBackup = state.backupAddresses.isNotEmpty()
        // First active address, or 0 when none is active; index 0 is labelled main, any other
        // index N uses the backup label with N, so an active address at index 2 reads as backup 2.
        val activeIndex = state.backupAddresses.indexOfFirst { it.isActive }.coerceAtLeast(0)
        backupCurrentText.text = if (hasBackup) {
            val current = if (activeIndex == 0) {
                getString(R.string.login_backup_main_label)
            } else {
                getString(R.string.login_backup_backup_label, activeIndex)
            }
            getString(R.string.login_backup_current_format, current)
        } else {
            getString(R.string.login_backup_current_empty)
        }
        // Count of addresses other than the current one, floored at zero: 3 addresses give 2, and
        // 0 addresses give 0.
        val availableCount = (state.backupAddresses.size - 1).coerceAtLeast(0)
        backupAvailableText.text = resources.getQuantityString(
            R.plurals.login_backup_available_backups,
            availableCount,
            availableCount,
        )
        renderBackupIndicators(state.backupAddresses)

        backupExpandedRow.visibility = if (state.backupExpanded) View.VISIBLE else View.GONE
        // Rows are synced before bindings are read, so take(size) below includes dynamic rows
        // created in this pass; with 2 addresses only the first two fixed rows are bound.
        syncDynamicBackupRows(state.backupAddresses)
        val rows = backupRowBindings().take(state.backupAddresses.size)
        val rowViews = rows.map { it.text }
        rows.forEachIndexed { index, row ->
            val item = state.backupAddresses[index]
            // The row being edited is hidden, because the row editor is drawn in its frame
            // instead.
            row.text.visibility = if (state.editingBackupId == item.id) View.GONE else View.VISIBLE
            row.text.text = item.url
            row.text.isSelected = false
            row.radio.setBackgroundResource(
                if (item.isActive) R.drawable.login_backup_radio_active else R.drawable.login_backup_radio_idle,
            )
            // End padding reserves room for what sits at the row's end: the edit/delete group on
            // the focused row, the badge on the active row, the plain padding otherwise; focus
            // wins when both apply.
            val rightPadding = when {
                item.id == state.focusedBackupId -> resources.getDimensionPixelSize(R.dimen.login_backup_actions_reserve)
                item.isActive -> resources.getDimensionPixelSize(R.dimen.login_backup_current_badge_reserve)
                else -> resources.getDimensionPixelSize(R.dimen.login_backup_row_padding_horizontal)
            }
            row.text.setPaddingRelative(
                row.text.paddingStart,
                row.text.paddingTop,
                rightPadding,
                row.text.paddingBottom,
            )
            // Explicit D-pad links: up to the previous row or the chip, down to the next row or
            // the add option, right to the edit button.
            row.text.nextFocusUpId = rowViews.getOrNull(index - 1)?.id ?: backupSwitchChip.id
            row.text.nextFocusDownId = rowViews.getOrNull(index + 1)?.id ?: backupAddOption.id
            row.text.nextFocusRightId = backupRowEdit.id
        }
        // The chip leads down into the first row and the add option back up into the last one;
        // with no rows both lead straight to each other.
        backupSwitchChip.nextFocusDownId = rowViews.firstOrNull()?.id ?: backupAddOption.id
        backupAddOption.nextFocusUpId = rowViews.lastOrNull()?.id ?: backupSwitchChip.id
        backupAddOption.nextFocusDownId = R.id.username_field
        backupAddOption.nextFocusRightId = backupAddButton.id
        backupAddButton.nextFocusLeftId = backupAddOption.id
        backupAddButton.nextFocusUpId = backupAddOption.id
        backupAddButton.nextFocusDownId = R.id.username_field
        // The action group and badge are repositioned after the rows change, using whatever view
        // has focus now.
        updateBackupActionsForCurrentFocus()
        // Delete is enabled only with more than one address, so the list cannot be emptied through
        // it, and it is dimmed to 0.45 when disabled.
        backupRowDelete.isEnabled = state.backupAddresses.size > 1
        backupRowDelete.alpha = if (backupRowDelete.isEnabled) 1f else 0.45f
        // While the add editor is open, a view model draft that differs from the local copy
        // replaces the local copy and the editor text.
        if (backupAddEditing && backupAddDraft != state.backupDraftInput) {
            backupAddDraft = state.backupDraftInput
            backupAddInlineText?.text = state.backupDraftInput
            backupAddInlineEditor?.setTextDirectly(state.backupDraftInput)
        }
        renderBackupInlineEditor(state, rowViews)
        // Collapsing the list closes the add editor but keeps its draft, because discardDraft is
        // false.
        if (!state.backupExpanded && backupAddEditing) {
            hideBackupAddInlineEditor(discardDraft = false)
        }
        // Neighbour links are set last, after the editors may have been shown or hidden in this
        // pass.
        syncBackupAdjacentFocus(state)
    }

    /**
     * The add editor wins when it is shown and focusable, then the add option; isShown also
     * requires every ancestor to be visible, so a collapsed list yields null.
     */
    private fun visibleBackupAddTarget(): View? {
        val inlineEditor = backupAddInlineEditor
        return when {
            inlineEditor?.isShown == true && inlineEditor.isFocusable -> inlineEditor
            backupAddOption.isShown && backupAddOption.isFocusable -> backupAddOption
            else -> null
        }
    }

    /**
     * Collapsed, the address field and the credential fields link straight to each other;
     * expanded, down from the address goes to the first visible row, else the add target, else the
     * chip, and up from the credentials goes to the add target, else the last visible row, else
     * the chip.
     */
    private fun syncBackupAdjacentFocus(state: LoginUiState) {
        if (!::usernameField.isInitialized) return
        if (!state.backupExpanded) {
            addressField.nextFocusDownId = R.id.username_field
            usernameField.nextFocusUpId = R.id.address_field
            passwordField.nextFocusUpId = R.id.address_field
            return
        }
        // Rows past the address count and the hidden edited row are filtered out so no link points
        // at a view that cannot take focus.
        val rows = backupRows()
            .take(state.backupAddresses.size)
            .filter { it.visibility == View.VISIBLE }
        val addTarget = visibleBackupAddTarget()
        val firstTarget = rows.firstOrNull() ?: addTarget ?: backupSwitchChip
        // The add target comes first for the last target because the add row sits below every
        // address row.
        val lastTarget = addTarget ?: rows.lastOrNull() ?: backupSwitchChip
        addressField.nextFocusDownId = firstTarget.id
        usernameField.nextFocusUpId = lastTarget.id
        passwordField.nextFocusUpId = lastTarget.id
        backupAddOption.nextFocusDownId = R.id.username_field
        backupAddButton.nextFocusDownId = R.id.username_field
    }


    /**
     * Rebuilt on every render: one dot per address, a gap before each dot after the first, and
     * colour chosen as active first, then lastOK, then error; hidden when there are no addresses.
     */
    private fun renderBackupIndicators(addresses: List<LoginUiState.BackupAddress>) {
        backupIndicators.removeAllViews()
        addresses.forEachIndexed { index, address ->
            val dot = View(this)
            val size = dot.resources.getDimensionPixelSize(R.dimen.login_backup_dot_size)
            val params = LinearLayout.LayoutParams(size, size)
            if (index > 0) {
                params.marginStart = dot.resources.getDimensionPixelSize(R.dimen.login_backup_dot_gap)
            }
            dot.layoutParams = params
            dot.setBackgroundResource(
                when {
                    address.isActive -> R.drawable.login_backup_dot_active
                    address.lastOK -> R.drawable.login_backup_dot_ok
                    else -> R.drawable.login_backup_dot_error
                }
            )
            backupIndicators.addView(dot)
        }
        backupIndicators.isVisible = addresses.isNotEmpty()
    }

    /**
     * Includes fixed rows beyond the address count, so callers trim the result with
     * take(state.backupAddresses.size).
     */
    private fun backupRows(): List<TextView> {
        return backupRowBindings().map { it.text }
    }

    /**
     * A row counts as focused when focus is its text view or anything inside its frame, which
     * includes the action group once it has been moved there; returns the index with the binding,
     * or null.
     */
    private fun focusedBackupBinding(state: LoginUiState): Pair<Int, BackupRowBinding>? {
        val focused = currentFocus ?: return null
        val bindings = backupRowBindings().take(state.backupAddresses.size)
        val focusedIndex = bindings.indexOfFirst { binding ->
            focused === binding.text || focused.isInside(binding.frame)
        }
        return bindings.getOrNull(focusedIndex)?.let { focusedIndex to it }
    }

    /**
     * Called from render and from the posted focus observer; the action group is shown only while
     * the list is expanded, no row is being edited, focus is in a row frame, and neither inline
     * editor holds focus.
     */
    private fun updateBackupActionsForCurrentFocus() {
        if (updatingBackupActions || !::backupRowActions.isInitialized) return
        updatingBackupActions = true
        try {
            val state = viewModel.uiState.value
            val focused = currentFocus
            val focusedBinding = if (state.backupExpanded && state.editingBackupId == null) {
                focusedBackupBinding(state)
            } else {
                null
            }
            // The row actions stay hidden while one of the inline editors has focus.
            val editingInSheet = focused != null && (
                (backupInlineEditor?.let { focused.isInside(it) } == true) ||
                    (backupAddInlineEditor?.let { focused.isInside(it) } == true)
                )
            // Because the group lives inside the focused row's frame, moving focus onto edit or
            // delete still counts as that row and keeps the group visible.
            val showActions = focusedBinding != null && !editingInSheet
            backupRowActions.visibility = if (showActions) View.VISIBLE else View.GONE
            if (focusedBinding != null && showActions) {
                moveBackupActionsTo(focusedBinding.second.text)
            }
            syncBackupCurrentBadge(state, focusedBinding)
        } finally {
            updatingBackupActions = false
        }
    }

    /**
     * The badge is moved to the active row's frame and hidden when there is no active row (index
     * -1 gives no binding), the list is collapsed, the active row has focus, or the active address
     * is being edited.
     */
    private fun syncBackupCurrentBadge(
        state: LoginUiState,
        focusedBinding: Pair<Int, BackupRowBinding>?
    ) {
        if (!::backupCurrentBadge.isInitialized) return
        val bindings = backupRowBindings().take(state.backupAddresses.size)
        val activeIndex = state.backupAddresses.indexOfFirst { it.isActive }
        val activeBinding = bindings.getOrNull(activeIndex)
        activeBinding?.frame?.let { moveBackupCurrentBadgeTo(it) }
        val focusedIndex = focusedBinding?.first ?: -1
        val editingActiveAddress = state.editingBackupId != null &&
            state.backupAddresses.getOrNull(activeIndex)?.id == state.editingBackupId
        backupCurrentBadge.visibility = if (
            activeBinding == null ||
            !state.backupExpanded ||
            activeIndex == focusedIndex ||
            editingActiveAddress
        ) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }

    /**
     * The row is identified by which frame currently parents the action group, so this only works
     * after moveBackupActionsTo has placed it; focus elsewhere or a parent matching no row frame
     * gives null.
     */
    private fun focusedBackupIdForAction(): String? {
        val state = viewModel.uiState.value
        val focused = currentFocus ?: return null
        if (focused !== backupRowEdit && focused !== backupRowDelete && !focused.isInside(backupRowActions)) return null
        val actionFrame = backupRowActions.parent as? FrameLayout ?: return null
        val bindings = backupRowBindings().take(state.backupAddresses.size)
        val index = bindings.indexOfFirst { it.frame === actionFrame }
        return state.backupAddresses.getOrNull(index)?.id
    }

    /**
     * The index is taken before deletion and clamped to the new last index, so focus goes to the
     * address that slid into the deleted slot, or to the previous one when the last was deleted:
     * deleting index 1 of 3 focuses the new index 1, deleting index 3 of 4 focuses index 2.
     */
    private fun deleteFocusedBackup() {
        val state = viewModel.uiState.value
        val id = focusedBackupIdForAction() ?: return
        val deletedIndex = state.backupAddresses.indexOfFirst { it.id == id }
        if (deletedIndex < 0 || !viewModel.deleteBackup(id)) return
        val nextState = viewModel.uiState.value
        val nextIndex = deletedIndex.coerceAtMost(nextState.backupAddresses.lastIndex)
        nextState.backupAddresses.getOrNull(nextIndex)?.id?.let { nextId ->
            viewModel.focusBackup(nextId)
            requestBackupBodyFocus(nextId)
        }
    }

    /**
     * Posted so the lookup uses the rows as they stand once the current call has returned; hidden
     * or disabled rows are skipped.
     */
    private fun requestBackupBodyFocus(id: String) {
        backupExpandedRow.post {
            val services = viewModel.uiState.value
            val index = services.backupAddresses.indexOfFirst { it.id == id }
            val target = backupRows().getOrNull(index)
                ?.takeIf { it.isVisible && it.isEnabled }
                ?: return@post
            target.requestLoginFocus()
            // Retry once shortly after if the focus request did not take.
            if (currentFocus !== target) {
                // One retry 32 ms later when the first request did not land, checked again for
                // visibility and enabled state.
                target.postDelayed({
                    if (target.isVisible && target.isEnabled) target.requestLoginFocus()
                }, 32)
            }
        }
    }

    /**
     * Built fresh on every call from findViewById: the three fixed rows in main, ddns, public
     * order, then the dynamic rows in map order.
     */
    private fun backupRowBindings(): List<BackupRowBinding> {
        val visibleBindings = listOf(
            BackupRowBinding(
                findViewById<FrameLayout>(R.id.backup_option_main_container),
                backupOptionMain,
                findViewById(R.id.backup_radio_main)
            ),
            BackupRowBinding(
                findViewById<FrameLayout>(R.id.backup_option_ddns_container),
                backupOptionDdns,
                findViewById(R.id.backup_radio_ddns)
            ),
            BackupRowBinding(
                findViewById<FrameLayout>(R.id.backup_option_public_container),
                backupOptionPublic,
                findViewById(R.id.backup_radio_public)
            )
        )
        return visibleBindings + backupDynamicRows.values
    }

    /**
     * Fixed frames are shown only for existing addresses; addresses from the fourth on get dynamic
     * rows keyed by id. For 5 addresses all three fixed frames show and two dynamic rows sit at
     * container indices 0 and 1; for 2 addresses the third fixed frame and the container are
     * hidden.
     */
    private fun syncDynamicBackupRows(addresses: List<LoginUiState.BackupAddress>) {
        if (!::backupDynamicContainer.isInitialized) return
        val container = backupDynamicContainer
        // The first three addresses use the fixed rows; the rest get dynamic rows.
        val visibleRows = backupRowBindings().take(3)
        visibleRows.forEachIndexed { index, binding ->
            binding.frame.isVisible = index < addresses.size
        }

        val dynamicAddresses = addresses.drop(3)
        val dynamicIds = dynamicAddresses.map { it.id }.toSet()
        // Keys are copied to a list first so rows can be removed from the map while the stale ids
        // are walked.
        backupDynamicRows.keys.toList()
            .filterNot { it in dynamicIds }
            .forEach { id ->
                backupDynamicRows.remove(id)?.let { binding ->
                    container.removeView(binding.frame)
                }
            }

        dynamicAddresses.forEachIndexed { dynamicIndex, address ->
            val binding = backupDynamicRows.getOrPut(address.id) {
                createDynamicBackupRow(address.id)
            }
            val desiredIndex = dynamicIndex
            // A row is moved only when its position differs, to avoid extra layout work.
            if (container.indexOfChild(binding.frame) != desiredIndex) {
                container.removeView(binding.frame)
                container.addView(binding.frame, desiredIndex)
            }
            // Existing rows keep their views and only get their URL text refreshed.
            binding.text.text = address.url
        }
        container.isVisible = dynamicAddresses.isNotEmpty()
        // The expanded area gets an explicit height of one row per address plus the add row; with
        // 48 px rows, a 56 px add row and 4 addresses that is 4 × 48 + 56 = 248 px.
        val rowHeight = resources.getDimensionPixelSize(R.dimen.login_backup_row_height)
        val addHeight = resources.getDimensionPixelSize(R.dimen.login_backup_add_row_height)
        backupExpandedRow.layoutParams = backupExpandedRow.layoutParams.apply {
            height = rowHeight * addresses.size + addHeight
        }
    }

    /**
     * Builds a frame matching the fixed rows: a 1 px divider at the top, a focusable full-size
     * text view, and a radio dot at the start; the listeners capture backupId, so the row always
     * acts for the address it was created for.
     */
    private fun createDynamicBackupRow(backupId: String): BackupRowBinding {
        val container = FrameLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                resources.getDimensionPixelSize(R.dimen.login_backup_row_height)
            )
            setPadding(
                resources.getDimensionPixelSize(R.dimen.login_backup_focus_inset),
                resources.getDimensionPixelSize(R.dimen.login_backup_focus_vertical_inset),
                resources.getDimensionPixelSize(R.dimen.login_backup_focus_inset),
                resources.getDimensionPixelSize(R.dimen.login_backup_focus_vertical_inset)
            )
        }
        val divider = View(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                1
            )
            setBackgroundColor(getColor(R.color.hair_1))
        }
        container.addView(divider)
        val row = TextView(this).apply {
            // A generated id is needed because the nextFocus links and findViewById lookups work
            // on ids.
            id = View.generateViewId()
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            background = getDrawable(R.drawable.backup_option_background)
            isClickable = true
            isFocusable = true
            typeface = resources.getFont(R.font.app_mono)
            letterSpacing = 0.04f
            gravity = Gravity.CENTER_VERTICAL
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            // The end padding reserves the action area at creation; renderBackupState overwrites
            // the end padding on every render.
            setPadding(
                resources.getDimensionPixelSize(R.dimen.login_backup_focused_url_padding_start),
                0,
                resources.getDimensionPixelSize(R.dimen.login_backup_actions_reserve),
                0
            )
            setTextColor(getColor(R.color.fg_1))
            setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen.login_backup_url_text_size)
            )
        }
        row.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) viewModel.focusBackup(backupId)
        }
        row.setOnClickListener {
            viewModel.selectBackupId(backupId)
            backupSwitchChip.post { backupSwitchChip.requestLoginFocus() }
        }
        container.addView(row)

        val radio = View(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                resources.getDimensionPixelSize(R.dimen.login_backup_radio_size),
                resources.getDimensionPixelSize(R.dimen.login_backup_radio_size)
            ).apply {
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
                marginStart = resources.getDimensionPixelSize(R.dimen.login_backup_focus_text_padding)
            }
            background = getDrawable(R.drawable.login_backup_radio_idle)
        }
        container.addView(radio)

        return BackupRowBinding(container, row, radio)
    }

    /**
     * Reparents only when the parent differs, reusing the group's layout params so its position
     * within a frame stays the same; it is removed from the old parent first because a view with a
     * parent cannot be added elsewhere.
     */
    private fun moveBackupActionsTo(row: TextView) {
        val container = row.parent as? FrameLayout ?: return
        val parent = backupRowActions.parent as? ViewGroup
        if (parent !== container) {
            val params = backupRowActions.layoutParams
            parent?.removeView(backupRowActions)
            container.addView(backupRowActions, params)
        }
        // Left from edit returns to the row and left from delete returns to edit.
        backupRowEdit.nextFocusLeftId = row.id
        backupRowDelete.nextFocusLeftId = backupRowEdit.id
    }

    /**
     * Same reparenting rule as the action group, for the badge.
     */
    private fun moveBackupCurrentBadgeTo(target: FrameLayout) {
        val parent = backupCurrentBadge.parent as? ViewGroup
        if (parent === target) return
        val params = backupCurrentBadge.layoutParams
        parent?.removeView(backupCurrentBadge)
        target.addView(backupCurrentBadge, params)
    }

    /**
     * Without an edited id the row editor is dismissed, detached and forgotten. Otherwise it is
     * rebuilt only when the edited id or its row frame changed, and only a rebuild resets the
     * draft to the stored URL, so typed text survives later renders.
     */
    private fun renderBackupInlineEditor(state: LoginUiState, rows: List<TextView>) {
        val editingId = state.editingBackupId
        if (editingId == null) {
            backupInlineEditor?.dismissEditing()
            (backupInlineEditor?.parent as? ViewGroup)?.removeView(backupInlineEditor)
            backupInlineEditor = null
            backupInlineEditorText = null
            backupInlineEditorId = null
            return
        }

        val index = state.backupAddresses.indexOfFirst { it.id == editingId }
        // Rendering stops when the edited id has no row or the row's parent is not a FrameLayout.
        val anchor = rows.getOrNull(index) ?: return
        val container = anchor.parent as? FrameLayout ?: return

        if (backupInlineEditorId != editingId || backupInlineEditor?.parent !== container) {
            (backupInlineEditor?.parent as? ViewGroup)?.removeView(backupInlineEditor)
            backupInlineEditorId = editingId
            backupInlineDraft = state.backupAddresses[index].url
            // On done the edit is committed for the captured id and focus returns to that row.
            val (editor, text) = createBackupInlineEditor(
                viewId = R.id.backup_inline_editor,
                initial = backupInlineDraft,
                onChanged = { value -> backupInlineDraft = value },
                onDone = {
                    commitPendingBackupInlineEdit(editingId)
                    anchor.post { anchor.requestLoginFocus() }
                }
            )
            backupInlineEditor = editor
            backupInlineEditorText = text
            container.addView(editor)
        }

        // The local draft is pushed back into both the mirror text and the field on each render.
        backupInlineEditorText?.text = backupInlineDraft
        backupInlineEditor?.setTextDirectly(backupInlineDraft)
        backupInlineEditor?.apply {
            // Up and down skip hidden rows, falling back to the chip and the add option; editing
            // index 2 of 4 visible rows links up to rows[1] and down to rows[3].
            nextFocusUpId = (index - 1 downTo 0)
                .mapNotNull { rows.getOrNull(it)?.takeIf { row -> row.visibility == View.VISIBLE }?.id }
                .firstOrNull() ?: backupSwitchChip.id
            nextFocusDownId = ((index + 1) until rows.size)
                .mapNotNull { rows.getOrNull(it)?.takeIf { row -> row.visibility == View.VISIBLE }?.id }
                .firstOrNull() ?: backupAddOption.id
            visibility = View.VISIBLE
        }
    }

    /**
     * Requests focus for the row editor and then performs a click on it; nothing happens when no
     * row editor exists.
     */
    private fun focusBackupInlineEditor() {
        backupInlineEditor?.let {
            it.requestLoginFocus()
            it.performClick()
        }
    }

    /**
     * The default argument is read at call time from backupInlineEditorId; nothing is committed
     * unless the view model is still editing that id.
     */
    private fun commitPendingBackupInlineEdit(expectedId: String? = backupInlineEditorId) {
        val id = expectedId ?: return
        val state = viewModel.uiState.value
        if (state.editingBackupId != id) return
        val value = if (backupInlineEditorId == id) {
            backupInlineDraft
        } else {
            // The open editor belongs to another row; keep the stored address unchanged.
            state.backupAddresses.firstOrNull { it.id == id }?.url.orEmpty()
        }
        viewModel.commitBackupEdit(id, value)
    }

    /**
     * Requires backupAddOption's parent to be a FrameLayout; otherwise nothing happens and
     * backupAddEditing stays false. The draft is seeded from the view model before the editor is
     * shown.
     */
    private fun showBackupAddInlineEditor() {
        val anchor = backupAddOption
        val container = anchor.parent as? FrameLayout ?: return
        backupAddEditing = true
        backupAddDraft = viewModel.uiState.value.backupDraftInput
        if (backupAddInlineEditor == null) {
            val (editor, text) = createBackupInlineEditor(
                viewId = R.id.backup_add_inline_editor,
                initial = "",
                onChanged = { value ->
                    backupAddDraft = value
                    viewModel.setBackupDraft(value)
                },
                onDone = { commitBackupAddInlineEditor() }
            )
            editor.nextFocusRightId = R.id.backup_add_button
            backupAddInlineEditor = editor
            backupAddInlineText = text
            // Added as the frame's first child, so views added later draw above it.
            container.addView(editor, 0)
        }
        // The add option is set to GONE so the editor takes its slot and D-pad cannot land on
        // both.
        anchor.visibility = View.GONE
        backupAddInlineText?.text = backupAddDraft
        backupAddInlineEditor?.apply {
            // Up leads to the last visible address row, or the chip when there is none; down leads
            // to the username field.
            val lastRow = backupRows()
                .take(viewModel.uiState.value.backupAddresses.size)
                .lastOrNull { it.visibility == View.VISIBLE }
            nextFocusUpId = lastRow?.id ?: backupSwitchChip.id
            nextFocusDownId = R.id.username_field
            nextFocusRightId = R.id.backup_add_button
            isFocusable = true
            visibility = View.VISIBLE
            setTextDirectly(backupAddDraft)
            requestLoginFocus()
            performClick()
        }
    }

    /**
     * A blank local draft falls back to the view model's draft; if both are blank the editor
     * closes without appending. When appendBackup returns false the editor stays open with its
     * text; otherwise it closes, the draft is discarded and focus returns to the add option.
     */
    fun commitBackupAddInlineEditor() {
        if (!backupAddEditing) return
        val localizedDraft = backupAddDraft.ifBlank {
            viewModel.uiState.value.backupDraftInput
        }
        if (localizedDraft.isBlank()) {
            hideBackupAddInlineEditor(discardDraft = true)
            backupAddOption.post { backupAddOption.requestLoginFocus() }
            return
        }
        val appended = viewModel.appendBackup(localizedDraft)
        if (!appended) return
        hideBackupAddInlineEditor(discardDraft = true)
        backupAddOption.post { backupAddOption.requestLoginFocus() }
    }

    /**
     * Discarding clears the local draft and writes an empty draft to the view model only when it
     * is not already empty. The editor becomes non-focusable and GONE so focus cannot reach it,
     * and the add option is restored in its place.
     */
    private fun hideBackupAddInlineEditor(discardDraft: Boolean) {
        backupAddEditing = false
        if (discardDraft) {
            backupAddDraft = ""
            if (viewModel.uiState.value.backupDraftInput.isNotEmpty()) {
                viewModel.setBackupDraft("")
            }
        }
        backupAddInlineEditor?.apply {
            dismissEditing()
            isFocusable = false
            visibility = View.GONE
        }
        backupAddOption.visibility = View.VISIBLE
        backupAddOption.isFocusable = true
    }

    /**
     * Inline edit field swapped into a backup row. The returned TextView mirrors the typed URL;
     * [onChanged] receives every edit and [onDone] fires on the IME done action.
     */
    private fun createBackupInlineEditor(
        viewId: Int,
        initial: String,
        onChanged: (String) -> Unit,
        onDone: () -> Unit
    ): Pair<LoginImeField, TextView> {
        // The mirror text view shows what is typed, styled like the row text; it is added with
        // width 0 and weight 1 so it fills the row.
        val measure = TextView(this).apply {
            text = initial
            setTextColor(getColor(R.color.fg_1))
            typeface = resources.getFont(R.font.app_mono)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.login_backup_url_text_size))
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            gravity = Gravity.CENTER_VERTICAL
        }
        // The returned field is a horizontal row with URI input; its end padding keeps the text
        // clear of the add button's reserve.
        val row = LoginImeField(this).apply {
            id = viewId
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            // End padding keeps the URL text out from under the add button.
            setPadding(
                resources.getDimensionPixelSize(R.dimen.login_backup_url_padding_start), 0,
                resources.getDimensionPixelSize(R.dimen.login_backup_add_button_reserve), 0
            )
            setBackgroundResource(R.drawable.backup_option_background)
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_URI
        }
        row.addView(measure, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        row.setTextDirectly(initial)
        // Each edit updates the mirror text before the caller's callback runs.
        row.setOnTextChanged { value -> measure.text = value; onChanged(value) }
        row.setOnImeDone(onDone)
        return row to measure
    }

    // ── Render: recent cards ──────────────────────────────────
    private fun renderRecent(state: LoginUiState) {
        // Every card is rebuilt: the first gets the primary id, the second the secondary id, the
        // rest generated ids; the tag holds the server id, which recentRowUpTarget matches against
        // selectedRecentId.
        recentRow.removeAllViews()
        val inflater = LayoutInflater.from(this)
        var cardIdx = 0
        for (server in state.recentServers) {
            val card = inflater.inflate(R.layout.view_login_recent_card, recentRow, false)
            card.id = when (cardIdx++) {
                0 -> R.id.recent_card_primary
                1 -> R.id.recent_card_secondary
                else -> View.generateViewId()
            }
            card.tag = server.id
            card.nextFocusDownId = R.id.server_name_field
            card.nextFocusUpId = R.id.login_settings
            // Each card and the add tile record their id when focused, so focus going up from the
            // server name can return to the last one.
            card.setOnFocusChangeListener { v, hasFocus -> if (hasFocus) lastRecentFocusViewId = v.id }
            card.findViewById<TextView>(R.id.recent_host).apply {
                text = server.name.ifBlank { getString(R.string.login_server_unnamed) }
            }
            card.findViewById<TextView>(R.id.recent_url).text = server.url
            card.findViewById<TextView>(R.id.recent_last_user).apply {
                text = server.lastUser
                visibility = if (server.lastUser.isNotBlank()) View.VISIBLE else View.GONE
            }
            // The backup count and dot appear only with more than one address: 1 address hides
            // them, 3 addresses show a count of 3.
            val backupCount = backupCountFor(server)
            val hasBackups = backupCount > 1
            card.findViewById<TextView>(R.id.recent_backup_count).apply {
                text = getString(R.string.login_recent_backup_count, backupCount)
                visibility = if (hasBackups) View.VISIBLE else View.GONE
            }
            card.findViewById<View>(R.id.recent_backup_dot).visibility = if (hasBackups) View.VISIBLE else View.GONE
            card.findViewById<TextView>(R.id.recent_time).text = formatRelativeTime(server.lastConnectedAt)
            // Click selects the server and moves focus to the address; long-press opens the action
            // overlay and returns true, which consumes the press so the click does not also fire.
            card.setOnClickListener {
                viewModel.selectRecentServer(server)
                addressField.post { requestLoginFocus(addressField) }
            }
            card.setOnLongClickListener { showRecentActionSheet(server, card); true }
            recentRow.addView(card)
        }
        val add = inflater.inflate(R.layout.view_login_recent_add, recentRow, false)
        add.nextFocusDownId = R.id.server_name_field
        add.nextFocusUpId = R.id.login_settings
        add.setOnFocusChangeListener { v, hasFocus -> if (hasFocus) lastRecentFocusViewId = v.id }
        add.setOnClickListener {
            viewModel.startAddingRecent()
            serverNameField.post { requestLoginFocus(serverNameField) }
        }
        recentRow.addView(add)
        // Synced after the rebuild because the cards and their ids have just changed.
        syncServerNameUpFocus(state)
    }

    // 长按最近卡片弹出动作浮层：显示名称与当前地址，主按钮抓焦。
    private fun showRecentActionSheet(server: com.quanebex.visink.core.provider.RecentServer, source: View) {
        recentActionServer = server
        recentActionSourceId = source.id
        val activeAddress = server.addresses.firstOrNull { it.id == server.activeAddressId }
        val displayUrl = (activeAddress?.url ?: server.url)
        val displayName = server.name.ifBlank { getString(R.string.login_server_unnamed) }
        val detailText = displayUrl.trim().ifBlank { getString(R.string.login_no_address) }
        recentActionOverlay.show(
            titleText = displayName,
            messageText = detailText,
            primaryText = getString(R.string.login_connect),
            secondaryText = getString(R.string.login_backup_delete),
            destructiveSecondary = true
        )
        recentActionOverlay.primary.post { requestLoginFocus(recentActionOverlay.primary) }
    }

    /** 关闭动作浮层；restoreFocus=false 时不在这里恢复焦点 */
    private fun hideRecentActionSheet(restoreFocus: Boolean = true) {
        // The source id is read before the fields are reset, because it is needed for restoring
        // focus below.
        val sourceId = recentActionSourceId
        recentActionOverlay.hide()
        recentActionServer = null
        recentActionSourceId = View.NO_ID
        if (!restoreFocus) return
        // 焦点回到发起长按的卡片；该卡已不在 recentRow 或不可见时，回退到 backupSwitchChip
        val restoreTarget = recentRow.findViewById<View>(sourceId)?.takeIf { it.isShown }
        // Cards past the second get new generated ids on each rebuild, so a rebuild while the
        // overlay was open can make this lookup fail and send focus to the chip.
        if (restoreTarget != null) restoreTarget.post { requestLoginFocus(restoreTarget) }
        else backupSwitchChip.post { requestLoginFocus(backupSwitchChip) }
    }

    // 连接失败时显示恢复面板；有两个以上地址时提供切换到下一个备用地址的按钮
    private fun renderError(state: LoginUiState) {
        // The recovery panel and error text follow connectError; the standalone diagnostics button
        // is hidden on every render.
        val error = state.connectError
        errorRecoveryPanel.visibility = if (error == null) View.GONE else View.VISIBLE
        btnDiagnostics.visibility = View.GONE
        if (error != null) {
            btnErrorDiagnostics.elevation = 0f
            btnErrorDiagnostics.translationZ = 0f
            errorDetail.text = error.message
            // The next backup wraps around: active index 2 of 3 gives index 0, and no active
            // address gives index 0 and so next index 1; with fewer than two addresses there is no
            // next backup and the button is hidden.
            val activeIndex = state.backupAddresses.indexOfFirst { it.isActive }.coerceAtLeast(0)
            val nextBackup = state.backupAddresses
                .takeIf { it.size >= 2 }
                ?.let { it[(activeIndex + 1) % it.size] }
            btnErrorDiagnostics.visibility = if (nextBackup != null) View.VISIBLE else View.GONE
            btnErrorDiagnostics.text = nextBackup
                ?.let { backup -> getString(R.string.login_try_backup, Uri.parse(backup.url).host ?: backup.url) }
            // The panel keeps its fixed minimum height only when it shows the backup button.
            errorRecoveryPanel.minimumHeight = if (nextBackup != null) {
                resources.getDimensionPixelSize(R.dimen.login_error_panel_height)
            } else {
                0
            }
        }
    }

    // ── Render: CTAs ──────────────────────────────────────────
    private fun renderCtas(state: LoginUiState) {
        // Connect is disabled and dimmed to 0.6 while connecting, and reads as retry after an
        // error.
        val connecting = state.connectStatus == LoginUiState.ConnectStatus.Connecting
        btnConnect.isEnabled = !connecting
        btnConnect.alpha = if (connecting) 0.6f else 1f
        btnConnect.text = getString(
            if (state.connectStatus == LoginUiState.ConnectStatus.Error) R.string.login_retry_connect else R.string.login_connect
        )
        // 需要聚焦连接按钮且不在连接中时，布局后抢焦并消费该标记。
        if (state.shouldFocusConnect && !connecting) {
            // Posted so focus is taken after layout; the flag is consumed even when the button is
            // not visible or enabled by then.
            btnConnect.post {
                if (btnConnect.visibility == View.VISIBLE && btnConnect.isEnabled) {
                    requestLoginFocus(btnConnect)
                }
                viewModel.consumeFocusConnect()
            }
        }
    }

    // ── Render: connecting overlay ────────────────────────────

    /** Shows the connecting overlay with the entered server name while connecting. */
    private fun renderConnectingOverlay(state: LoginUiState) {
        // Shown only while connecting, with the trimmed server name or the unnamed text.
        val show = state.connectStatus == LoginUiState.ConnectStatus.Connecting
        connectingOverlay.visibility = if (show) View.VISIBLE else View.GONE
        if (!show) return
        // 连接中焦点移到浮层上。
        connectingServerName.text = state.serverNameInput.trim()
            .ifEmpty { getString(R.string.login_server_unnamed) }
        // Visibility is checked again when the post runs, since a later render may already have
        // hidden the overlay.
        connectingOverlay.post {
            if (connectingOverlay.visibility == View.VISIBLE) {
                requestLoginFocus(connectingOverlay)
            }
        }
    }

    /**
     * The event is consumed before navigating so a re-render of the same state does not navigate
     * twice; the stored identity, if any, has its cached avatar invalidated before the navigator
     * takes over.
     */
    private fun handleNavigation(state: LoginUiState) {
        if (state.connectedEvent == null) return
        viewModel.consumeConnectedEvent()
        runtimeServices.sessionClient.loadIdentity()?.let(runtime.accountAvatarResolver::invalidate)
        AndroidRootNavigator.authenticationSucceeded(this)
        @Suppress("DEPRECATION")
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * Precedence: an editing IME field gets D-pad and back untouched; back is consumed on down and
     * acted on only on up; non-down events pass through; D-pad goes to default handling while the
     * recent overlay shows; the connecting overlay swallows everything else; then backup routing,
     * address/switch routing, focus recovery, and finally default handling.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val editing = currentEditingImeField()
        if (editing != null && (event.keyCode.isDpadDirection() || event.keyCode == KeyEvent.KEYCODE_BACK)) {
            return super.dispatchKeyEvent(event)
        }
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.action == KeyEvent.ACTION_UP) navigateBack()
            return true
        }
        if (event.action != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event)
        if (::recentActionOverlay.isInitialized && recentActionOverlay.isVisible && event.keyCode.isDpadDirection()) {
            return super.dispatchKeyEvent(event)
        }
        if (::connectingOverlay.isInitialized && connectingOverlay.visibility == View.VISIBLE) return true
        if (routeBackupFocus(event.keyCode) || routeAddressSwitchFocus(event.keyCode)) return true
        if (recoverFocusForDpad(event.keyCode)) return true
        return super.dispatchKeyEvent(event)
    }

    /**
     * Only acts when nothing useful has focus (no view, the root or the decor view) and then
     * focuses the first focusable recent card, or the address field.
     */
    private fun recoverFocusForDpad(keyCode: Int): Boolean {
        if (!keyCode.isDpadDirection()) return false
        val current = currentFocus
        if (current != null && current != loginRoot && current != window.decorView) return false
        val target = recentRow.firstFocusableChild() ?: addressField
        return target.requestLoginFocus()
    }

    /**
     * Walks from the focused view up through its parents and returns the first LoginImeField that
     * is editing, so focus on a child of an editing field still counts.
     */
    private fun currentEditingImeField(): LoginImeField? {
        var current: View? = currentFocus
        while (current != null) {
            if (current is LoginImeField && current.isEditing) return current
            current = current.parent as? View
        }
        return null
    }

    /**
     * Right from anywhere inside the address field jumps to the chip through a posted focus
     * request and reports the key as handled at once; left from the chip returns to the address
     * field.
     */
    private fun routeAddressSwitchFocus(keyCode: Int): Boolean {
        val focus = currentFocus ?: return false
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (focus.isInside(addressField) && backupSwitchChip.isVisible && backupSwitchChip.isEnabled) {
                backupSwitchChip.isFocusableInTouchMode = true
                backupSwitchChip.post {
                    backupSwitchChip.requestFocusFromTouch()
                    backupSwitchChip.requestFocus()
                }
                return true
            }
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && focus == backupSwitchChip) {
            return addressField.requestLoginFocus()
        }
        return false
    }

    /**
     * Active only while the backup list is expanded and shown. Focus is classified as a row, edit,
     * delete, row editor, add option, add button or add editor, and each arrow maps to a target;
     * moveTo returns false for a missing or unfocusable target so default handling runs.
     */
    private fun routeBackupFocus(keyCode: Int): Boolean {
        if (!keyCode.isDpadDirection() || !::backupExpandedRow.isInitialized) return false
        val state = viewModel.uiState.value
        if (!state.backupExpanded || !backupExpandedRow.isVisible) return false
        val rows = backupRows().take(state.backupAddresses.size)
        val focus = currentFocus ?: return false
        val currentIndex = rows.indexOfFirst { row -> focus == row || focus.isInside(row) }
        // The focused backup from state is the reference for edit, delete and the row editor,
        // because those views sit outside the rows list; an index outside the rows gives null.
        val focusedIndex = state.backupAddresses
            .indexOfFirst { address -> address.id == state.focusedBackupId }
            .takeIf { index -> index in rows.indices }
        val inRow = currentIndex >= 0
        val inEdit = focus == backupRowEdit || focus.isInside(backupRowEdit)
        val inDelete = focus == backupRowDelete || focus.isInside(backupRowDelete)
        val inAdd = focus == backupAddOption || focus.isInside(backupAddOption)
        val inAddBtn = focus == backupAddButton || focus.isInside(backupAddButton)
        val inEditor = backupInlineEditor?.let { e -> focus == e || focus.isInside(e) } ?: false
        val inAddEditor = backupAddInlineEditor?.let { e -> focus == e || focus.isInside(e) } ?: false
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> moveTo(when {
                inRow -> previousFocusableRow(rows, currentIndex) ?: backupSwitchChip
                // Without a focused backup, up uses 0, which has no earlier row and so goes to the
                // chip, while down uses the last index, which has no later row and so goes to the
                // add target.
                inEdit || inDelete || inEditor -> previousFocusableRow(rows, focusedIndex ?: 0) ?: backupSwitchChip
                // Up from the add row goes to the last focusable row, scanning from the bottom,
                // else the chip.
                inAdd || inAddBtn || inAddEditor -> rows.indices.reversed()
                    .firstNotNullOfOrNull { index -> focusableRowAt(rows, index) } ?: backupSwitchChip
                else -> null
            })
            KeyEvent.KEYCODE_DPAD_DOWN -> moveTo(when {
                inRow -> nextFocusableRow(rows, currentIndex)
                    ?: visibleBackupAddTarget() ?: usernameField
                inEdit || inDelete || inEditor -> nextFocusableRow(rows, focusedIndex ?: rows.lastIndex)
                    ?: visibleBackupAddTarget() ?: usernameField
                inAdd || inAddBtn || inAddEditor -> usernameField
                else -> null
            })
            KeyEvent.KEYCODE_DPAD_LEFT -> moveTo(when {
                inDelete -> backupRowEdit.takeIf { it.isVisible }
                inEdit -> focusedIndex?.let { index -> focusableRowAt(rows, index) }
                inAddBtn -> visibleBackupAddTarget() ?: backupAddOption
                // Left from the first row goes to the chip, from later rows to the previous
                // focusable row.
                currentIndex == 0 -> backupSwitchChip
                currentIndex > 0 -> previousFocusableRow(rows, currentIndex) ?: backupSwitchChip
                else -> null
            })
            // Right moves row → edit → delete, and add option or add editor → add button, each
            // only when the target is visible; anything else falls through.
            KeyEvent.KEYCODE_DPAD_RIGHT -> when {
                inRow && backupRowEdit.isVisible -> moveTo(backupRowEdit)
                inEdit && backupRowDelete.isVisible -> moveTo(backupRowDelete)
                inAdd || inAddEditor -> moveTo(backupAddButton.takeIf { it.isVisible })
                else -> false
            }
            else -> false
        }
    }

    /**
     * A row is usable only when visible, focusable and enabled; the edited row is hidden, so
     * previous and next skip it.
     */
    private fun focusableRowAt(rows: List<TextView>, index: Int): TextView? =
        rows.getOrNull(index)?.takeIf { it.isVisible && it.isFocusable && it.isEnabled }

    private fun previousFocusableRow(rows: List<TextView>, index: Int): TextView? =
        (index - 1 downTo 0).firstNotNullOfOrNull { focusableRowAt(rows, it) }

    private fun nextFocusableRow(rows: List<TextView>, index: Int): TextView? =
        (index + 1 until rows.size).firstNotNullOfOrNull { focusableRowAt(rows, it) }

    /**
     * Makes the target focusable in touch mode, tries touch focus then plain focus, and retries on
     * the next frame if focus did not land; it returns true once the target qualifies, even before
     * focus arrives.
     */
    private fun moveTo(view: View?): Boolean {
        if (view == null || !view.isVisible || !view.isFocusable || !view.isEnabled) return false
        view.isFocusableInTouchMode = true
        if (!view.requestFocusFromTouch()) view.requestFocus()
        // Retry on the next frame if focus did not land immediately.
        if (currentFocus !== view) {
            view.post {
                if (view.isVisible && view.isFocusable && view.isEnabled) {
                    view.requestFocusFromTouch()
                    view.requestFocus()
                }
            }
        }
        return true
    }

    /**
     * Maps the active field to its view, using the address field for anything other than server
     * name, username or password.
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

    /**
     * Shows a long toast with the connection error message; nothing happens when there is no
     * error.
     */
    private fun showDiagnostics() {
        val error = viewModel.uiState.value.connectError ?: return
        Toast.makeText(
            this,
            getString(R.string.login_diagnostics_toast, error.message),
            Toast.LENGTH_LONG,
        ).show()
    }

    /**
     * The JVM name keeps this member from clashing with the View.requestLoginFocus extension
     * below, which has the same JVM signature.
     */
    @JvmName("requestLoginFocusOf")
    private fun requestLoginFocus(view: View): Boolean = view.requestLoginFocus()

    /**
     * In touch mode a view accepts focus only when focusable in touch mode, so that flag is set
     * first and requestFocusFromTouch is used; outside touch mode a plain request is made.
     */
    private fun View.requestLoginFocus(): Boolean {
        return if (isInTouchMode) {
            isFocusableInTouchMode = true
            requestFocusFromTouch()
        } else {
            requestFocus()
        }
    }

    /**
     * Checks direct children only, first to last, and returns the first one that is focusable,
     * enabled and visible.
     */
    private fun ViewGroup.firstFocusableChild(): View? =
        (0 until childCount)
            .map { getChildAt(it) }
            .firstOrNull { it.isFocusable && it.isEnabled && it.visibility == View.VISIBLE }

    /**
     * Same test as firstFocusableChild, scanning from the last child.
     */
    private fun ViewGroup.lastFocusableChild(): View? =
        (childCount - 1 downTo 0)
            .map { getChildAt(it) }
            .firstOrNull { it.isFocusable && it.isEnabled && it.visibility == View.VISIBLE }

    /**
     * True when the receiver is parentView or has it as an ancestor; a null receiver gives false.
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
     * A non-positive timestamp gives an empty string, and future times are clamped to 0 and read
     * as just now. Under a minute reads just now, under 24 hours today, under 48 hours yesterday,
     * otherwise whole days: 3.5 days, 302,400,000 ms, gives 3.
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

    /**
     * Counts every address of the server, the main one included.
     */
    private fun backupCountFor(server: RecentServer): Int = server.addresses.size

    /**
     * Converts dp to pixels and truncates; at density 2.0, 12 gives 24.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    // Picks the recent-row view that focus should move to when going up from the server name field.
    private fun recentRowUpTarget(state: LoginUiState): View? {
        // Priority: the last focused recent view if it is still shown and focusable, then the card
        // tagged with the selected recent id, then the primary card, then the add tile, else null
        // so the caller falls back to settings.
        if (!::recentRow.isInitialized || !::serverNameField.isInitialized) return null
        lastRecentFocusViewId.takeIf { it != View.NO_ID }
            ?.let { recentRow.findViewById<View?>(it) }
            ?.takeIf { it.isShown && it.isFocusable && it.isEnabled }
            ?.let { return it }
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

    /**
     * Rewritten after each render and each recent rebuild, because card ids change.
     */
    private fun syncServerNameUpFocus(state: LoginUiState) {
        if (::serverNameField.isInitialized && ::settingsButton.isInitialized) {
            serverNameField.nextFocusUpId = recentRowUpTarget(state)?.id ?: settingsButton.id
        }
    }

    /**
     * Runs on every render until focus has been placed once. BackupOpen picks the focused backup's
     * row, or the first row, or the add option; Error picks the recovery button when visible, else
     * connect; Idle picks the primary card, the add tile, or the server name field.
     */
    private fun applyInitialFocusIfNeeded() {
        if (initialFocusApplied) return
        val state = viewModel.uiState.value
        val primaryCard = recentRow.findViewById<View?>(R.id.recent_card_primary)
        val addTile = recentRow.findViewById<View?>(R.id.recent_add_tile)
        val firstFocus = when (state.visualState) {
            LoginUiState.VisualState.BackupOpen -> {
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
        // Settings is linked down to the same view so that D-pad down from settings reaches the
        // first focus target.
        settingsButton.nextFocusDownId = firstFocus.id
        syncServerNameUpFocus(state)
        // The flag is set inside the post and checked again there, so several renders that post
        // before the first runs still place focus only once.
        firstFocus.post {
            if (initialFocusApplied) return@post
            firstFocus.requestLoginFocus()
            initialFocusApplied = true
        }
    }

    /**
     * The three seed modes differ only in LaunchMode; missing extras become empty strings, so an
     * add-server intent with no details seeds blank fields. An unknown mode returns early and
     * leaves initial focus as it is.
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
        // Re-arms initial focus so the next render focuses according to the seeded state.
        initialFocusApplied = false
    }

    /**
     * Only the four arrow keys count; the centre key is not included.
     */
    private fun Int.isDpadDirection(): Boolean =
        this == KeyEvent.KEYCODE_DPAD_UP || this == KeyEvent.KEYCODE_DPAD_DOWN ||
            this == KeyEvent.KEYCODE_DPAD_LEFT || this == KeyEvent.KEYCODE_DPAD_RIGHT

    /**
     * One backup row: its frame, the focusable URL text view and the radio dot.
     */
    private data class BackupRowBinding(
        val frame: FrameLayout,
        val text: TextView,
        val radio: View,
    )

    /**
     * The intent factories set the mode extra read in onCreate; add-account adds only the name and
     * URL, so the seeded username and password are empty.
     */
    companion object {
        private const val EXTRA_ACCOUNT_MENU_MODE = "account_menu_mode"

        fun createAddServerIntent(context: android.content.Context): android.content.Intent {
            return android.content.Intent(context, LoginActivity::class.java).putExtra(
                EXTRA_ACCOUNT_MENU_MODE,
                "add_server",
            )
        }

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

        private const val STATE_IDLE = "idle"

        private const val STATE_ERROR = "error"

        private const val STATE_BACKUP_OPEN = "backup-open"

        /**
         * Maps the three preview actions to their design-state names and anything else to null.
         */
        private fun designStateForAction(action: String?): String? {
            return when (action) {
                ACTION_LOGIN_IDLE_PREVIEW -> STATE_IDLE
                ACTION_LOGIN_ERROR_PREVIEW -> STATE_ERROR
                ACTION_LOGIN_BACKUP_PREVIEW -> STATE_BACKUP_OPEN
                else -> null
            }
        }

        private const val GLOBAL_DESIGN_STATE = "visink_design_state"

        const val ACTION_LOGIN_IDLE_PREVIEW = "com.quanebex.visink.action.LOGIN_IDLE_PREVIEW"
        const val ACTION_LOGIN_ERROR_PREVIEW = "com.quanebex.visink.action.LOGIN_ERROR_PREVIEW"
        const val ACTION_LOGIN_BACKUP_PREVIEW = "com.quanebex.visink.action.LOGIN_BACKUP_PREVIEW"

        private const val EXTRA_DESIGN_STATE = "design_state"
        private const val MODE_ADD_SERVER = "add_server"
        private const val MODE_EDIT_SERVER = "edit_server"
        private const val MODE_ADD_ACCOUNT = "add_account"
        private const val MODE_PREFILLED_RECENT = "prefilled_recent"
        private const val STATIC_BACKUP_ROW_COUNT = 3
    }
}
