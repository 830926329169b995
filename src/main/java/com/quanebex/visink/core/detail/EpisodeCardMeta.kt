/*
 * Builds the meta line for an episode card: an optional dotted premiere date, then either the
 * minutes left or the full runtime, with the text taken from EpisodeCardMetaCopy. Ticks become
 * minutes by whole-number division.
 */
package com.quanebex.visink.core.detail

object EpisodeCardMeta {
    /**
     * 600,000,000 ticks make one minute, so 27,000,000,000 ticks give 45 minutes.
     */
    private const val TICKS_PER_MINUTE = 10_000_000L * 60L

    fun format(
        premiereDate: String?,
        runtimeTicks: Long,
        playbackPositionTicks: Long,
        copy: EpisodeCardMetaCopy
    ): String {
        val parts = buildList {
            formatPremiereDate(premiereDate)?.let(::add)
            val runtimeMinutes = (runtimeTicks / TICKS_PER_MINUTE).toInt()
            // Remaining time is shown only when playback has started and not reached the end. At
            // 9,000,000,000 of 27,000,000,000 ticks it is 30 minutes, and under one minute left
            // gives 0.
            if (playbackPositionTicks > 0L && runtimeTicks > playbackPositionTicks) {
                val remainingMinutes = ((runtimeTicks - playbackPositionTicks) / TICKS_PER_MINUTE).toInt()
                add(copy.remainingShort(remainingMinutes))
            } else if (runtimeMinutes > 0) {
                add(copy.minutes(runtimeMinutes))
            }
        }
        return parts.joinToString("")
    }

    fun formatPremiereDate(raw: String?): String? {
        val normalized = raw?.trim()?.take(10)?.takeIf { it.length == 10 } ?: return null
        val parts = normalized.split(*charArrayOf())
        if (parts.size != 3) return null
        if (parts[0].length != 4 || parts[1].length != 2 || parts[2].length != 2) return null
        if (!parts.all { it.all(Char::isDigit) }) return null
        return "${parts[0]}.${parts[1]}.${parts[2]}"
    }

    fun normalizedOverview(raw: String?): String? = ItemDetailText.normalizedOverview(raw)
}
