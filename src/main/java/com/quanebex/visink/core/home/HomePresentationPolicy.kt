/*
 * Holds the carousel and immersive timing constants, plus focus and overflow helpers for the
 * controller.
 */
package com.quanebex.visink.core.home

const val HOME_CAROUSEL_INTERVAL_MS: Long = 6_000L
const val HOME_CAROUSEL_TIMER_TOLERANCE_MS: Long = 200L
/**
 * 6_000 − 200 = 5_800 ms, so a timer tick that fires slightly early still advances.
 */
const val HOME_CAROUSEL_ADVANCE_THRESHOLD_MS: Long =
  HOME_CAROUSEL_INTERVAL_MS - HOME_CAROUSEL_TIMER_TOLERANCE_MS
const val HOME_CAROUSEL_MANUAL_PAUSE_MS: Long = 1_500L
const val HOME_IMMERSIVE_INACTIVITY_MS: Long = 30_000L
const val HOME_IMMERSIVE_KEEP_AWAKE_LIMIT_MS: Long = 30L * 60L * 1_000L

internal fun HomeFocusArea.isHeroFocus(): Boolean =
  this == HomeFocusArea.HeroAction || this == HomeFocusArea.CarouselArrow

/**
 * For a non-negative value, clamps to Long.MAX_VALUE instead of overflowing.
 */
internal fun Long.saturatingAdd(value: Long): Long =
  if (this > Long.MAX_VALUE - value) Long.MAX_VALUE else this + value
