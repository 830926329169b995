package com.quanebex.visink.core.home

/**
 * User appearance preferences for the immersive home.
 */
data class HomeAppearancePreferences(
    /** Whether the immersive carousel is enabled. */
    val immersiveCarouselEnabled: Boolean = true,
    /** Whether immersive mode keeps the screen awake. */
    val immersiveKeepAwakeEnabled: Boolean = false,
)
