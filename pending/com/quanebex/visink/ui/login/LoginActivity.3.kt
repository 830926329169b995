package com.quanebex.visink.ui.login

import android.content.Intent
import android.text.InputType
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.quanebex.visink.MainActivity

class LoginActivity : AppCompatActivity() {
    private lateinit var addressCaret: View
    private lateinit var addressField: LoginImeField
    private lateinit var backupAddButton: TextView
    private var backupAddEditing: Boolean = false
    private lateinit var backupAddOption: TextView
    private lateinit var backupExpandedRow: View
    private lateinit var backupOptionDdns: TextView
    private lateinit var backupOptionMain: TextView
    private lateinit var backupOptionPublic: TextView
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
    private lateinit var passwordCaret: View
    private lateinit var passwordField: LoginImeField
    private lateinit var passwordToggle: ImageView
    private lateinit var serverNameCaret: View
    private lateinit var serverNameField: LoginImeField
    private lateinit var settingsButton: View
    private lateinit var usernameCaret: View
    private lateinit var usernameField: LoginImeField
    /**
     * registerForActivityResult must run before the activity is started, which a property
     * initializer guarantees. The returned result is ignored.
     */
    private val settingsLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }
    private var backupAddDraft: String = ""

    private fun wireFields() {
        serverNameField.inputType = InputType.TYPE_CLASS_TEXT
        serverNameField.setOnFieldFocusChanged { focused ->
            if (focused) viewModel.setActiveField(LoginUiState.Field.ServerName)
            reserveCaretSlot(serverNameCaret, focused)
        }
        serverNameField.setOnTextChanged {
            // Each edit also marks this field active, so the active field follows typing and not
            // only focus callbacks.
            viewModel.setActiveField(LoginUiState.Field.ServerName)
            viewModel.setServerName(it)
        }
        serverNameField.setOnImeDone {
            // The focus request is posted so it runs after the IME action has been handled, not
            // during it.
            serverNameField.post { serverNameField.requestLoginFocus() }
        }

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

        passwordField.inputType =
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        passwordField.setOnFieldFocusChanged { focused ->
            if (focused) viewModel.setActiveField(LoginUiState.Field.Password)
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
        // The shell is refreshed on the toggle's focus changes too, so it updates when focus moves
        // between the field and the toggle.
        passwordToggle.setOnFocusChangeListener { _, _ -> updatePasswordShellFocus() }
        passwordToggle.setOnClickListener {
            viewModel.togglePasswordVisible()
        }
    }

    private fun wireChips() {
        chipHttp.setOnClickListener { viewModel.setProtocol(LoginUiState.Protocol.Http) }
        chipHttps.setOnClickListener { viewModel.setProtocol(LoginUiState.Protocol.Https) }
        chipClear.setOnClickListener {
            viewModel.clearAddress()
            addressField.post { addressField.requestLoginFocus() }
        }
        backupSwitchChip.setOnClickListener {
            viewModel.toggleBackupExpanded()
            // State is read after the toggle, so backupExpanded is the new value. Collapsing
            // returns focus to the chip itself.
            val state = viewModel.uiState.value
            if (!state.backupExpanded) {
                backupSwitchChip.post { backupSwitchChip.requestLoginFocus() }
                return@setOnClickListener
            }
            // Focus the row of the focused backup, else the first row, else the add option.
            val focusedIndex = state.backupAddresses.indexOfFirst { it.id == state.focusedBackupId }
            val target = if (state.backupAddresses.isEmpty()) {
                backupAddOption
            } else {
                // indexOfFirst gives -1 when focusedBackupId matches no address, so the index is
                // coerced to 0. If backupRows() has no row at that index, the first row is used,
                // then the add option.
                backupRows().getOrNull(focusedIndex.coerceAtLeast(0))
                    ?: backupRows().firstOrNull()
                    ?: backupAddOption
            }
            target.post { target.requestLoginFocus() }
        }
        backupOptionMain.setOnClickListener {
            // Indices 0, 1 and 2 are fixed to the main, DDNS and public options. Focus then
            // returns to the switch chip.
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
        backupRowEdit.setOnClickListener {
            // Does nothing when no backup is focused.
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
        backupAddButton.setOnClickListener {
            // When the add editor is closed, this opens it through the add option's own click
            // handler, so both entry points share one path.
            if (backupAddEditing) {
                commitBackupAddInlineEditor()
            } else {
                backupAddOption.performClick()
            }
        }
    }

    private fun wireActions() {
        settingsButton.setOnClickListener {
            settingsLauncher.launch(MainActivity.createSettingsIntent(this))
        }
        btnSave.setOnClickListener {
            // Pending edits are flushed before saving. The inline backup edit is committed first,
            // then any open add-editor text is pushed as the draft, so saveCurrentServer sees text
            // that is still only in the editors.
            commitPendingBackupInlineEdit()
            if (backupAddEditing) {
                // The add draft lives only on the activity until this point. It reaches the view
                // model only on save.
                viewModel.setBackupDraft(backupAddDraft)
            }
            viewModel.saveCurrentServer()
        }
        btnConnect.setOnClickListener { viewModel.connect() }
        btnCancel.setOnClickListener { navigateBack() }
        btnDiagnostics.setOnClickListener { showDiagnostics() }
        btnErrorDiagnostics.setOnClickListener { viewModel.useNextRecoveryBackup() }
    }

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

}
