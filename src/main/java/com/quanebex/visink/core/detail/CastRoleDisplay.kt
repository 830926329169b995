/*
 * Decides whether a cast role label is shown. visibleRole trims the role, then hides it when it is
 * empty, when it is made only of self-reference tokens, or when it is written only in Latin
 * characters and the person's name contains a CJK ideograph. Otherwise it returns the trimmed
 * text.
 */
package com.quanebex.visink.core.detail

/** Filters redundant cast roles before showing the role label under an actor name. */
object CastRoleDisplay {

    /**
     * Self-referential role markers that usually echo the person's own name instead of
     * describing a fictional character.
     */
    private val SELF_TOKENS = setOf(
        "",
        "",
        "self",
        "himself",
        "herself",
        "themself",
        "themselves"
    )

    /**
     * A null result hides the label. For example, "  Himself " trims and lowercases to a
     * SELF_TOKENS entry, so it gives null. "Officer (voice)" is kept unless the person's name has
     * a character in 0x3400..0x9FFF.
     */
    fun visibleRole(role: String, personName: String): String? {
        val normalized = role.trim().removePrefix("").trim()
        if (normalized.isEmpty()) return null
        if (isSelfRole(normalized)) return null
        if (isLatinPhrase(normalized) && hasCjk(personName)) return null
        return normalized
    }

    private fun isSelfRole(value: String): Boolean {
        val tokens = value
            .split(*charArrayOf())
            .map { token -> token.trim().lowercase().removePrefix("").trim() }
            .filter { token -> token.isNotEmpty() }

        // Without this guard, all() on an empty list would return true and wrongly hide the role.
        if (tokens.isEmpty()) return false
        return tokens.all { token -> token in SELF_TOKENS }
    }

    private fun isLatinPhrase(value: String): Boolean =
        value.all { char ->
            char.isWhitespace() ||
                char.isDigit() ||
                char in 'A'..'Z' ||
                char in 'a'..'z' ||
                char == '-' ||
                char == '\'' ||
                char == '.' ||
                char == '·' ||
                char == '(' ||
                char == ')'
        } && value.any { char -> char.isLetter() }

    private fun hasCjk(value: String): Boolean =
        value.any { char -> char.code in 0x3400..0x9FFF }
}
