package com.quanebex.visink.ui.search

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** One line of per-server hit counts, each led by a dot in the server's colour. */
class SearchServerBreakdownView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatTextView(context, attrs) {
    fun setEntries(entries: List<SearchServerBreakdownVisual>) {
        val line = SpannableStringBuilder()
        entries.forEachIndexed { index, entry ->
            if (index > 0) line.append("   ")
            val dotStart = line.length
            line.append("● ")
            line.setSpan(ForegroundColorSpan(entry.color), dotStart, dotStart + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            line.append(entry.serverName).append(' ').append(entry.count.toString())
        }
        text = line
    }
}
