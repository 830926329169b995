/*
 * Keeps home-screen timing state across event callbacks and turns it into decisions for each
 * evaluation. The event methods update the last-interaction time, the carousel anchor and a manual
 * pause deadline. evaluate reads a HomePresentationContext, enters or leaves immersive mode, and
 * decides whether the hero carousel advances and whether the screen stays awake. Every method
 * compares caller-supplied nowMs values, so all calls must use the same clock.
 */
package com.quanebex.visink.core.home

class HomePresentationController(startTimeMs: Long) {
  private var lastInteractionMs = startTimeMs
  private var carouselAnchorMs = startTimeMs
  /**
   * Long.MIN_VALUE means no pause, because nowMs < Long.MIN_VALUE is never true.
   */
  private var manualPauseUntilMs = Long.MIN_VALUE
  private var immersive = false
  /**
   * Set on entering immersive mode and cleared to null when it exits.
   */
  private var keepAwakeDeadlineMs: Long? = null
  private var keepAwakeLimitElapsed = false

  fun onHomeVisibilityChanged(visible: Boolean, nowMs: Long) {
    carouselAnchorMs = nowMs
    manualPauseUntilMs = Long.MIN_VALUE
    if (visible) {
      lastInteractionMs = nowMs
    } else {
      exitImmersive()
    }
  }

  fun onFocusChanged(
    previous: HomeFocusArea,
    current: HomeFocusArea,
    nowMs: Long,
  ) {
    registerInteraction(nowMs)
    // Moving focus off the hero restarts the carousel timer and drops any manual pause.
    if (previous.isHeroFocus() && !current.isHeroFocus()) {
      carouselAnchorMs = nowMs
      manualPauseUntilMs = Long.MIN_VALUE
    }
  }

  fun onInteraction(nowMs: Long) {
    registerInteraction(nowMs)
  }

  fun onManualCarouselMove(nowMs: Long) {
    registerInteraction(nowMs)
    carouselAnchorMs = nowMs
    // Stops advancing for 1_500 ms; saturatingAdd keeps a very large nowMs from wrapping negative.
    manualPauseUntilMs = nowMs.saturatingAdd(HOME_CAROUSEL_MANUAL_PAUSE_MS)
  }

  fun onHeroIndexChanged(nowMs: Long) {
    carouselAnchorMs = nowMs
  }

  fun evaluate(
    context: HomePresentationContext,
    nowMs: Long,
  ): HomePresentationResult {
    val hasHero = context.heroCount >= 1
    val hasMultipleHeroes = context.heroCount > 1
    // Immersive mode starts after 30_000 ms without interaction while focus is away from the hero
    // and the content row; for example, a last interaction at 0 and an evaluate at 30_000 enter
    // it.
    if (
      context.isHomeVisible &&
        context.immersiveCarouselEnabled &&
        hasHero &&
        !context.focusArea.isHeroFocus() &&
        context.focusArea != HomeFocusArea.ContentRow &&
        nowMs - lastInteractionMs >= HOME_IMMERSIVE_INACTIVITY_MS
    ) {
      // The deadline is set only on entry, so repeated evaluate calls don't push it later.
      if (!immersive) {
        immersive = true
        keepAwakeLimitElapsed = false
        keepAwakeDeadlineMs = nowMs.saturatingAdd(HOME_IMMERSIVE_KEEP_AWAKE_LIMIT_MS)
      }
    } else if (immersive || !context.isHomeVisible || !hasHero) {
      exitImmersive()
    }

    val manuallyPaused = nowMs < manualPauseUntilMs
    val carouselPaused =
      !context.isHomeVisible ||
        context.focusArea == HomeFocusArea.HeroAction ||
        manuallyPaused
    val shouldAdvance =
      hasMultipleHeroes &&
        !carouselPaused &&
        nowMs - carouselAnchorMs >= HOME_CAROUSEL_ADVANCE_THRESHOLD_MS
    // Re-anchoring puts the next advance at least 5_800 ms later.
    if (shouldAdvance) carouselAnchorMs = nowMs

    val deadline = keepAwakeDeadlineMs
    // After the 30-minute limit the flag stays set until immersive mode exits, so keep-awake
    // doesn't turn back on.
    if (immersive && deadline != null && nowMs >= deadline) {
      keepAwakeLimitElapsed = true
    }
    val shouldKeepAwake =
      context.isHomeVisible &&
        immersive &&
        context.immersiveKeepAwakeEnabled &&
        !keepAwakeLimitElapsed

    return HomePresentationResult(
      shouldAdvanceHero = shouldAdvance,
      isCarouselPaused = carouselPaused,
      isImmersive = immersive,
      shouldKeepScreenAwake = shouldKeepAwake,
      carouselAnchorMs = carouselAnchorMs,
    )
  }

  /**
   * Any interaction resets the inactivity timer and leaves immersive mode.
   */
  private fun registerInteraction(nowMs: Long) {
    lastInteractionMs = nowMs
    exitImmersive()
  }

  private fun exitImmersive() {
    immersive = false
    keepAwakeDeadlineMs = null
    keepAwakeLimitElapsed = false
  }
}
