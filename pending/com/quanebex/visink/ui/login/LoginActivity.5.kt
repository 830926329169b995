package com.quanebex.visink.ui.login

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.quanebex.visink.R

class LoginActivity : AppCompatActivity() {
    private lateinit var addressCaret: View
    private lateinit var addressField: LoginImeField
    private lateinit var addressText: TextView
    private lateinit var backupAddButton: TextView
    private var backupAddEditing = false
    private var backupAddDraft: String? = null
    private var backupAddInlineEditor: LoginImeField? = null
    private var backupAddInlineText: TextView? = null
    private lateinit var backupAddOption: TextView
    private lateinit var backupAvailableText: TextView
    private lateinit var backupCollapsedRow: View
    private lateinit var backupCurrentText: TextView
    private lateinit var backupExpandedRow: View
    private lateinit var backupRowDelete: TextView
    private lateinit var backupRowEdit: TextView
    private lateinit var backupSwitchChip: TextView
    private lateinit var chipClear: TextView
    private lateinit var chipHttp: TextView
    private lateinit var chipHttps: TextView
    private lateinit var imeHint: TextView
    private lateinit var passwordField: LoginImeField
    private lateinit var recentRow: LinearLayout
    private lateinit var recentTitle: TextView
    private lateinit var serverNameLabel: TextView
    private lateinit var usernameField: LoginImeField

    private fun bindAddressTextMaxWidth() {
        // Keeps the address text from running under the icon and the caret.
        addressField.addOnLayoutChangeListener { view, _, _, _, _, _, _, _, _ ->
            val caretParams = addressCaret.layoutParams as ViewGroup.MarginLayoutParams
            val textParams = addressText.layoutParams as ViewGroup.MarginLayoutParams
            val caretReserve = caretParams.width + caretParams.marginStart
            val iconWidth = resources.getDimensionPixelSize(R.dimen.login_address_icon_size)
            // Example: a width of 600 with 24 padding on each side, a 40 icon, a 12 text margin
            // and a 20+8 caret leaves 600-48-40-12-28 = 472.
            val available = view.width - view.paddingStart - view.paddingEnd -
                iconWidth - textParams.marginStart - caretReserve
            // The inequality check matters because assigning maxWidth triggers another layout
            // pass, which fires this listener again. A non-positive width is skipped so the text
            // is never squeezed to nothing.
            if (available > 0 && addressText.maxWidth != available) {
                addressText.maxWidth = available
            }
        }
    }

    private fun renderChips(state: LoginUiState) {
        chipHttp.isSelected = false
        chipHttps.isSelected = false
        chipClear.isEnabled = state.addressInput.isNotBlank()
        chipClear.alpha = if (state.addressInput.isBlank()) 0.5f else 1f
    }

    private fun renderDesignState(state: LoginUiState) {
        recentTitle.text = getString(R.string.login_recent_title)
        recentRow.visibility = View.VISIBLE
        serverNameLabel.visibility = View.VISIBLE
    }

