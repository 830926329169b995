package com.quanebex.visink.ui

import coil.decode.DataSource
import coil.request.ImageResult
import coil.request.SuccessResult
import coil.transition.CrossfadeTransition
import coil.transition.Transition
import coil.transition.TransitionTarget

/**
 * Crossfade factory whose duration is chosen by [homeCrossfadeDurationMillis] from the
 * data source of a successful result. When the duration is unchanged, the default
 * crossfade factory is used.
 */
class HomeCacheStableCrossfadeFactory(
    private val durationMillis: Int
) : Transition.Factory {
    /**
     * Prebuilt once and reused whenever the chosen duration matches the configured one.
     */
    private val defaultFactory = CrossfadeTransition.Factory(durationMillis)

    override fun create(target: TransitionTarget, result: ImageResult): Transition {
        // Error results have no data source and pass null.
        val successDataSource = (result as? SuccessResult)?.dataSource
        val effectiveDuration = homeCrossfadeDurationMillis(successDataSource, durationMillis)
        if (effectiveDuration == durationMillis) return defaultFactory.create(target, result)
        return CrossfadeTransition(target, result, effectiveDuration)
    }
}

/**
 * Memory-cache hits keep the configured duration, so the default factory skips their fade; disk
 * hits fade in half the time, as the image was shown before.
 */
internal fun homeCrossfadeDurationMillis(dataSource: DataSource?, durationMillis: Int): Int =
    if (dataSource == DataSource.DISK) (durationMillis / 2).coerceAtLeast(1) else durationMillis
