package com.quanebex.visink.ui.login

import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.quanebex.visink.R
import com.quanebex.visink.core.provider.RecentServer
import com.quanebex.visink.ui.common.ConfirmActionOverlay

/**
 * 登录屏：地址、凭证、备用地址与最近服务器的表单界面。
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var addressCaret: View
    private lateinit var addressCaretSpacer: TextView
    private lateinit var addressField: LoginImeField
    private lateinit var addressText: TextView
    private lateinit var backupAddButton: TextView
    private lateinit var backupAddOption: TextView
    private lateinit var backupAvailableText: TextView
    private lateinit var backupCollapsedRow: View
    private lateinit var backupCurrentBadge: TextView
    private lateinit var backupCurrentText: TextView
    private lateinit var backupDynamicContainer: LinearLayout
    private lateinit var backupExpandedRow: View
    private lateinit var backupIndicators: LinearLayout
    private lateinit var backupOptionDdns: TextView
    private lateinit var backupOptionMain: TextView
    private lateinit var backupOptionPublic: TextView
    private lateinit var backupRowActions: View
    private lateinit var backupRowDelete: TextView
    private lateinit var backupRowEdit: TextView
    private lateinit var backupSwitchChip: TextView
    private lateinit var btnCancel: TextView
    private lateinit var btnConnect: TextView
    private lateinit var btnDiagnostics: TextView
    private lateinit var btnErrorDiagnostics: TextView
    private lateinit var btnSave: TextView
    private lateinit var chipClear: TextView
    private lateinit var chipHttp: TextView
    private lateinit var chipHttps: TextView
    private lateinit var connectingOverlay: View
    private lateinit var connectingServerName: TextView
    /** 凭证行。 */
    private lateinit var credentialsRow: View
    private lateinit var errorDetail: TextView
    /** 错误恢复区，绑定时被移到凭证行之前。 */
    private lateinit var errorRecoveryPanel: View
    private lateinit var fieldErrorText: TextView
    private lateinit var formColumn: ViewGroup
    private lateinit var imeHint: TextView
    private lateinit var loginRoot: View
    private lateinit var passwordCaret: View
    private lateinit var passwordCaretSpacer: TextView
    private lateinit var passwordField: LoginImeField
    private lateinit var passwordFieldShell: View
    private lateinit var passwordText: TextView
    private lateinit var passwordToggle: ImageView
    private lateinit var recentActionOverlay: ConfirmActionOverlay
    /**
     * Null when no recent-server sheet is open; the sheet buttons then ignore clicks.
     */
    private var recentActionServer: RecentServer? = null
    private lateinit var recentRow: LinearLayout
    private lateinit var recentTitle: TextView
    private lateinit var serverNameCaret: View
    private lateinit var serverNameCaretSpacer: TextView
    private lateinit var serverNameField: LoginImeField
    private lateinit var serverNameLabel: TextView
    private lateinit var serverNameText: TextView
    private lateinit var settingsButton: View
    private lateinit var usernameCaret: View
    private lateinit var usernameCaretSpacer: TextView
    private lateinit var usernameField: LoginImeField
    private lateinit var usernameText: TextView
    private val backupFocusObserver: ViewTreeObserver.OnGlobalFocusChangeListener

    private fun bindViews() {
        loginRoot = findViewById(R.id.login_root)
        // The listener is registered on every call, so calling bindViews twice delivers each focus
        // change twice.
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
        // This runs after the address and server-name views above are assigned.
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
        recentActionOverlay.primary.setOnClickListener {
            // The server is read before the sheet is hidden, so the action keeps its target even
            // if hiding clears recentActionServer. A click with no target does nothing.
            val server = recentActionServer ?: return@setOnClickListener
            hideRecentActionSheet(restoreFocus = false)
            // Selection must come before connect() so the connection uses this server.
            viewModel.selectRecentServer(server)
            viewModel.connect()
        }
        recentActionOverlay.secondary.setOnClickListener {
            val server = recentActionServer ?: return@setOnClickListener
            hideRecentActionSheet(restoreFocus = false)
            viewModel.removeRecentServer(server)
        }
        // 动态备用项容器：插入到备用选项组之前（选项组的父级须为 LinearLayout）。
        val optionsHost = backupAddOption.parent as? ViewGroup
        backupDynamicContainer = LinearLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            orientation = LinearLayout.VERTICAL
            // Children of the container may draw outside its bounds.
            clipChildren = false
            clipToPadding = false
            // The container starts hidden and takes no space while it is empty.
            visibility = View.GONE
        }
        // The hard cast in the argument is reached only when the safe-cast receiver is a
        // LinearLayout, so it cannot throw. Otherwise the container is never attached and stays
        // GONE.
        optionsHost?.let { (it.parent as? LinearLayout)?.addView(backupDynamicContainer, (it.parent as LinearLayout).indexOfChild(it)) }

        // 备用项获得焦点时，按位置选中对应的备用地址。
        listOf(backupOptionMain, backupOptionDdns, backupOptionPublic).forEachIndexed { index, cell ->
            cell.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    // Cells map to addresses by position: cell 0 to the first address, cell 2 to
                    // the third. With only one address, focusing the second or third cell calls
                    // nothing. The state is read when focus arrives, not when the views are bound.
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
        // The panel is removed before its index is looked up, so credentialsRow's index is
        // measured without it and the panel lands directly before that row. Removing first is also
        // required because addView throws for a view that still has a parent. If credentialsRow is
        // not a child of formColumn, the index is -1 and the panel is appended at the end.
        formColumn.addView(errorRecoveryPanel, formColumn.indexOfChild(credentialsRow))
    }
}
