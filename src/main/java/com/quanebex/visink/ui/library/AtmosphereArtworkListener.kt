/*
 * Coil image-request listener that samples a theme color from loaded artwork and sets it on the
 * activity's atmosphere tint; the start, error and cancel callbacks do nothing.
 */
package com.quanebex.visink.ui.library

import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

import com.quanebex.visink.core.artwork.ArtworkResource
import com.quanebex.visink.ui.artwork.AtmosphereTintSampler

internal class AtmosphereArtworkListener(
    private val activity: LibraryCategoryActivity,
    private val normalizedArtwork: ArtworkResource,
) : ImageRequest.Listener {

    override fun onStart(request: ImageRequest) = Unit

    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
        // Skips stale loads: the color is applied only if this artwork is still the one the
        // activity renders.
        if (activity.renderedAtmosphereArtwork == normalizedArtwork) {
            activity.atmosphereTint.setThemeColor(AtmosphereTintSampler.themeColor(result.drawable))
        }
    }

    override fun onError(request: ImageRequest, result: ErrorResult) = Unit

    override fun onCancel(request: ImageRequest) = Unit

}
