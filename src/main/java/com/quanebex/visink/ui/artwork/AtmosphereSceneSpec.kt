package com.quanebex.visink.ui.artwork

/** A complete atmosphere scene for [AtmosphereScene] to bake. */
data class AtmosphereSceneSpec(
    val id: String,
    val layers: List<AtmosphereLayerSpec>,
    val baseColor: Int,
    /**
     * View-space width (px) at which each layer's `viewRadiusPx` is coordinate-exact.
     * A bake at an arbitrary resolution scales all radii by `bakeWidth / this`.
     */
    val referenceWidthPx: Float = 1920f,
) {
    /**
     * Holds the base colour, the reference width and each layer's parameters in order, so changing any of them
     * gives a new key. The width is truncated, so 1920.7 keys as 1920.
     */
    val cacheKey: String
        get() = buildString {
            append(id)
            append('@')
            append(referenceWidthPx.toInt())
            append('#')
            append(baseColor)
            layers.forEach {
                append('|')
                append(it.viewRadiusPx)
                append(',')
                append(it.alpha)
                append(',')
                append(it.scale)
                append(',')
                append(it.saturation)
                append(',')
                append(it.contrast)
            }
        }
}
