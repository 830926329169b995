package com.quanebex.visink.ui.card

/**
 * Host surface for portrait poster cards.
 */
enum class VisInkPortraitCardSurface {
  /** Home horizontal sections. */
  HOME,

  /** Detail similar row. */
  DETAIL_SIMILAR,

  /** Library grid / discover. */
  LIBRARY,

  /** Library slot legacy below-image poster path. */
  LIBRARY_LEGACY,

  /** Person film cells. */
  PERSON,

  /** Search sections and grouped grids. */
  SEARCH,

  /** Search「全部」grid. */
  SEARCH_ALL,

  /** Mine history. */
  MINE,
  ;

  /**
   * Each surface maps to exactly one size. The when has no else, so a new constant must be placed
   * here.
   */
  val size: VisInkPortraitCardSize
    get() =
      when (this) {
        HOME,
        DETAIL_SIMILAR,
        MINE,
        -> VisInkPortraitCardSize.ROW
        LIBRARY,
        LIBRARY_LEGACY,
        SEARCH,
        SEARCH_ALL,
        -> VisInkPortraitCardSize.LIBRARY_GRID
        PERSON -> VisInkPortraitCardSize.PERSON_FILM
      }

  /** Whether the title is drawn inside the poster image. */
  val titleOnImage: Boolean
    get() =
      when (this) {
        HOME,
        DETAIL_SIMILAR,
        MINE,
        -> false
        LIBRARY,
        LIBRARY_LEGACY,
        SEARCH,
        SEARCH_ALL,
        PERSON,
        -> true
      }

  /**
   * HOME is the only surface drawn without the scrim and highlight.
   */
  val artShade: Boolean
    get() = (this != HOME)

  /**
   * True for exactly the same surfaces as titleOnImage.
   */
  val matchWidthArt: Boolean
    get() =
      when (this) {
        HOME,
        DETAIL_SIMILAR,
        MINE,
        -> false
        LIBRARY,
        LIBRARY_LEGACY,
        SEARCH,
        SEARCH_ALL,
        PERSON,
        -> true
      }

  /** Search and person cells allow two lines of poster title. */
  val overlayTitleMaxLines: Int
    get() =
      when (this) {
        // Every other surface, including LIBRARY and LIBRARY_LEGACY, keeps the poster title to one
        // line.
        SEARCH,
        SEARCH_ALL,
        PERSON,
        -> 2
        else -> 1
      }
}
