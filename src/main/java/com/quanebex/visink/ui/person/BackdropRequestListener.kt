/*
 * Coil listener that clears the activity's backdropRequestBound flag when a backdrop load is
 * cancelled or fails, but only while the activity's current backdropRequestKey still names that
 * request.
 */
package com.quanebex.visink.ui.person

import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

class BackdropRequestListener(
    private val activity: PersonDetailActivity,
    private val requestKey: String,
    private val errorRequestKey: String,
) : ImageRequest.Listener {
    override fun onStart(request: ImageRequest) = Unit

    override fun onCancel(request: ImageRequest) {
        if (activity.backdropRequestKey == requestKey) activity.backdropRequestBound = false
    }

    /**
     * Errors are checked against errorRequestKey rather than requestKey, so each outcome is
     * matched to its own key.
     */
    override fun onError(request: ImageRequest, result: ErrorResult) {
        if (activity.backdropRequestKey == errorRequestKey) activity.backdropRequestBound = false
    }

    override fun onSuccess(request: ImageRequest, result: SuccessResult) = Unit
}
