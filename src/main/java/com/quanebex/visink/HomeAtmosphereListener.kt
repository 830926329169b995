/*
 * A Coil image request listener that turns a successfully loaded image into the home screen tint.
 * On success it samples a theme color from the drawable and passes it to the activity's
 * homeAtmosphereTint.
 */
package com.quanebex.visink

import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

import com.quanebex.visink.ui.artwork.AtmosphereTintSampler

internal class HomeAtmosphereListener(
    private val activity: MainActivity,
) : ImageRequest.Listener {
    /**
     * Start, cancel and error callbacks do nothing, so only a successful load changes the tint.
     */
    override fun onStart(request: ImageRequest) = Unit

    override fun onCancel(request: ImageRequest) = Unit

    override fun onSuccess(
        request: ImageRequest,
        result: SuccessResult,
    ) {
        activity.homeAtmosphereTint.setThemeColor(
            AtmosphereTintSampler.themeColor(result.drawable),
        )
    }

    override fun onError(
        request: ImageRequest,
        result: ErrorResult,
    ) = Unit
}
