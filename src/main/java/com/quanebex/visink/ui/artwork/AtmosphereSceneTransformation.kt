package com.quanebex.visink.ui.artwork

import android.graphics.Bitmap
import coil.size.Size
import coil.transform.Transformation

/** Bakes the scene at the input bitmap's resolution and exposes a stable cache key. */
internal class AtmosphereSceneTransformation(
    private val spec: AtmosphereSceneSpec,
) : Transformation {
    /**
     * The prefix keeps baked scene entries apart from other transformations in Coil's cache keys.
     */
    override val cacheKey: String = "atmosphere-scene:${spec.cacheKey}"

    override suspend fun transform(input: Bitmap, size: Size): Bitmap =
        AtmosphereScene.bake(input, spec)
}
