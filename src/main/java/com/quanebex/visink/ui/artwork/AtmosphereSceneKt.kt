/*
 * Loads an image into this view through Coil at a quarter of the view's size. A transformation
 * bakes the atmosphere scene at that small size, and the view enlarges the result. If the view has
 * no size yet, the request is deferred with post, and a size below 1 is then treated as 1.
 */
@file:JvmName("AtmosphereSceneKt")

package com.quanebex.visink.ui.artwork

import android.widget.ImageView
import coil.Coil
import coil.request.ImageRequest
import coil.size.Scale

/**
 * Loads a tiny Coil buffer, bakes the [spec] scene there, and enlarges the
 * final scene into this view.
 */
fun ImageView.loadBakedAtmosphere(
    data: Any?,
    spec: AtmosphereSceneSpec,
    crossfadeMs: Int,
    block: ImageRequest.Builder.() -> Unit = {},
) {
    val enqueue = Runnable {
        val stageWidth = width.coerceAtLeast(1)
        val stageHeight = height.coerceAtLeast(1)
        // With no reference width, radii are taken relative to this view's width.
        val bakeSpec = if (spec.referenceWidthPx > 0f) {
            spec
        } else {
            spec.copy(referenceWidthPx = stageWidth.toFloat())
        }

        Coil.imageLoader(context).enqueue(
            ImageRequest.Builder(context)
                .data(data)
                .target(this)
                .size(
                    AtmosphereBlur.bufferPx(stageWidth),
                    AtmosphereBlur.bufferPx(stageHeight),
                )
                .scale(Scale.FILL)
                .transformations(AtmosphereSceneTransformation(bakeSpec))
                .crossfade(crossfadeMs)
                .apply(block)
                .build(),
        )
    }

    if (width > 0 && height > 0) {
        enqueue.run()
    } else {
        post(enqueue)
    }
}
