package com.quanebex.visink.core.player

/**
 * Per-item skip markers and chapters: which skip prompt applies at a position, and whether a
 * segment's automatic skip was already used (once per segment kind and item).
 */
class PlaybackFeatureSessionCoordinator {
    var enhancements: PlaybackEnhancements = PlaybackEnhancements()
        private set
    private val autoSkipped = mutableSetOf<PlaybackSkippableSegmentKind>()

    fun load(enhancements: PlaybackEnhancements) {
        this.enhancements = enhancements
        autoSkipped.clear()
    }

    fun skipPresentation(positionMs: Long): PlaybackSkipPresentation? {
        val intro = enhancements.intro
        if (intro != null && positionMs >= intro.startMs && positionMs < intro.endMs) {
            return PlaybackSkipPresentation(PlaybackSkippableSegmentKind.Intro, intro.endMs, intro.endMs - positionMs)
        }
        val outro = enhancements.outro
        if (outro != null && positionMs >= outro.startMs && positionMs < outro.endMs) {
            return PlaybackSkipPresentation(PlaybackSkippableSegmentKind.Outro, outro.endMs, outro.endMs - positionMs)
        }
        return null
    }

    /** True only the first time for a kind, until the next load. */
    fun consumeAutoSkip(kind: PlaybackSkippableSegmentKind): Boolean = autoSkipped.add(kind)

    /** The next chapter after the position, or the one before the current chapter; null at either end. */
    fun chapterTarget(positionMs: Long, forward: Boolean): PlaybackChapterMarker? {
        val chapters = enhancements.chapters.sortedBy { it.startMs }
        return if (forward) {
            chapters.firstOrNull { it.startMs > positionMs }
        } else {
            chapters.filter { it.startMs <= positionMs }.dropLast(1).lastOrNull()
        }
    }
}
