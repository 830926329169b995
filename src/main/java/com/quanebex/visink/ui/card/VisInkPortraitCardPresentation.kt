/*
 * Holds stateless rules that card code can ask before binding: the joined meta line for library
 * cards, which quality labels may show, whether a surface puts meta below the image, and how far
 * the focus outline bleeds. Each function depends only on its arguments.
 */
package com.quanebex.visink.ui.card

/** Pure presentation rules for portrait cards. */
object VisInkPortraitCardPresentation {
  fun libraryLeadingMeta(
    year: String?,
    episodeCountLabel: String?,
    genres: List<String>,
  ): String? {
    val leading = mutableListOf<String>()
    year?.trim()?.takeIf { it.isNotEmpty() }?.let(leading::add)
    episodeCountLabel?.trim()?.takeIf { it.isNotEmpty() }?.let(leading::add)
    // Keeps only the first two non-blank genres. Year "2020", label "12 eps" and genres [" ",
    // "Drama", "Crime", "War"] give "2020 · 12 eps · Drama · Crime". If no part is usable, the
    // result is null, not an empty string.
    val genreSummary = genres.asSequence().map { it.trim() }.filter { it.isNotEmpty() }.take(2).joinToString(" · ")
    if (genreSummary.isNotEmpty()) leading.add(genreSummary)
    return leading.takeIf { it.isNotEmpty() }?.joinToString(" · ")
  }

  fun qualityOverlayLabel(raw: String?): String? {
    val value = raw?.trim().orEmpty()
    if (value.isEmpty()) return null
    // Exact, case-sensitive matches against the listed item-type words return null, so they never
    // become a quality badge; any other trimmed text passes through.
    return when (value) {
      "Movie",
      "Series",
      "Collection",
      "BoxSet",
      "Folder",
      "Person",
      "Episode",
      "Item",
      "Album",
      "Library",
      "电影",
      "人物",
      "剧集",
      "演员",
      "单集",
      -> null
      else -> value
    }
  }

  fun usesBelowImageMetaRow(surface: VisInkPortraitCardSurface): Boolean =
    when (surface) {
      VisInkPortraitCardSurface.LIBRARY,
      VisInkPortraitCardSurface.LIBRARY_LEGACY,
      VisInkPortraitCardSurface.PERSON,
      -> true
      else -> false
    }

  fun focusChromeBleedPx(
    surface: VisInkPortraitCardSurface,
    searchBleedPx: Int,
    strokePx: Int,
  ): Int =
    if (surface == VisInkPortraitCardSurface.SEARCH) {
      // Other surfaces bleed half the stroke width, at least 1 px: stroke 3 gives 1 by integer
      // division, and stroke 1 gives 0, raised to 1.
      searchBleedPx
    } else {
      (strokePx / 2).coerceAtLeast(1)
    }
}