    private fun renderBackupState(state: LoginUiState) {
        backupSwitchChip.isSelected = state.backupExpanded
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
        backupCollapsedRow.visibility = if (state.visualState == LoginUiState.VisualState.Idle) {
            View.VISIBLE
        } else {
            View.GONE
        }
        val hasBackup = state.backupAddresses.isNotEmpty()
        // When no address is active, indexOfFirst returns -1. That is coerced to 0, so the first
        // entry is shown as the main one.
        val activeIndex = state.backupAddresses.indexOfFirst { it.isActive }.coerceAtLeast(0)
        backupCurrentText.text = if (hasBackup) {
            val current = if (activeIndex == 0) {
                getString(R.string.login_backup_main_label)
            } else {
                // Backups are labelled by their list index, so index 2 reads as backup 2.
                getString(R.string.login_backup_backup_label, activeIndex)
            }
            getString(R.string.login_backup_current_format, current)
        } else {
            getString(R.string.login_backup_current_empty)
        }
        // Every address except one counts as available. Three addresses give 2, and an empty list
        // gives 0 rather than -1.
        val availableCount = (state.backupAddresses.size - 1).coerceAtLeast(0)
        backupAvailableText.text = resources.getQuantityString(
            R.plurals.login_backup_available_backups,
            availableCount,
            availableCount,
        )
        renderBackupIndicators(state.backupAddresses)

        backupExpandedRow.visibility = if (state.backupExpanded) View.VISIBLE else View.GONE
        syncDynamicBackupRows(state.backupAddresses)
        // Taking at most one binding per address keeps the index lookup below within the list
        // bounds.
        val rows = backupRowBindings().take(state.backupAddresses.size)
        val rowViews = rows.map { it.text }
        rows.forEachIndexed { index, row ->
            val item = state.backupAddresses[index]
            // The row under edit is hidden while the inline editor takes its place.
            row.text.visibility = if (state.editingBackupId == item.id) View.GONE else View.VISIBLE
            row.text.text = item.url
            row.text.isSelected = false
            row.radio.setBackgroundResource(
                if (item.isActive) R.drawable.login_backup_radio_active else R.drawable.login_backup_radio_idle,
            )
            // A focused row reserves room for its actions before an active row reserves room for
            // its badge.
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
            // The first row moves up to the switch chip and the last row moves down to the add
            // option, so the chain has no dead ends.
            row.text.nextFocusUpId = rowViews.getOrNull(index - 1)?.id ?: backupSwitchChip.id
            row.text.nextFocusDownId = rowViews.getOrNull(index + 1)?.id ?: backupAddOption.id
            row.text.nextFocusRightId = backupRowEdit.id
        }
        backupSwitchChip.nextFocusDownId = rowViews.firstOrNull()?.id ?: backupAddOption.id
        backupAddOption.nextFocusUpId = rowViews.lastOrNull()?.id ?: backupSwitchChip.id
        backupAddOption.nextFocusDownId = R.id.username_field
        backupAddOption.nextFocusRightId = backupAddButton.id
        backupAddButton.nextFocusLeftId = backupAddOption.id
        backupAddButton.nextFocusUpId = backupAddOption.id
        backupAddButton.nextFocusDownId = R.id.username_field
        updateBackupActionsForCurrentFocus()
        // Delete stays disabled unless at least two addresses exist, so a single remaining address
        // cannot be removed.
        backupRowDelete.isEnabled = state.backupAddresses.size > 1
        backupRowDelete.alpha = if (backupRowDelete.isEnabled) 1f else 0.45f
        // The draft is pushed into the inline editor only when it differs from what the editor
        // already holds. Otherwise typing would be overwritten on every render.
        if (backupAddEditing && backupAddDraft != state.backupDraftInput) {
            backupAddDraft = state.backupDraftInput
            backupAddInlineText?.text = state.backupDraftInput
            backupAddInlineEditor?.setTextDirectly(state.backupDraftInput)
        }
        renderBackupInlineEditor(state, rowViews)
        // Collapsing the panel closes the inline editor but keeps its draft.
        if (!state.backupExpanded && backupAddEditing) {
            hideBackupAddInlineEditor(discardDraft = false)
        }
        // This runs last because it reads the row and editor visibility set above.
        syncBackupAdjacentFocus(state)
    }

    private fun visibleBackupAddTarget(): View? {
        val inlineEditor = backupAddInlineEditor
        return when {
            inlineEditor?.isShown == true && inlineEditor.isFocusable -> inlineEditor
            backupAddOption.isShown && backupAddOption.isFocusable -> backupAddOption
            else -> null
        }
    }

    private fun syncBackupAdjacentFocus(state: LoginUiState) {
        // This returns early when the views are not bound yet.
        if (!::usernameField.isInitialized) return
        if (!state.backupExpanded) {
            addressField.nextFocusDownId = R.id.username_field
            usernameField.nextFocusUpId = R.id.address_field
            passwordField.nextFocusUpId = R.id.address_field
            return
        }
        val rows = backupRows()
            .take(state.backupAddresses.size)
            .filter { it.visibility == View.VISIBLE }
        val addTarget = visibleBackupAddTarget()
        val firstTarget = rows.firstOrNull() ?: addTarget ?: backupSwitchChip
        // Moving up from the form lands on the add target first, since it sits below the rows.
        // Moving down from the address field starts at the first row.
        val lastTarget = addTarget ?: rows.lastOrNull() ?: backupSwitchChip
        addressField.nextFocusDownId = firstTarget.id
        usernameField.nextFocusUpId = lastTarget.id
        passwordField.nextFocusUpId = lastTarget.id
        backupAddOption.nextFocusDownId = R.id.username_field
        backupAddButton.nextFocusDownId = R.id.username_field
    }

}
