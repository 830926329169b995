/*
 * Wraps a nearly invisible EditText in a focusable LinearLayout that normally blocks descendant
 * focus, so D-pad focus lands on the container and not on the text input. A click or confirm key
 * calls enterEditMode, which lifts the barrier, pushes currentText into the EditText, records
 * editBaseText, focuses the EditText and shows the soft keyboard. Back, IME Done, dismissEditing
 * or the EditText losing focus put the barrier back. Outside edit mode the container moves focus
 * to its nextFocus ids itself; inside it, the EditText keeps D-pad focus. Typed text flows through
 * the TextWatcher into currentText and the onTextChanged listener, and setTextDirectly mutes that
 * path for writes made in code.
 */
package com.quanebex.visink.ui.login

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout

/**
 * Requests the system IME with a hidden EditText only while editing mode is explicitly scoped to
 * the field. Once the field loses focus, the EditText temporarily blocks focus so D-pad traversal
 * is routed to external targets instead of triggering implicit IME entry or self-refocusing.
 */
class LoginImeField @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {

    private var onTextChanged: ((String) -> Unit)? = null
    private var onFieldFocusChanged: ((Boolean) -> Unit)? = null

    /**
     * Text held when edit mode began. The first afterTextChanged reads it and then clears it, so
     * only the first change of an edit session can be merged with it.
     */
    private var editBaseText: String? = null
    private var syncingTextDirectly = false // 防止 setTextDirectly 触发 addTextChangedListener 的反向更新

