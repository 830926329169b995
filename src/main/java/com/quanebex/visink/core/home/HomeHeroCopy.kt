/*
 * Formats hero text lines and keeps the hero pager on the same entry when the hero list is
 * replaced.
 */
package com.quanebex.visink.core.home

object HomeHeroCopy {
    const val SEPARATOR: String = " · "

    fun line(parts: Iterable<String?>): String = parts
        .mapNotNull { it?.trim()?.takeIf(String::isNotEmpty) }
        .joinToString(SEPARATOR)

    fun preservedIndex(currentHeroId: String?, currentIndex: Int, nextHeroes: List<HomeHero>): Int {
        if (nextHeroes.isEmpty()) return 0
        val byId = currentHeroId?.let { id -> nextHeroes.indexOfFirst { it.id == id } } ?: -1
        if (byId >= 0) return byId
        // If the id is null or no longer present, the old index is clamped instead, so index 7 in
        // a five-item list gives 4.
        return currentIndex.coerceIn(0, nextHeroes.lastIndex)
    }
}
