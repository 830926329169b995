/*
 * Splits a requested byte range into an ordered list of spans that alternate between Hole and
 * Cached with no gaps. The cached ranges are clipped, sorted and merged, and a cursor then walks
 * the merged list. It emits a Hole wherever the cursor is behind the next cached start, plus a
 * trailing Hole if coverage stops before the request's end. The closing checks make the spans tile
 * the request exactly and never put two spans of the same kind side by side.
 */
package com.quanebex.visink.core.player

internal object PlaybackCacheSpanPlanner {
    fun plan(
        requested: PlaybackByteRange,
        cachedRanges: Collection<PlaybackByteRange>,
    ): List<PlaybackCacheSpan> {
        // Clip cached ranges to the request, then merge overlapping or touching ones.
        val normalized = cachedRanges
            .mapNotNull { range -> range.intersection(requested) }
            .sortedWith(compareBy(PlaybackByteRange::startInclusive, PlaybackByteRange::endExclusive))
            .fold(mutableListOf<PlaybackByteRange>()) { merged, next ->
                val current = merged.lastOrNull()
                // The strict comparison merges touching ranges as well as overlapping ones, so
                // [0,10) and [10,20) become [0,20); otherwise two Cached spans would sit side by
                // side and fail the kind check.
                if (current == null || next.startInclusive > current.endExclusive) {
                    merged += next
                } else if (next.endExclusive > current.endExclusive) {
                    // A range that lies wholly inside the current one takes neither branch and is
                    // dropped.
                    merged[merged.lastIndex] = PlaybackByteRange(
                        startInclusive = current.startInclusive,
                        endExclusive = next.endExclusive,
                    )
                }
                merged
            }

        val spans = mutableListOf<PlaybackCacheSpan>()
        // Example: request [0,100) with cached [10,30), [20,40) and [60,100) merges to [10,40) and
        // [60,100), giving Hole [0,10), Cached [10,40), Hole [40,60) and Cached [60,100).
        var cursor = requested.startInclusive
        normalized.forEach { cached ->
            if (cursor < cached.startInclusive) {
                spans += PlaybackCacheSpan(
                    range = PlaybackByteRange(
                        startInclusive = cursor,
                        endExclusive = cached.startInclusive,
                    ),
                    kind = PlaybackCacheSpanKind.Hole,
                )
            }
            spans += PlaybackCacheSpan(
                range = cached,
                kind = PlaybackCacheSpanKind.Cached,
            )
            cursor = cached.endExclusive
        }
        if (cursor < requested.endExclusive) {
            spans += PlaybackCacheSpan(
                range = PlaybackByteRange(
                    startInclusive = cursor,
                    endExclusive = requested.endExclusive,
                ),
                kind = PlaybackCacheSpanKind.Hole,
            )
        }
        // A request with no cached ranges and start equal to end produces no spans, so this throws
        // IllegalStateException.
        check(spans.isNotEmpty())
        check(spans.first().range.startInclusive == requested.startInclusive)
        check(spans.last().range.endExclusive == requested.endExclusive)
        spans.zipWithNext().forEach { (left, right) ->
            check(left.range.endExclusive == right.range.startInclusive)
            check(left.kind != right.kind)
        }
        return spans
    }
}