    private val hiddenInput: EditText = object : EditText(context) {
        override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
            // Takes Back on release, before the IME consumes it, so one press leaves edit mode and
            // then notifies onImeBack. Back's down event and all other keys get the default
            // handling.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                leaveEditMode()
                onImeBack?.invoke()
                return true
            }
            return super.onKeyPreIme(keyCode, event)
        }

        override fun dispatchKeyEvent(event: KeyEvent): Boolean {
            // While editing, every D-pad direction is consumed here so focus cannot leave the
            // field. Left and right still reach the EditText to move the cursor, while up and down
            // are dropped.
            if (isEditing && isDpadDirection(event.keyCode)) {
                if (event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                    event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                ) {
                    super.dispatchKeyEvent(event)
                }
                return true
            }
            return super.dispatchKeyEvent(event)
        }

        override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
            if (isEditing && (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
                return true
            }
            return super.onKeyDown(keyCode, event)
        }
    }.apply {
        id = View.generateViewId()
        // The 1x1 size, null background, hidden cursor and near-zero alpha keep the EditText laid
        // out and able to take focus and the IME while it stays effectively invisible.
        layoutParams = LayoutParams(1, 1)
        background = null
        // NO_EXTRACT_UI stops the IME from opening a fullscreen extract editor. The Done action
        // reaches the editor-action listener set up in init.
        imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_ACTION_DONE
        isSingleLine = true
        setSelectAllOnFocus(false)
        setCursorVisible(false)
        alpha = 0.01f
    }

    private var currentText: String = ""
    /**
     * Edit mode has no flag of its own; it is defined by the hidden EditText holding focus.
     */
    internal val isEditing get() = hiddenInput.hasFocus()

    init {
        addView(hiddenInput)
        isFocusable = true
        isFocusableInTouchMode = true
        // With descendants blocked, focus search gives focus to the container instead of the
        // EditText, so D-pad navigation never starts text entry on its own.
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS

        // The container regains focus at the end of leaveEditMode. The keyboard is hidden again
        // here, and the listener is told about every gain or loss of focus.
        onFocusChangeListener = OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) hideSystemIme()
            onFieldFocusChanged?.invoke(hasFocus)
        }

        setOnClickListener { enterEditMode() }

        // 编辑结束，恢复焦点屏障
        hiddenInput.onFocusChangeListener = OnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                descendantFocusability = FOCUS_BLOCK_DESCENDANTS
            }
        }

        hiddenInput.addTextChangedListener(object : TextWatcher {
            private var replacesWholeText = false

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // True when the change replaces all current content, as when an IME commits a new
                // string over everything. For "abc" that means start 0 and count 3.
                replacesWholeText = start == 0 && count == (s?.length ?: 0)
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                if (syncingTextDirectly) return //setTextDirectly 来源，忽略，避免循环更新
                val raw = s?.toString() ?: ""
                val base = editBaseText
                // If the IME replaces the whole value at edit start with text that neither extends
                // nor truncates it, it is treated as new input and appended. With base "abc", raw "d" gives
                // "abcd". Raw "abcd" or "ab" is kept as is. An empty raw, such as from clearInput,
                // is never merged.
                val resolved = if (replacesWholeText && base != null && base.isNotEmpty() && raw.isNotEmpty() && !raw.startsWith(base) && !base.startsWith(raw)) {
                    base + raw
                } else raw
                // Cleared after the first change so later edits in the same session are never
                // merged.
                editBaseText = null
                if (resolved != raw) {
                    // Writes the merged text back with the watcher muted and updates currentText;
                    // the merged value is still reported below.
                    setTextDirectly(resolved)
                } else {
                    currentText = resolved
                }
                onTextChanged?.invoke(resolved)
            }
        })

        // Done ends edit mode before notifying, so the listener sees the container focused.
        hiddenInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                leaveEditMode()
                onImeDone?.invoke()
                true
            } else false
        }
    }

    var onImeBack: (() -> Unit)? = null
    private var onImeDone: (() -> Unit)? = null

    fun setOnTextChanged(listener: (String) -> Unit) { onTextChanged = listener }
    fun setOnFieldFocusChanged(listener: (Boolean) -> Unit) { onFieldFocusChanged = listener }
    fun setOnImeDone(listener: () -> Unit) { onImeDone = listener }

    var inputType: Int
        get() = hiddenInput.inputType
        set(inputType) {
            hiddenInput.inputType = inputType
        }

    /**
     * currentText is always updated, but the EditText is rewritten only when its content differs.
     * While the flag is set, afterTextChanged returns early, so no onTextChanged fires and
     * editBaseText is left as it is. The finally block clears the flag even if setText throws.
     */
    fun setTextDirectly(text: String) {
        currentText = text
        if (hiddenInput.text?.toString() != text) {
            syncingTextDirectly = true
            try {
                hiddenInput.setText(text)
                hiddenInput.setSelection(text.length)
            } finally {
                syncingTextDirectly = false
            }
        }
    }

    fun clearInput() {
        // Unlike setTextDirectly, this runs through the watcher, so currentText and the
        // onTextChanged listener both receive the empty value.
        hiddenInput.setText("")
    }

    fun dismissEditing() {
        leaveEditMode()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Copies all four nextFocus ids to the EditText once attached. After that, only up and
        // down are kept in sync by the overrides below.
        syncHiddenFocusTargets()
    }

    override fun setNextFocusUpId(nextFocusUpId: Int) {
        super.setNextFocusUpId(nextFocusUpId)
        hiddenInput.nextFocusUpId = nextFocusUpId
    }

    override fun setNextFocusDownId(nextFocusDownId: Int) {
        super.setNextFocusDownId(nextFocusDownId)
        hiddenInput.nextFocusDownId = nextFocusDownId
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // While editing, keys go to the default dispatch so the EditText handles them. Otherwise
        // manual navigation and confirm keys are tried first, and unhandled events fall through.
        if (isEditing) return super.dispatchKeyEvent(event)
        if (handleFieldKeyEvent(event)) return true
        return super.dispatchKeyEvent(event)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (isEditing) return super.onKeyDown(keyCode, event)
        if (handleFieldKeyEvent(event)) return true
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Moves focus on key-down to the configured neighbour only if the root view has it and it is
     * focusable, enabled and VISIBLE. Otherwise the event falls through to default focus search.
     * For example, DOWN with nextFocusDownId set to a visible, enabled button focuses that button
     * and returns true.
     */
    private fun handleFieldKeyEvent(event: KeyEvent?): Boolean {
        event ?: return false

        if (event.action == KeyEvent.ACTION_DOWN && isDpadDirection(event.keyCode)) {
            val nextId = when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> nextFocusUpId
                KeyEvent.KEYCODE_DPAD_DOWN -> nextFocusDownId
                KeyEvent.KEYCODE_DPAD_LEFT -> nextFocusLeftId
                KeyEvent.KEYCODE_DPAD_RIGHT -> nextFocusRightId
                else -> View.NO_ID
            }
            val targetView = if (nextId != NO_ID) rootView.findViewById<View>(nextId) else null
            if (targetView != null && targetView.isFocusable && targetView.isEnabled && targetView.visibility == VISIBLE) {
                val focused = if (isInTouchMode) targetView.requestFocusFromTouch() else targetView.requestFocus()
                // If the immediate request fails, both request forms are retried later from the
                // target's message queue.
                if (!focused) targetView.post { targetView.requestFocusFromTouch(); targetView.requestFocus() }
                return true
            }
        }

        if (event.action == KeyEvent.ACTION_UP) {
            // Confirm keys act on release only, so their down event falls through.
            if (isConfirmKey(event.keyCode)) { enterEditMode(); return true }
        }
        return false
    }

    private fun enterEditMode() {
        // The barrier must be lifted before requestFocus below, or FOCUS_BLOCK_DESCENDANTS would
        // keep focus from reaching the EditText.
        descendantFocusability = FOCUS_AFTER_DESCENDANTS
        setTextDirectly(currentText) // 同步 EditText，callback 已被 syncingTextDirectly 拦截
        // Set after the muted sync so the first real change is compared with this text.
        editBaseText = currentText
        hiddenInput.requestFocus()
        // Posted so the cursor moves to the end after the focus change has been processed.
        hiddenInput.post { hiddenInput.setSelection(hiddenInput.text?.length ?: 0) }
        showSystemIme()
    }

    private fun showSystemIme() {
        // Posted so showSoftInput runs after hiddenInput has taken focus, because
        // InputMethodManager only shows input for a focused view.
        post {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.showSoftInput(hiddenInput, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    private fun hideSystemIme() {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(hiddenInput.windowToken, 0)
    }

    /**
     * The order is: hide the keyboard, restore the barrier, drop EditText focus, then focus the
     * container so focus stays on the field instead of moving elsewhere.
     */
    internal fun leaveEditMode() {
        hideSystemIme()
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS
        if (hiddenInput.hasFocus()) hiddenInput.clearFocus()
        if (!isFocused) requestFocus()
    }

    private fun syncHiddenFocusTargets() {
        hiddenInput.nextFocusUpId = nextFocusUpId
        hiddenInput.nextFocusDownId = nextFocusDownId
        hiddenInput.nextFocusLeftId = nextFocusLeftId
        hiddenInput.nextFocusRightId = nextFocusRightId
    }

    private fun isConfirmKey(keyCode: Int): Boolean = keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
    internal fun isDpadDirection(keyCode: Int): Boolean = keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
}
