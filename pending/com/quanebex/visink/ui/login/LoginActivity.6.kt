package com.quanebex.visink.ui.login

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import com.quanebex.visink.R

class LoginActivity : AppCompatActivity() {
    private lateinit var backupExpandedRow: View
    private lateinit var backupOptionMain: TextView
    private lateinit var backupOptionDdns: TextView
    private lateinit var backupOptionPublic: TextView
    private lateinit var backupDynamicContainer: LinearLayout
    private lateinit var backupIndicators: LinearLayout
    private lateinit var backupCurrentBadge: TextView
    private var backupInlineEditor: LoginImeField? = null
    private var backupAddInlineEditor: LoginImeField? = null
    private lateinit var backupRowActions: View
    private lateinit var backupRowEdit: TextView
    private lateinit var backupRowDelete: TextView
    private val backupDynamicRows = linkedMapOf<String, BackupRowBinding>()
    private var updatingBackupActions = false

    private fun renderBackupIndicators(addresses: List<LoginUiState.BackupAddress>) {
        backupIndicators.removeAllViews()
        addresses.forEachIndexed { index, address ->
            val dot = View(this)
            val size = dot.resources.getDimensionPixelSize(R.dimen.login_backup_dot_size)
            val params = LinearLayout.LayoutParams(size, size)
            // The gap goes only between dots, not before the first one.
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
        // With no addresses the empty indicator strip is hidden.
        backupIndicators.isVisible = addresses.isNotEmpty()
    }

    private fun backupRows(): List<TextView> {
        return backupRowBindings().map { it.text }
    }

    private fun focusedBackupBinding(state: LoginUiState): Pair<Int, BackupRowBinding>? {
        val focused = currentFocus ?: return null
        // Only rows backed by an address count, so a hidden fixed row with focus is never treated
        // as a focused address.
        val bindings = backupRowBindings().take(state.backupAddresses.size)
        val focusedIndex = bindings.indexOfFirst { binding ->
            focused === binding.text || focused.isInside(binding.frame)
        }
        // indexOfFirst gives -1 when nothing matches, and getOrNull(-1) turns that into null.
        return bindings.getOrNull(focusedIndex)?.let { focusedIndex to it }
    }

    private fun updateBackupActionsForCurrentFocus() {
        // Guards against re-entry while this update runs, and the finally block clears the flag
        // even if a step throws, so later focus changes are still handled.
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

    private fun syncBackupCurrentBadge(
        state: LoginUiState,
        focusedBinding: Pair<Int, BackupRowBinding>?
    ) {
        if (!::backupCurrentBadge.isInitialized) return
        val bindings = backupRowBindings().take(state.backupAddresses.size)
        val activeIndex = state.backupAddresses.indexOfFirst { it.isActive }
        val activeBinding = bindings.getOrNull(activeIndex)
        // The badge is positioned even when it ends up hidden.
        activeBinding?.frame?.let { moveBackupCurrentBadgeTo(it) }
        val focusedIndex = focusedBinding?.first ?: -1
        val editingActiveAddress = state.editingBackupId != null &&
            state.backupAddresses.getOrNull(activeIndex)?.id == state.editingBackupId
        // The badge is hidden when there is no active row, the list is collapsed, the active row
        // has focus, or the active address is being edited.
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

    private fun focusedBackupIdForAction(): String? {
        val state = viewModel.uiState.value
        val focused = currentFocus ?: return null
        // Returns an id only while focus is on the row actions themselves.
        if (focused !== backupRowEdit && focused !== backupRowDelete && !focused.isInside(backupRowActions)) return null
        // The actions view sits inside the frame of the row it serves, so its parent identifies
        // the target address.
        val actionFrame = backupRowActions.parent as? FrameLayout ?: return null
        val bindings = backupRowBindings().take(state.backupAddresses.size)
        val index = bindings.indexOfFirst { it.frame === actionFrame }
        return state.backupAddresses.getOrNull(index)?.id
    }

    private fun deleteFocusedBackup() {
        val state = viewModel.uiState.value
        val id = focusedBackupIdForAction() ?: return
        val deletedIndex = state.backupAddresses.indexOfFirst { it.id == id }
        // Stops when the id is gone or the delete is refused, so focus is left alone.
        if (deletedIndex < 0 || !viewModel.deleteBackup(id)) return
        val nextState = viewModel.uiState.value
        // Keeps the same position after deletion, or falls back to the new last row. Deleting
        // index 3 of 4 leaves lastIndex 2, so index 2 gets focus. With an empty list nothing is
        // focused.
        val nextIndex = deletedIndex.coerceAtMost(nextState.backupAddresses.lastIndex)
        nextState.backupAddresses.getOrNull(nextIndex)?.id?.let { nextId ->
            viewModel.focusBackup(nextId)
            requestBackupBodyFocus(nextId)
        }
    }

    private fun requestBackupBodyFocus(id: String) {
        // Posted so the lookup runs after the pending update, with the index taken from the state
        // at that time.
        backupExpandedRow.post {
            val services = viewModel.uiState.value
            val index = services.backupAddresses.indexOfFirst { it.id == id }
            val target = backupRows().getOrNull(index)
                ?.takeIf { it.isVisible && it.isEnabled }
                ?: return@post
            target.requestLoginFocus()
            // Retry once shortly after if the focus request did not take.
            if (currentFocus !== target) {
                // The retry checks visibility and enabled state again, because the row may have
                // been hidden in the meantime.
                target.postDelayed({
                    if (target.isVisible && target.isEnabled) target.requestLoginFocus()
                }, 32)
            }
        }
    }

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
        // Takes a copy of the keys so entries can be removed while iterating.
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
            // Moves a row only when its position differs, which keeps existing views in place when
            // the order is unchanged.
            if (container.indexOfChild(binding.frame) != desiredIndex) {
                container.removeView(binding.frame)
                container.addView(binding.frame, desiredIndex)
            }
            binding.text.text = address.url
        }
        container.isVisible = dynamicAddresses.isNotEmpty()
        val rowHeight = resources.getDimensionPixelSize(R.dimen.login_backup_row_height)
        val addHeight = resources.getDimensionPixelSize(R.dimen.login_backup_add_row_height)
        backupExpandedRow.layoutParams = backupExpandedRow.layoutParams.apply {
            // Every address counts, including the fixed ones. For example, 5 addresses with 48px
            // rows and a 56px add row give 5 × 48 + 56 = 296px.
            height = rowHeight * addresses.size + addHeight
        }
    }
}
