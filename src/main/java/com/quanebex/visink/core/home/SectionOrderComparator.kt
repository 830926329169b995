package com.quanebex.visink.core.home

// Sections whose folder has no known position are sorted last.
class SectionOrderComparator(
    private val order: Map<String, Int>,
) : Comparator<HomeLibrarySection> {
    override fun compare(first: HomeLibrarySection, second: HomeLibrarySection): Int {
        // Ties, including two unknown folders, compare equal, so stable sorts keep input order.
        return compareValues(order[first.folderId] ?: Int.MAX_VALUE, order[second.folderId] ?: Int.MAX_VALUE)
    }
}
