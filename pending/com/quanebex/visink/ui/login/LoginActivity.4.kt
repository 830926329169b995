package com.quanebex.visink.ui.login

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.quanebex.visink.R
import com.quanebex.visink.core.login.LoginBackResolution
import com.quanebex.visink.core.provider.RecentServer
import com.quanebex.visink.ui.common.ConfirmActionOverlay
import kotlinx.coroutines.launch

class LoginActivity : AppCompatActivity() {

    private lateinit var serverNameField: LoginImeField
    private lateinit var serverNameText: TextView
    private lateinit var serverNameCaretSpacer: TextView
    private lateinit var serverNameCaret: View
    private lateinit var addressField: LoginImeField
    private lateinit var addressText: TextView
    private lateinit var addressCaretSpacer: TextView
    private lateinit var addressCaret: View
    private lateinit var backupSwitchChip: TextView
    private lateinit var backupAddInlineEditor: LoginImeField
    private lateinit var backupAddOption: TextView
    private lateinit var usernameField: LoginImeField
    private lateinit var usernameText: TextView
    private lateinit var usernameCaretSpacer: TextView
    private lateinit var usernameCaret: View
    private lateinit var passwordField: LoginImeField
    private lateinit var passwordFieldShell: View
    private lateinit var passwordText: TextView
    private lateinit var passwordCaretSpacer: TextView
    private lateinit var passwordCaret: View
    private lateinit var passwordToggle: ImageView
    private lateinit var fieldErrorText: TextView
    private lateinit var recentActionOverlay: ConfirmActionOverlay
    private lateinit var btnConnect: TextView

    private var activeField: LoginUiState.Field? = null
    private var renderedRecentServers: List<RecentServer>? = null
    private var renderedVisualFixture: LoginUiState.VisualFixture? = null
    private var initialFocusApplied = false

    private fun navigateBack() {
        // Back closes layers in order: the recent-server overlay first, then the inline backup
        // editor, and only then the ViewModel. The isInitialized checks keep a back press that
        // arrives before the views are bound from crashing.
        if (this::recentActionOverlay.isInitialized && recentActionOverlay.isVisible) {
            hideRecentActionSheet(restoreFocus = true)
            return
        }
        if (this::backupAddInlineEditor.isInitialized && backupAddInlineEditor.visibility == View.VISIBLE) {
            hideBackupAddInlineEditor(discardDraft = true)
            // Posted so focus moves only after the hidden editor has left the queued UI work.
            backupAddOption.post { requestLoginFocus(backupAddOption) }
            return
        }
        // Snapshot taken before handleBack, because the focus target below depends on what was
        // open before the ViewModel closes it.
        val stateBeforeBack = viewModel.uiState.value
        when (viewModel.handleBack()) {
            LoginBackResolution.Consumed -> {
                if (stateBeforeBack.editingBackupId != null) {
                    val rowIndex = stateBeforeBack.backupAddresses.indexOfFirst {
                        it.id == stateBeforeBack.editingBackupId
                    }
                    // indexOfFirst returns -1 when the edited id is no longer in the list;
                    // getOrNull then yields null and focus is left unchanged.
                    backupRows().getOrNull(rowIndex)?.let { row -> row.post { requestLoginFocus(row) } }
                } else if (stateBeforeBack.backupExpanded) {
                    backupSwitchChip.post { requestLoginFocus(backupSwitchChip) }
                } else if (stateBeforeBack.connectStatus == LoginUiState.ConnectStatus.Error) {
                    addressField.post { requestLoginFocus(addressField) }
                } else if (stateBeforeBack.connectStatus == LoginUiState.ConnectStatus.Connecting) {
                    btnConnect.post { requestLoginFocus(btnConnect) }
                }
            }

            LoginBackResolution.NavigateBack -> {
                finish()
                // Fade transition replaces the default exit animation for this finish.
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }
        }
    }

    private fun observeState() {
        lifecycleScope.launch {
            // Collection stops below STARTED and restarts on return, so the latest state is
            // re-rendered after the screen comes back.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.uiState.collect { state ->
                    render(state)
                }
            }
        }
    }

    internal fun render(state: LoginUiState) {
        // Identity check, taken before renderedVisualFixture is updated below, so the focus reset
        // at the end still sees the change.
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
        // The recent list is rebuilt only when its contents differ by equality or the fixture
        // instance changes, not on every state emission.
        if (renderedRecentServers != state.recentServers || renderedVisualFixture !== state.visualFixture) {
            renderRecent(state)
            renderedRecentServers = state.recentServers
            renderedVisualFixture = state.visualFixture
        }
        renderError(state)
        renderCtas(state)
        renderConnectingOverlay(state)
        handleNavigation(state)
        // Clearing the flag before applyInitialFocusIfNeeded lets a new fixture get its initial
        // focus again.
        if (visualFixtureChanged) {
            initialFocusApplied = false
        }
        syncServerNameUpFocus(state)
        applyInitialFocusIfNeeded()
    }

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
        // An unfocused field always hides its caret; a focused one keeps whatever blink state it
        // has.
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
        addressField.setBackgroundResource(
            if (state.connectStatus == LoginUiState.ConnectStatus.Error) R.drawable.input_field_error_background
            else R.drawable.input_field_background,
        )
        // The activated state mirrors whether the backup list is expanded.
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
        passwordToggle.isSelected = state.passwordVisible
        updatePasswordShellFocus()
    }

    private fun updatePasswordShellFocus() {
        // Renders can run before the shell view is bound.
        if (!this::passwordFieldShell.isInitialized) return
        passwordFieldShell.isSelected = passwordField.hasFocus()
    }

    private fun reserveCaretSlot(caret: View, focused: Boolean) {
        // INVISIBLE rather than GONE keeps the caret's space in the layout, so text does not shift
        // when focus changes.
        caret.visibility = if (focused) View.VISIBLE else View.INVISIBLE
    }

    private fun updateCaretBlink(caret: View, field: LoginImeField) {
        if (!field.hasFocus()) {
            caret.visibility = View.INVISIBLE
            return
        }
        // Each call flips the caret, so a focused caret alternates between shown and hidden.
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
        // Emptiness is tested on raw, not display, so a masked empty password still shows the
        // placeholder.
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

}
