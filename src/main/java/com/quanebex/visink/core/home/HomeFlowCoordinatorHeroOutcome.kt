/*
 * Builds the optional home hero from the resume page's items.
 */
package com.quanebex.visink.core.home

internal suspend fun fetchHeroOutcome(
    heroProvider: HomeHeroProvider,
    resumePage: HomeContentResumePage,
): HomeHero? = heroProvider.fetchHero(
    resumePage.items,
)
