package com.quanebex.visink.data

import com.quanebex.visink.core.home.HomeHero

/**
 * 首页 Hero 回调：收到的 Hero 不做任何处理。
 */
private class HeroFetchAction {
    /**
     * Always returns Unit; the given hero is neither stored nor forwarded.
     */
    suspend operator fun invoke(hero: HomeHero) = Unit
}
