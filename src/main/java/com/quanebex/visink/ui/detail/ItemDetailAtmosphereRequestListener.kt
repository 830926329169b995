/*
 * Coil listener that clears the activity's atmosphereRequestBound flag on cancel or error, but
 * only while the activity's current atmosphereRequestKey still matches this listener's key; start
 * and success do nothing.
 */
package com.quanebex.visink.ui.detail

import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

private class ItemDetailAtmosphereRequestListener(
    private val activity: ItemDetailActivity,
    private val requestKey: String,
    private val errorRequestKey: String,
) : ImageRequest.Listener {
    override fun onStart(request: ImageRequest) = Unit

    override fun onSuccess(
        request: ImageRequest,
        result: SuccessResult,
    ) = Unit

    override fun onCancel(request: ImageRequest) {
        if (activity.atmosphereRequestKey == requestKey) {
            activity.atmosphereRequestBound = false
        }
    }

    override fun onError(
        request: ImageRequest,
        result: ErrorResult,
    ) {
        // Errors are checked against errorRequestKey, not requestKey, so a failure resets the flag
        // only while that error key is current.
        if (activity.atmosphereRequestKey == errorRequestKey) {
            activity.atmosphereRequestBound = false
        }
    }
}
