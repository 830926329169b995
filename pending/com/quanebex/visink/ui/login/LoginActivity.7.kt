package com.quanebex.visink.ui.login

import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.quanebex.visink.R

class LoginActivity : AppCompatActivity() {
    private var backupAddEditing: Boolean = false
    private var backupAddInlineEditor: LoginImeField? = null
    private var backupAddInlineText: TextView? = null
    private lateinit var backupAddOption: TextView
    private lateinit var backupCurrentBadge: TextView
    private var backupInlineEditor: LoginImeField? = null
    private var backupInlineEditorId: String? = null
    private var backupInlineEditorText: TextView? = null
    private lateinit var backupRowActions: View
    private lateinit var backupRowDelete: TextView
    private lateinit var backupRowEdit: TextView
    private lateinit var backupSwitchChip: TextView
    private var backupInlineDraft: String = ""
    private var backupAddDraft: String = ""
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
            // A generated id lets other views point their nextFocus ids at this row.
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
            // The end padding keeps the URL text clear of the actions that moveBackupActionsTo
            // places inside this container.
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
            // Posted so the focus move runs after the click has been handled.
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

    private fun moveBackupActionsTo(row: TextView) {
        val container = row.parent as? FrameLayout ?: return
        val parent = backupRowActions.parent as? ViewGroup
        // A view can have only one parent, so it is removed from the old container before being
        // added here, keeping its original layout params.
        if (parent !== container) {
            val params = backupRowActions.layoutParams
            parent?.removeView(backupRowActions)
            container.addView(backupRowActions, params)
        }
        // Left from Edit returns to the row text; left from Delete returns to Edit.
        backupRowEdit.nextFocusLeftId = row.id
        backupRowDelete.nextFocusLeftId = backupRowEdit.id
    }

    private fun moveBackupCurrentBadgeTo(target: FrameLayout) {
        val parent = backupCurrentBadge.parent as? ViewGroup
        if (parent === target) return
        val params = backupCurrentBadge.layoutParams
        parent?.removeView(backupCurrentBadge)
        target.addView(backupCurrentBadge, params)
    }

    private fun renderBackupInlineEditor(state: LoginUiState, rows: List<TextView>) {
        val editingId = state.editingBackupId
        // With no row being edited, the editor is dismissed, detached and every reference to it
        // cleared.
        if (editingId == null) {
            backupInlineEditor?.dismissEditing()
            (backupInlineEditor?.parent as? ViewGroup)?.removeView(backupInlineEditor)
            backupInlineEditor = null
            backupInlineEditorText = null
            backupInlineEditorId = null
            return
        }

        val index = state.backupAddresses.indexOfFirst { it.id == editingId }
        // A missing id gives index -1, which getOrNull turns into null, so nothing is shown.
        val anchor = rows.getOrNull(index) ?: return
        val container = anchor.parent as? FrameLayout ?: return

        // The editor is rebuilt only when another row starts editing or the editor is no longer
        // inside this row's container. Otherwise the existing editor and its draft are kept, so a
        // re-render does not reset typed text.
        if (backupInlineEditorId != editingId || backupInlineEditor?.parent !== container) {
            (backupInlineEditor?.parent as? ViewGroup)?.removeView(backupInlineEditor)
            backupInlineEditorId = editingId
            // The draft is seeded from the stored address only on rebuild; later renders reuse
            // whatever was typed.
            backupInlineDraft = state.backupAddresses[index].url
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

        backupInlineEditorText?.text = backupInlineDraft
        backupInlineEditor?.setTextDirectly(backupInlineDraft)
        backupInlineEditor?.apply {
            // Up goes to the nearest visible row above, or the switch chip when none; down goes to
            // the nearest visible row below, or the add option.
            nextFocusUpId = (index - 1 downTo 0)
                .mapNotNull { rows.getOrNull(it)?.takeIf { row -> row.visibility == View.VISIBLE }?.id }
                .firstOrNull() ?: backupSwitchChip.id
            nextFocusDownId = ((index + 1) until rows.size)
                .mapNotNull { rows.getOrNull(it)?.takeIf { row -> row.visibility == View.VISIBLE }?.id }
                .firstOrNull() ?: backupAddOption.id
            visibility = View.VISIBLE
        }
    }

    private fun focusBackupInlineEditor() {
        backupInlineEditor?.let {
            it.requestLoginFocus()
            it.performClick()
        }
    }

    /**
     * Defaults to the row whose editor is open; does nothing when there is none or the state is no
     * longer editing that id.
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
            // Index 0 puts the editor first among the container's children, drawn beneath the
            // later ones.
            container.addView(editor, 0)
        }
        anchor.visibility = View.GONE
        backupAddInlineText?.text = ""
        backupAddInlineEditor?.apply {
            // Only rows holding an address are considered; up goes to the last visible one, or the
            // switch chip when the list is empty.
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

    fun commitBackupAddInlineEditor() {
        if (!backupAddEditing) return
        // A blank local draft falls back to the draft kept in the view model.
        val localizedDraft = backupAddDraft.ifBlank {
            viewModel.uiState.value.backupDraftInput
        }
        // An empty entry just closes the editor and returns focus to the add option.
        if (localizedDraft.isBlank()) {
            hideBackupAddInlineEditor(discardDraft = true)
            backupAddOption.post { backupAddOption.requestLoginFocus() }
            return
        }
        val appended = viewModel.appendBackup(localizedDraft)
        // When the append is refused, the editor stays open with its draft so the entry can be
        // corrected.
        if (!appended) return
        hideBackupAddInlineEditor(discardDraft = true)
        backupAddOption.post { backupAddOption.requestLoginFocus() }
    }

    private fun hideBackupAddInlineEditor(discardDraft: Boolean) {
        backupAddEditing = false
        if (discardDraft) {
            backupAddDraft = ""
            // The view model draft is cleared only when it holds text, avoiding a redundant
            // update.
            if (viewModel.uiState.value.backupDraftInput.isNotEmpty()) {
                viewModel.setBackupDraft("")
            }
        }
        backupAddInlineEditor?.apply {
            dismissEditing()
            // The hidden editor is made unfocusable so focus search skips it; the add option is
            // restored in its place.
            isFocusable = false
            visibility = View.GONE
        }
        backupAddOption.visibility = View.VISIBLE
        backupAddOption.isFocusable = true
    }

}
