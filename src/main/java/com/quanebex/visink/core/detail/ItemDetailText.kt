/*
 * Turns raw item description markup into one line of display text, or null when nothing visible is
 * left. normalizedOverview runs a fixed pipeline: entities are decoded (named ones in two passes,
 * then numeric), every tag becomes a space, invisible scalars are dropped and each run of
 * whitespace-like scalars collapses to one space, and then single spaces beside punctuation or
 * between CJK scalars are removed. The object keeps no mutable state; its regexes, punctuation
 * sets and code-point constants are read-only tables shared by these steps.
 */
package com.quanebex.visink.core.detail

object ItemDetailText {
    /**
     * Matches <br>, <br/> and closing </p> in any letter case, with spaces allowed inside the
     * brackets.
     */
    private val breakOrParagraphEnd = Regex(
        "(?i)<\\s*br\\s*/?\\s*>|</\\s*p\\s*>"
    )
    /**
     * Matches from a '<' to the next '>', whatever lies between, so decoded text in brackets is
     * treated as a tag too.
     */
    private val anyMarkupTag = Regex("<[^>]+>")
    private val numericEntity = Regex("&#(x[0-9a-fA-F]+|[0-9]+);")
    /**
     * Applied in list order with case-insensitive matching, so '&AMP;' and '&Nbsp;' decode as
     * well; every non-breaking or typographic space entity becomes an ordinary space.
     */
    private val htmlEntityReplacements = listOf(
        "&nbsp;" to " ",
        "&#160;" to " ",
        "&#xA0;" to " ",
        "&ensp;" to " ",
        "&emsp;" to " ",
        "&thinsp;" to " ",
        "&amp;" to "&",
        "&quot;" to "\"",
        "&#34;" to "\"",
        "&#39;" to "'",
        "&apos;" to "'",
        "&lt;" to "<",
        "&gt;" to ">",
    )
    /**
     * Code points after which a space is dropped, so '( a' becomes '(a'.
     */
    private val openingPunctuation = intArrayOf(
        0x28, 0x5B, 0x7B, 0xFF08, 0x3010, 0x300A, 0x300C, 0x300E,
    ).toHashSet()
    /**
     * Code points before which a space is dropped ('a ,' becomes 'a,'), and after which it is also
     * dropped when a CJK scalar follows.
     */
    private val closingPunctuation = intArrayOf(
        0xFF0C,
        0x3002,
        0xFF01,
        0xFF1F,
        0xFF1B,
        0xFF1A,
        0x3001,
        0x2C,
        0x2E,
        0x21,
        0x3F,
        0x3B,
        0x3A,
        0x25,
        0x29,
        0x5D,
        0x7D,
        0xFF09,
        0x3011,
        0x300B,
        0x300D,
        0x300F,
    ).toHashSet()

    /**
     * Returns null for null input or when nothing visible remains, e.g. "<p> </p>". Entities are
     * decoded before tags are stripped, so escaped markup such as "&lt;b&gt;" is removed as well.
     */
    fun normalizedOverview(raw: String?): String? {
        // A null input returns null at once, before any decoding.
        val decoded = raw?.let(::markupStripped) ?: return null
        // Trim removes the single trailing space that collapseBoundaries leaves when the text
        // ended in whitespace.
        val cleaned = collapseBoundaries(decoded)
            .trim()
        // Runs after collapsing and trimming, so each ordinary space it sees is single and has
        // non-space scalars on both sides.
        val normalized = removeTypographicWhitespace(cleaned)

        // An empty result, e.g. from '&nbsp;<br>', becomes null.
        return normalized.takeIf { it.isNotEmpty() }
    }

    private fun markupStripped(raw: String): String {
        val entityDecoded = decodeHtmlEntities(raw)
        // A tag becomes a space rather than nothing, so 'a<br>b' yields 'a b'; the extra spaces
        // this creates are collapsed later.
        val tagBoundaries = entityDecoded.replace(breakOrParagraphEnd, " ")

        return tagBoundaries.replace(anyMarkupTag, " ")
    }

