/*
 * Maps each card size to width, height and corner dimension resources. The library-grid and
 * person-film sizes share one width, art height and corner, and only the row size has its own
 * values.
 */
package com.quanebex.visink.ui.card

import androidx.annotation.DimenRes
import com.quanebex.visink.R

enum class VisInkPortraitCardSize {
  /** Horizontal row cards. */
  ROW,

  /** Library grid. */
  LIBRARY_GRID,

  /** Person filmography cells. */
  PERSON_FILM,
  ;

  /**
   * These getters return resource ids, not pixels; callers still have to resolve them through
   * resources.
   */
  @get:DimenRes
  val widthRes: Int
    get() =
      when (this) {
        ROW -> R.dimen.visink_portrait_row_width
        LIBRARY_GRID,
        PERSON_FILM,
        -> R.dimen.search_all_card_width
      }

  @get:DimenRes
  val heightRes: Int
    get() =
      when (this) {
        ROW -> R.dimen.visink_portrait_row_height
        LIBRARY_GRID,
        PERSON_FILM,
        -> R.dimen.search_all_card_art_height
      }

  @get:DimenRes
  val cornerRes: Int
    get() =
      when (this) {
        ROW -> R.dimen.visink_portrait_row_corner
        LIBRARY_GRID,
        PERSON_FILM,
        -> R.dimen.visink_portrait_grid_corner
      }
}
