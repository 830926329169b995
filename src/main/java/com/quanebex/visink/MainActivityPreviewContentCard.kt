/*
 * Lazily walks a home screen's cards in a fixed order: resume items, latest items, library views,
 * then each category row's items.
 */
package com.quanebex.visink

import com.quanebex.visink.core.content.ContentCard
import com.quanebex.visink.ui.HomePresentationData

private fun previewContentCards(home: HomePresentationData): Sequence<ContentCard> = sequence {
    yieldAll(home.resumeItems)
    yieldAll(home.latestItems)
    yieldAll(home.libraryViews)
    home.categoryRows.forEach { row -> yieldAll(row.items) }
}
