/*
 * Spots and removes caret-like marks that an input method puts into the search query. isCaretNoise
 * judges a whole text, while sanitize strips the marks from a query.
 */
package com.quanebex.visink.ui.search

/**
 * IME 为搜索框插入的伪装 caret（如「｜」 U+FF5C），不是内容文字。
 */
object SearchImeQuerySanitizer {

    /**
     * Returns true only if at least one caret mark is present and every other char is whitespace.
     * Null, empty, whitespace-only or any real character gives false.
     */
    fun isCaretNoise(text: CharSequence?): Boolean {
        if (text.isNullOrEmpty()) return false
        var hasInjectedCaret = false
        for (char in text) {
            when {
                char == ASCII_PIPE ||
                    char == BOX_VERTICAL ||
                    char == LEFT_BLOCK ||
                    char == FULLWIDTH_VERTICAL -> hasInjectedCaret = true

                char.isWhitespace() -> Unit
                else -> return false
            }
        }
        return hasInjectedCaret
    }

    fun sanitize(raw: String): String {
        if (raw.isEmpty()) return raw
        // When there is nothing to strip, the same string is returned without building a copy.
        if (!raw.any(::isInjectedCaret)) return raw
        return raw.filterNot(::isInjectedCaret)
    }

    /**
     * The ASCII pipe is not in this set, so sanitize keeps it even though isCaretNoise treats it
     * as caret noise.
     */
    private fun isInjectedCaret(ch: Char): Boolean =
        ch == FULLWIDTH_VERTICAL ||
            ch == BOX_VERTICAL ||
            ch == LEFT_BLOCK

    private const val FULLWIDTH_VERTICAL = '\uFF5C'
    private const val BOX_VERTICAL = '\u2502'
    private const val LEFT_BLOCK = '\u258F'
    private const val ASCII_PIPE = '|'
}
