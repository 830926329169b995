/*
 * Fetches heroes progressively from the hero provider. Each hero is pushed into the coordinator as
 * soon as it is ready. The call then returns the list the provider returns.
 */
package com.quanebex.visink.core.home

internal class HeroFetch(
    private val heroProvider: HomeHeroProvider,
    private val resumeItems: List<HomeResumeItem>,
    private val coordinator: HomeFlowCoordinator,
    private val generation: Long
) {
    suspend operator fun invoke(): List<HomeHero> = heroProvider.fetchHeroesProgressively(
        resumeItems = resumeItems,
        onHeroReady = { hero ->
            if (coordinator.isCurrent(generation)) {
                coordinator.appendHero(hero, resumeItems)
            }
        }
    )
}
