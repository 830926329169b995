package com.quanebex.visink.ui.login

import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import com.quanebex.visink.ui.common.ConfirmActionOverlay
import com.quanebex.visink.ui.navigation.AndroidRootNavigator

// This file shows part of the LoginActivity class. It covers key-event dispatch and
// D-pad focus routing among the address, username, and backup-address controls.
// Members used here but declared in other parts of the class:
//   val viewModel: LoginViewModel
//   private val runtime: VisInkRuntime
//   private val runtimeServices: ProviderRuntimeServices
//   private fun navigateBack()
//   private fun visibleBackupAddTarget(): View?
//   private fun backupRows(): List<TextView>
//   private fun View.requestLoginFocus(): Boolean
//   private fun ViewGroup.firstFocusableChild(): View?
//   private fun View.isInside(parentView: View): Boolean
//   private fun Int.isDpadDirection(): Boolean
class LoginActivity : AppCompatActivity() {
    private lateinit var loginRoot: View
    private lateinit var addressField: LoginImeField
    private lateinit var usernameField: LoginImeField
    private lateinit var connectingOverlay: View
    private lateinit var recentActionOverlay: ConfirmActionOverlay
    private lateinit var recentRow: LinearLayout
    private lateinit var backupSwitchChip: TextView
    private lateinit var backupExpandedRow: View
    private lateinit var backupRowEdit: TextView
    private lateinit var backupRowDelete: TextView
    private lateinit var backupAddOption: TextView
    private lateinit var backupAddButton: TextView
    private var backupInlineEditor: LoginImeField? = null
    private var backupAddInlineEditor: LoginImeField? = null

