/*
 * Returns one evaluate decision, including the carousel anchor after any re-anchoring.
 */
package com.quanebex.visink.core.home

data class HomePresentationResult(
  val shouldAdvanceHero: Boolean,
  val isCarouselPaused: Boolean,
  val isImmersive: Boolean,
  val shouldKeepScreenAwake: Boolean,
  val carouselAnchorMs: Long,
)
