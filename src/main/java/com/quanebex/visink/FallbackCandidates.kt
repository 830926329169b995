package com.quanebex.visink

import com.quanebex.visink.core.content.ContentCard
import com.quanebex.visink.ui.HomePresentationData

// Resume items first, then latest items, then every category row in order.
internal fun fallbackCandidates(home: HomePresentationData): Sequence<ContentCard> =
    sequence {
        // The sequence is lazy, so later rows are read only on demand, and duplicates are kept.
        yieldAll(home.resumeItems)
        yieldAll(home.latestItems)
        home.categoryRows.forEach { row -> yieldAll(row.items) }
    }
