/*
 * Builds a text key under which playback markers are stored, so that all episodes of a series
 * share one key and each movie gets its own. key cuts an episode title at the first " · ", removes
 * season tokens, then normalizes the name. For movies it also appends a year, taken from the title
 * or else from productionYear.
 */
package com.quanebex.visink.core.player

import java.text.Normalizer
import java.util.Locale

object PlaybackMarkerIdentity {
    fun key(
        itemType: String,
        title: String,
        productionYear: Int? = null,
    ): String {
        val isEpisode = itemType.equals("Episode", ignoreCase = true)
        val raw = if (isEpisode) seriesNameFromTitle(title) else title
        val stripped = stripSeason(raw)
        val normalizedName = normalize(stripped)
        // An empty name still returns the bare prefix, so all unnamed items of one kind share a
        // key.
        if (normalizedName.isEmpty()) return if (isEpisode) "series:" else "movie:"
        if (isEpisode) return "series:$normalizedName"

        // A year in the title wins over productionYear; for example, "Heat (1995)" gives
        // "movie:heat (1995)" even when productionYear is 1996.
        val year = yearFrom(stripped) ?: productionYear?.takeIf { it in 1870..2100 }
        val normalized = if (year == null || normalizedName.contains(year.toString())) {
            normalizedName
        } else {
            "$normalizedName $year"
        }
        return "movie:$normalized"
    }

    internal fun seriesNameFromTitle(title: String): String {
        val clean = title.trim()
        val separator = clean.indexOf(" · ")
        return if (separator > 0) clean.substring(0, separator).trim() else clean
    }

    /**
     * Falls back to the trimmed input when stripping would leave nothing; for example, "Season 2"
     * alone stays "Season 2".
     */
    internal fun stripSeason(name: String): String {
        return normalize(
            CHINESE_SEASON.replace(
                SEASON_TOKEN.replace(name.trim(), " "),
                " ",
            ),
        ).ifEmpty { name.trim() }
    }

    internal fun yearFrom(name: String): Int? {
        // A year in parentheses takes priority; otherwise the last standalone 19xx or 20xx number
        // is used.
        PAREN_YEAR.find(name)?.groupValues?.getOrNull(1)?.toIntOrNull()?.let { return it }
        return TRAILING_YEAR.findAll(name).lastOrNull()?.groupValues?.getOrNull(1)?.toIntOrNull()
    }

    internal fun normalize(value: String): String =
        Normalizer.normalize(value.trim(), Normalizer.Form.NFKC)
            .replace(WHITESPACE, " ")
            .lowercase(Locale.ROOT)
            .trim()

    private val WHITESPACE = Regex("\\s+")
    private val SEASON_TOKEN = Regex("""(?i)(?:^|[\s·\-_])(?:season\s*\d+|s\d{1,2})(?=$|[\s·\-_])""")
    private val CHINESE_SEASON = Regex("""第[0-9０-９一二三四五六七八九十百两]+季""")
    private val PAREN_YEAR = Regex("""\(((?:19|20)\d{2})\)""")
    private val TRAILING_YEAR = Regex("""(?:^|[^\d])((?:19|20)\d{2})(?=[^\d]|$)""")
}
