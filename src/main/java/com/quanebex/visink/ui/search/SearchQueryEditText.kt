package com.quanebex.visink.ui.search

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.inputmethod.BaseInputConnection
import androidx.appcompat.widget.AppCompatEditText

/** Query field that lets the host see keys before the IME and strips IME-injected caret marks. */
class SearchQueryEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle,
) : AppCompatEditText(context, attrs, defStyleAttr) {
    private var onPreImeKey: ((Int, KeyEvent) -> Boolean)? = null

    fun setOnPreImeKey(listener: (keyCode: Int, event: KeyEvent) -> Boolean) {
        onPreImeKey = listener
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean =
        onPreImeKey?.invoke(keyCode, event) == true || super.onKeyPreIme(keyCode, event)

    /** Commits any pending IME composition as plain text, then removes injected caret marks. */
    fun finishCompositionAndSanitize() {
        val editable = text ?: return
        BaseInputConnection.removeComposingSpans(editable)
        val raw = editable.toString()
        val sanitized = SearchImeQuerySanitizer.sanitize(raw)
        if (sanitized != raw) editable.replace(0, editable.length, sanitized)
    }
}
