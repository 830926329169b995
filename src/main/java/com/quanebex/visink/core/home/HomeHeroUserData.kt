/*
 * Carries the per-user favorite flag attached to each HomeHero.
 */
package com.quanebex.visink.core.home

data class HomeHeroUserData(
    val favorite: Boolean,
)
