/*
 * Picks a title font size in pixels from its character count.
 */
package com.quanebex.visink.core.home

object HomeTitlePresentationPolicy {
  fun fontSizePx(characterCount: Int): Int {
    // Negative counts clamp to 0; for example, 15 characters gives 52.
    val count = characterCount.coerceAtLeast(0)
    return when (count) {
      in 0..8 -> 88
      in 9..12 -> 68
      in 13..18 -> 52
      else -> 42
    }
  }
}
