/*
 * Tags a possibly null candidate Hero with the Deferred task held at construction; the task itself
 * is never awaited here.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.home.HomeHero

import kotlinx.coroutines.Deferred

/**
 * 把完成的任务与其产出的 Hero 配对。
 */
private class LatestHeroPairing(private val task: Deferred<HomeHero?>) {
    suspend operator fun invoke(candidate: HomeHero?): Pair<Deferred<HomeHero?>, HomeHero?> =
        task to candidate
}
