package com.quanebex.visink.core.home

interface HomeHeroProvider {
    suspend fun fetchHero(resumeItems: List<HomeResumeItem>): HomeHero?

    suspend fun fetchHeroes(resumeItems: List<HomeResumeItem>): List<HomeHero>

    /** Reports each hero to onHeroReady as soon as it is kept, then returns them all. */
    suspend fun fetchHeroesProgressively(
        resumeItems: List<HomeResumeItem>,
        onHeroReady: suspend (HomeHero) -> Unit,
    ): List<HomeHero>
}