    private fun decodeHtmlEntities(raw: String): String {
        var decoded = raw
        // Two passes so double-escaped entities (e.g. "&amp;nbsp;") are decoded as well.
        repeat(2) {
            htmlEntityReplacements.forEach { (entity, replacement) ->
                decoded = decoded.replace(
                    oldValue = entity,
                    newValue = replacement,
                    ignoreCase = true,
                )
            }
        }

        // Numeric entities go last, so '&amp;#65;' first becomes '&#65;' and then 'A'.
        return decodeNumericHtmlEntities(decoded)
    }

    private fun decodeNumericHtmlEntities(text: String): String {
        val matches = numericEntity.findAll(text).toList()
        if (matches.isEmpty()) return text
        val decoded = StringBuilder(text)
        // Replacing from the last match backwards keeps earlier match ranges valid when a
        // replacement shortens the text, e.g. "&#65;" (5 chars) becomes "A" (1 char).
        for (match in matches.asReversed()) {
            // Group 1 holds a token such as 'x41' or '65'; a leading x selects base 16 and is cut
            // off before parsing.
            val token = match.groupValues[1]
            val radix = if (token.startsWith("x", ignoreCase = true)) 16 else 10
            val digits = if (radix == 16) {
                token.substring(1)
            } else {
                token
            }
            // Digit strings too long for a Long make toLongOrNull return null, and that entity is
            // left as written.
            val codePoint = digits.toLongOrNull(radix) ?: continue
            // Values above the Unicode maximum or inside the surrogate block are not single
            // scalars, so those entities also stay as literal text.
            if (
                codePoint !in 0..Character.MAX_CODE_POINT.toLong() ||
                codePoint in Character.MIN_SURROGATE.toLong()..Character.MAX_SURROGATE.toLong()
            ) {
                continue
            }
            // The code point is written as one or two chars; '&#x1F600;' (9 chars) becomes a
            // surrogate pair.
            decoded.replace(
                match.range.first,
                match.range.last + 1,
                String(intArrayOf(codePoint.toInt()), 0, 1),
            )
        }
        return decoded.toString()
    }

    private fun collapseBoundaries(raw: String): String {
        val normalized = StringBuilder(raw.length)
        // True means the output is empty or ends in a space, so leading boundaries are dropped and
        // a run collapses to one space: ' a ' followed by a tab and ' b' gives 'a b'.
        var many = true
        var cursor = 0
        while (cursor < raw.length) {
            val codePoint = Character.codePointAt(raw, cursor)
            cursor += Character.charCount(codePoint)
            when {
                // Invisible scalars are tested first, so a scalar both predicates accept, such as
                // 0xFEFF, is removed without leaving a space; 'a', 0x200B, 'b' gives 'ab'.
                isInvisibleScalar(codePoint) -> Unit
                isOverviewBoundaryScalar(codePoint) -> {
                    if (!many) {
                        normalized.append(' ')
                        many = true
                    }
                }
                else -> {
                    normalized.appendCodePoint(codePoint)
                    many = false
                }
            }
        }

        return normalized.toString()
    }

    /**
     * Counts as a boundary the listed space constants, 0x2000..0x200A, 0x2028..0x2029, any scalar
     * in the space, line or paragraph separator, control or format categories, and any Java
     * whitespace or ISO control.
     */
    private fun isOverviewBoundaryScalar(codePoint: Int): Boolean =
        when {
            codePoint == StrictNoBreakSpace ||
                codePoint == OghamSpaceMark ||
                codePoint == NarrowNoBreakSpace ||
                codePoint == MediumMathematicalSpace ||
                codePoint == IdeographicSpace ||
                codePoint == ZeroWidthNoBreakSpace -> true
            codePoint in EnUnspec ||
                codePoint in LineToParagraphSeparator ->
                true
            else ->
                when (Character.getType(codePoint).toByte()) {
                    Character.SPACE_SEPARATOR,
                    Character.LINE_SEPARATOR,
                    Character.PARAGRAPH_SEPARATOR,
                    Character.CONTROL,
                    Character.FORMAT -> true
                    else -> Character.isWhitespace(codePoint) ||
                        Character.isISOControl(codePoint)
                }
        }

