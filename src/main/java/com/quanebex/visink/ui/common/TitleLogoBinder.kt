package com.quanebex.visink.ui.common

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import coil.Coil
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import coil.size.ViewSizeResolver
import coil.util.CoilUtils

object TitleLogoBinder {

    const val REPLACE_CROSSFADE_MS = 180

    /**
     * Binds an optional logo URL to [logo]. A non-blank URL hides [title]; a blank URL or a
     * failed load clears the logo and shows [title] again.
     *
     * @param relayoutOnFirstDecode requests a layout pass once the logo has been decoded
     * @param urlTag view-tag key under which the bound URL is stored on [logo]
     */
    fun bind(
        title: TextView,
        logo: ImageView,
        titleText: CharSequence,
        logoUrl: String?,
        urlTag: Int,
        relayoutOnFirstDecode: Boolean = false,
    ) {
        // A blank URL counts as no logo.
        val url = logoUrl?.takeIf { it.isNotBlank() }
        // The title is hidden as soon as a URL is given, before the image loads.
        if (url != null) title.visibility = View.GONE
        // Compares content so equal text is not reassigned.
        if (title.text.toString() != titleText.toString()) title.text = titleText

        if (url == null) {
            clearLogo(logo, urlTag)
            title.visibility = View.VISIBLE
            return
        }
        // The same URL already showing: no new request.
        if (logo.getTag(urlTag) == url && logo.isVisible) return

        // Crossfade only when replacing a visible image; a first load appears without fading.
        val shouldCrossfade = logo.isVisible && logo.drawable != null
        // Set before enqueueing so callbacks can tell whether a newer bind replaced this URL.
        logo.setTag(urlTag, url)
        logo.visibility = View.VISIBLE
        val loader = Coil.imageLoader(logo.context)
        val request = ImageRequest.Builder(logo.context)
            .data(url)
            .target(logo)
            .size(ViewSizeResolver(logo))
            .crossfade(if (shouldCrossfade) REPLACE_CROSSFADE_MS else 0)
            .listener(object : ImageRequest.Listener {
                override fun onSuccess(request: ImageRequest, result: SuccessResult) {
                    if (!relayoutOnFirstDecode || logo.getTag(urlTag) != url) return
                    // Re-measure once the decoded drawable is in place, unless the URL changed meanwhile.
                    logo.post { if (logo.getTag(urlTag) == url) logo.requestLayout() }
                }

                override fun onError(request: ImageRequest, result: ErrorResult) {
                    // A failure for a superseded URL is ignored so it can't clear the newer logo.
                    if (logo.getTag(urlTag) == url) {
                        clearLogo(logo, urlTag)
                        title.visibility = View.VISIBLE
                    }
                }
            })
            .build()
        loader.enqueue(request)
    }

    private fun clearLogo(logo: ImageView, urlTag: Int) {
        // Cancels any in-flight request so it can't set a drawable after clearing.
        CoilUtils.dispose(logo)
        logo.setImageDrawable(null)
        logo.setTag(urlTag, null)
        logo.visibility = View.GONE
    }
}
