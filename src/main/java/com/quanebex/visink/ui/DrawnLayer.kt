/*
 * Extension helpers switch a view between a hardware layer and no layer, calling setLayerType only
 * when the type would change.
 */
package com.quanebex.visink.ui

import android.view.View

internal fun View.promoteDrawnLayer() {
    if (layerType != View.LAYER_TYPE_HARDWARE) setLayerType(View.LAYER_TYPE_HARDWARE, null)
}

internal fun View.releaseDrawnLayer() {
    if (layerType != View.LAYER_TYPE_NONE) setLayerType(View.LAYER_TYPE_NONE, null)
}