    private fun removeTypographicWhitespace(text: String): String {
        val scalars = codePointsOf(text)
        val normalized = StringBuilder(text.length)
        // Neighbours are read from the unmodified scalar array, so dropping one space never
        // changes the decision for another.
        scalars.forEachIndexed { index, codePoint ->
            val dropSpace = codePoint == OrdinarySpace &&
                shouldDropSpace(
                    previous = scalars.getOrNull(index - 1),
                    next = scalars.getOrNull(index + 1),
                )
            if (!dropSpace) {
                normalized.appendCodePoint(codePoint)
            }
        }
        return normalized.toString().trim()
    }

    private fun shouldDropSpace(
        previous: Int?,
        next: Int?,
    ): Boolean {
        // A space with no scalar on one side sits at the text edge and is dropped.
        if (previous == null || next == null) return true
        if (next in closingPunctuation || previous in openingPunctuation) return true
        // '好。 世' loses its space, while '。 a' keeps it because 'a' is not CJK.
        if (previous in closingPunctuation && next.isCjk) return true

        // A space between two CJK scalars is dropped ('你 好' becomes '你好'); one between Latin
        // letters stays.
        return previous.isCjk && next.isCjk
    }

    private fun codePointsOf(text: String): IntArray {
        // Sized by code-point count, so a surrogate pair fills one slot, not two.
        val scalars = IntArray(text.codePointCount(0, text.length))
        var cursor = 0
        var index = 0
        while (cursor < text.length) {
            val codePoint = Character.codePointAt(text, cursor)
            scalars[index] = codePoint
            cursor += Character.charCount(codePoint)
            index += 1
        }
        return scalars
    }

    /**
     * Every range uses until, so each End constant is the first code point outside its range.
     */
    private val Int.isCjk: Boolean
        get() =
            this in KanaStart until KanaEnd ||
                this in CjkExtensionAStart until CjkExtensionAEnd ||
                this in CjkStart until CjkEnd ||
                this in HangulStart until HangulEnd ||
                this in CjkCompatibilityStart until CjkCompatibilityEnd ||
                this in CjkSupplementStart until CjkSupplementEnd

    private fun isInvisibleScalar(codePoint: Int): Boolean =
        when {
            codePoint == SoftHyphen ||
                codePoint == MongolianVowelSeparator ||
                codePoint == ByteOrderMark ||
                codePoint == ObjectReplacementCharacter -> true
            // With until, these three ranges cover 0x200B..0x200F, 0x202A..0x202E and
            // 0x2060..0x206F.
            codePoint in ZeroWidthSpaceStart until ZeroWidthSpaceEnd -> true
            codePoint in BidirectionalStart until BidirectionalEnd -> true
            else -> codePoint in InvisibleFormatStart until InvisibleFormatEnd
        }

    private const val OrdinarySpace = 0x20
    private val EnUnspecRange = (0x2000..0x200A)
    private val EnUnspec = EnUnspecRange
    private val LineToParagraphSeparatorRange = (0x2028..0x2029)
    private val LineToParagraphSeparator = LineToParagraphSeparatorRange
    private const val SoftHyphen = 0x00AD
    private const val StrictNoBreakSpace = 0x00A0
    private const val OghamSpaceMark = 0x1680
    private const val MongolianVowelSeparator = 0x180E
    private val ZeroWidthSpaceStart = 0x200B
    private val ZeroWidthSpaceEnd = 0x2010
    private const val NarrowNoBreakSpace = 0x202F
    private val BidirectionalStart = 0x202A
    private val BidirectionalEnd = 0x202F
    private const val MediumMathematicalSpace = 0x205F
    private val InvisibleFormatStart = 0x2060
    private val InvisibleFormatEnd = 0x2070
    private const val IdeographicSpace = 0x3000
    private const val ZeroWidthNoBreakSpace = 0xFEFF
    private const val ByteOrderMark = 0xFEFF
    private const val ObjectReplacementCharacter = 0xFFFC
    private const val KanaStart = 0x3040
    private const val KanaEnd = 0x3100
    private const val CjkExtensionAStart = 0x3400
    private const val CjkExtensionAEnd = 0x4DC0
    private const val CjkStart = 0x4E00
    private const val CjkEnd = 0xA000
    private const val CjkSupplementStart = 0x20000
    private const val CjkSupplementEnd = 0x2FA20
    private const val CjkCompatibilityStart = 0xF900
    private const val CjkCompatibilityEnd = 0xFB00
    private const val HangulStart = 0xAC00
    private const val HangulEnd = 0xD7B0
}
