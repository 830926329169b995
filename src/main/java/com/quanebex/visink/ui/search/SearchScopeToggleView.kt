package com.quanebex.visink.ui.search

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.quanebex.visink.R

/** Focusable switch for searching all saved servers (checked) or only the current one. */
class SearchScopeToggleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatTextView(context, attrs) {
    init {
        isFocusable = true
        isClickable = true
        setChecked(false)
    }

    fun setChecked(checked: Boolean) {
        isActivated = checked
        text = context.getString(
            R.string.search_aggregate,
            context.getString(if (checked) R.string.search_aggregate_on else R.string.search_aggregate_off),
        )
    }
}
