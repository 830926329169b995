package com.quanebex.visink.ui.artwork

import android.graphics.Color

/** The atmosphere scenes each screen bakes behind its content. */
object AtmosphereScenes {
    private val INK = Color.rgb(14, 16, 22)

    /** Home backdrop: radii are in 1920-wide source pixels. */
    val home = AtmosphereSceneSpec(
        id = "home",
        layers = listOf(
            AtmosphereLayerSpec(viewRadiusPx = 72f, alpha = 1f, scale = 1.12f, saturation = 1.15f),
            AtmosphereLayerSpec(viewRadiusPx = 24f, alpha = 0.35f, scale = 1f),
        ),
        baseColor = INK,
    )

    /** Library category backdrop: radii are in 1920-wide source pixels. */
    val library = AtmosphereSceneSpec(
        id = "library",
        layers = listOf(
            AtmosphereLayerSpec(viewRadiusPx = 96f, alpha = 1f, scale = 1.15f, saturation = 1.2f, contrast = 0.9f),
            AtmosphereLayerSpec(viewRadiusPx = 32f, alpha = 0.3f, scale = 1f),
        ),
        baseColor = INK,
    )

    /** Item detail backdrop; [radiusPx] is in view pixels, so radii scale from the view's width. */
    fun detail(radiusPx: Int): AtmosphereSceneSpec = AtmosphereSceneSpec(
        id = "detail",
        layers = listOf(AtmosphereLayerSpec(viewRadiusPx = radiusPx.toFloat(), alpha = 1f, scale = 1.08f, saturation = 1.1f)),
        baseColor = INK,
        referenceWidthPx = 0f,
    )

    /** Person backdrop: a broad wash and a sharper detail layer, both radii in view pixels. */
    fun person(broadRadiusPx: Float, detailRadiusPx: Float): AtmosphereSceneSpec = AtmosphereSceneSpec(
        id = "person",
        layers = listOf(
            AtmosphereLayerSpec(viewRadiusPx = broadRadiusPx, alpha = 1f, scale = 1.1f),
            AtmosphereLayerSpec(viewRadiusPx = detailRadiusPx, alpha = 0.4f, scale = 1f),
        ),
        baseColor = INK,
        referenceWidthPx = 0f,
    )
}