    private fun handleNavigation(state: LoginUiState) {
        if (state.connectedEvent == null) return
        // Consuming the event keeps a repeated state emission from navigating twice.
        viewModel.consumeConnectedEvent()
        runtimeServices.sessionClient.loadIdentity()?.let(runtime.accountAvatarResolver::invalidate)
        AndroidRootNavigator.authenticationSucceeded(this)
        @Suppress("DEPRECATION")
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val editing = currentEditingImeField()
        // While an IME field is editing, D-pad and Back keys go straight to default dispatch so
        // the field handles them. This check must stay ahead of the Back branch, or Back would
        // leave the screen mid-edit.
        if (editing != null && (event.keyCode.isDpadDirection() || event.keyCode == KeyEvent.KEYCODE_BACK)) {
            return super.dispatchKeyEvent(event)
        }
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed on both down and up, but navigateBack runs only on up, so one press
            // navigates once.
            if (event.action == KeyEvent.ACTION_UP) navigateBack()
            return true
        }
        // Only key-down events are rerouted. Key-up and repeat-free releases fall through
        // unchanged.
        if (event.action != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event)
        // The confirm overlay keeps its own D-pad navigation. The isInitialized guards cover keys
        // dispatched before the views are bound.
        if (::recentActionOverlay.isInitialized && recentActionOverlay.isVisible && event.keyCode.isDpadDirection()) {
            return super.dispatchKeyEvent(event)
        }
        // While connecting, every remaining key is swallowed.
        if (::connectingOverlay.isInitialized && connectingOverlay.visibility == View.VISIBLE) return true
        if (routeBackupFocus(event.keyCode) || routeAddressSwitchFocus(event.keyCode)) return true
        if (recoverFocusForDpad(event.keyCode)) return true
        return super.dispatchKeyEvent(event)
    }

    private fun recoverFocusForDpad(keyCode: Int): Boolean {
        if (!keyCode.isDpadDirection()) return false
        val current = currentFocus
        // Focus is recovered only when it is lost, meaning nothing is focused or the root or decor
        // view holds it.
        if (current != null && current != loginRoot && current != window.decorView) return false
        val target = recentRow.firstFocusableChild() ?: addressField
        return target.requestLoginFocus()
    }

    private fun currentEditingImeField(): LoginImeField? {
        var current: View? = currentFocus
        while (current != null) {
            // The parent chain is walked so that focus on a child inside the field still counts as
            // editing.
            if (current is LoginImeField && current.isEditing) return current
            current = current.parent as? View
        }
        return null
    }

    private fun routeAddressSwitchFocus(keyCode: Int): Boolean {
        val focus = currentFocus ?: return false
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (focus.isInside(addressField) && backupSwitchChip.isVisible && backupSwitchChip.isEnabled) {
                backupSwitchChip.isFocusableInTouchMode = true
                // Focus is requested after the current dispatch, and the key is consumed even if
                // focus never lands.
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

    private fun routeBackupFocus(keyCode: Int): Boolean {
        if (!keyCode.isDpadDirection() || !::backupExpandedRow.isInitialized) return false
        val state = viewModel.uiState.value
        if (!state.backupExpanded || !backupExpandedRow.isVisible) return false
        // Row views beyond the address count are ignored. With 3 addresses and 5 row views, only
        // rows 0 to 2 take part.
        val rows = backupRows().take(state.backupAddresses.size)
        val focus = currentFocus ?: return false
        val currentIndex = rows.indexOfFirst { row -> focus == row || focus.isInside(row) }
        // This is null when the focused id matches no address or its index has no row view.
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
                // From the edit, delete or editor controls, Up targets the row above the focused
                // address. With no focused address, index 0 has no row above it, so Up goes to the
                // chip.
                inEdit || inDelete || inEditor -> previousFocusableRow(rows, focusedIndex ?: 0) ?: backupSwitchChip
                inAdd || inAddBtn || inAddEditor -> rows.indices.reversed()
                    .firstNotNullOfOrNull { index -> focusableRowAt(rows, index) } ?: backupSwitchChip
                else -> null
            })
            KeyEvent.KEYCODE_DPAD_DOWN -> moveTo(when {
                inRow -> nextFocusableRow(rows, currentIndex)
                    ?: visibleBackupAddTarget() ?: usernameField
                // With no focused address, starting from lastIndex skips every row, so Down goes
                // to the add target or the username field.
                inEdit || inDelete || inEditor -> nextFocusableRow(rows, focusedIndex ?: rows.lastIndex)
                    ?: visibleBackupAddTarget() ?: usernameField
                inAdd || inAddBtn || inAddEditor -> usernameField
                else -> null
            })
            KeyEvent.KEYCODE_DPAD_LEFT -> moveTo(when {
                inDelete -> backupRowEdit.takeIf { it.isVisible }
                inEdit -> focusedIndex?.let { index -> focusableRowAt(rows, index) }
                inAddBtn -> visibleBackupAddTarget() ?: backupAddOption
                currentIndex == 0 -> backupSwitchChip
                currentIndex > 0 -> previousFocusableRow(rows, currentIndex) ?: backupSwitchChip
                else -> null
            })
            KeyEvent.KEYCODE_DPAD_RIGHT -> when {
                inRow && backupRowEdit.isVisible -> moveTo(backupRowEdit)
                inEdit && backupRowDelete.isVisible -> moveTo(backupRowDelete)
                inAdd || inAddEditor -> moveTo(backupAddButton.takeIf { it.isVisible })
                else -> false
            }
            else -> false
        }
    }

    private fun focusableRowAt(rows: List<TextView>, index: Int): TextView? =
        rows.getOrNull(index)?.takeIf { it.isVisible && it.isFocusable && it.isEnabled }

    private fun previousFocusableRow(rows: List<TextView>, index: Int): TextView? =
        (index - 1 downTo 0).firstNotNullOfOrNull { focusableRowAt(rows, it) }

    private fun nextFocusableRow(rows: List<TextView>, index: Int): TextView? =
        (index + 1 until rows.size).firstNotNullOfOrNull { focusableRowAt(rows, it) }

    /**
     * Returns true whenever the target is eligible, even if focus only lands on the posted retry.
     * False lets the caller fall through to default dispatch.
     */
    private fun moveTo(view: View?): Boolean {
        if (view == null || !view.isVisible || !view.isFocusable || !view.isEnabled) return false
        view.isFocusableInTouchMode = true
        if (!view.requestFocusFromTouch()) view.requestFocus()
        // Retry on the next frame if focus did not land immediately.
        if (currentFocus !== view) {
            view.post {
                // Recheck eligibility, since the view may be hidden or disabled by the next frame.
                if (view.isVisible && view.isFocusable && view.isEnabled) {
                    view.requestFocusFromTouch()
                    view.requestFocus()
                }
            }
        }
        return true
    }
}
