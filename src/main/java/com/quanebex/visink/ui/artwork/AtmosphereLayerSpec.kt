/*
 * Parameters for one blurred, scaled and colour-adjusted layer of a scene.
 */
package com.quanebex.visink.ui.artwork

data class AtmosphereLayerSpec(
    val viewRadiusPx: Float,
    val alpha: Float,
    val scale: Float,
    val saturation: Float = 1f,
    val contrast: Float = 1f,
)
