/*
 * Carries the per-evaluation inputs for deciding home carousel, immersive and keep-awake behavior.
 */
package com.quanebex.visink.core.home

data class HomePresentationContext(
  val isHomeVisible: Boolean,
  val heroCount: Int,
  val focusArea: HomeFocusArea,
  val immersiveCarouselEnabled: Boolean = true,
  val immersiveKeepAwakeEnabled: Boolean = false,
)
