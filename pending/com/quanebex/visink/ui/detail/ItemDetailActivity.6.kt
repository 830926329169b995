package com.quanebex.visink.ui.detail

import android.animation.ObjectAnimator
import android.text.SpannableString
import android.text.Spanned
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import coil.size.ViewSizeResolver
import coil.util.CoilUtils
import com.quanebex.visink.R
import com.quanebex.visink.core.artwork.ArtworkResource
import com.quanebex.visink.core.detail.ItemDetailKind
import com.quanebex.visink.core.detail.ItemDetailUiState
import com.quanebex.visink.core.media.MediaTechnicalDisplay
import com.quanebex.visink.ui.artwork.AtmosphereScenes
import com.quanebex.visink.ui.artwork.loadBakedAtmosphere
import com.quanebex.visink.ui.common.SourceCanvasScalePolicy
import com.quanebex.visink.ui.common.TitleLogoBinder
import java.util.Locale

class ItemDetailActivity : AppCompatActivity() {

    private lateinit var backdrop: ItemDetailTopCropImageView
    private lateinit var atmosphere: ImageView
    private lateinit var logo: android.widget.ImageView
    private lateinit var title: TextView
    private lateinit var similarRow: androidx.recyclerview.widget.RecyclerView
    private lateinit var castRow: RecyclerView
    private lateinit var sectionsSkeleton: View
    private lateinit var mediaInfoRow: androidx.recyclerview.widget.RecyclerView
    private var sectionsSkeletonAnimator: ObjectAnimator? = null
    private var backdropRequestBound: Boolean = false
    private var backdropRequestKey: String? = null
    private var atmosphereRequestBound: Boolean = false
    private var atmosphereRequestKey: String? = null
    private var latestBackdropUrl: String? = null
    private var latestAtmosphereUrl: String? = null
    private var canvasScale: Float = 0f

    private fun bindBackdropIfNeeded(url: String?) {
        latestBackdropUrl = url
        val requestKey = url?.let {
            "$it|${backdrop.width}x${backdrop.height}|${resources.displayMetrics.widthPixels}|${dimen(R.dimen.item_detail_hero_backdrop_height)}"
        }
        // The key folds in the view size, screen width and hero height as well as the URL, so a
        // layout pass or rotation re-binds even when the URL is unchanged. An identical key skips
        // re-enqueueing.
        if (backdropRequestBound && backdropRequestKey == requestKey) return
        backdropRequestBound = true
        backdropRequestKey = requestKey
        // A null URL cancels any in-flight request and clears the image. The bound flag stays set,
        // so repeated nulls do nothing.
        if (url == null) {
            CoilUtils.dispose(backdrop)
            backdrop.setImageDrawable(null)
            return
        }
        val loader = Coil.imageLoader(backdrop.context)
        val request = ImageRequest.Builder(backdrop.context)
            .data(url)
            .target(backdrop)
            .size(ViewSizeResolver(backdrop))
            .transformations(
                ItemDetailTopCropTransformation(
                    resources.displayMetrics.widthPixels,
                    dimen(R.dimen.item_detail_hero_backdrop_height),
                ),
            )
            .crossfade(180)
            .placeholder(R.drawable.detail_backdrop_placeholder)
            .error(R.drawable.detail_backdrop_placeholder)
            .listener(
                object : ImageRequest.Listener {
                    override fun onStart(request: ImageRequest) = Unit
                    override fun onError(request: ImageRequest, result: ErrorResult) {
                        // The flag is only cleared while the key still matches, so a failed
                        // request for an older URL cannot reopen binding for the current one.
                        // Clearing it lets the next call with the same key retry.
                        if (backdropRequestKey == requestKey) {
                            backdropRequestBound = false
                        }
                    }

                    // A cancelled load, for example one replaced by a newer request on the same
                    // view, is treated like an error so that the same key can be enqueued again.
                    override fun onCancel(request: ImageRequest) {
                        if (backdropRequestKey == requestKey) {
                            backdropRequestBound = false
                        }
                    }

                    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
                        backdrop.post {
                        }
                    }
                },
            )
            .build()
        loader.enqueue(request)
    }

    private fun bindAtmosphereIfNeeded(url: String?) {
        latestAtmosphereUrl = url
        val sourcePixelScale = SourceCanvasScalePolicy.sourcePixelScale(
            resources.displayMetrics.density,
            canvasScale,
        )
        val spec = AtmosphereScenes.detail(dp(28))
        // The scale is keyed by its exact float bits, so any change in scale re-bakes the image. A
        // null URL becomes an empty segment, giving a key such as "|0x0|…".
        val requestKey = listOf(
            url.orEmpty(),
            "${atmosphere.width}x${atmosphere.height}",
            spec.cacheKey,
            java.lang.Float.floatToIntBits(sourcePixelScale),
        ).joinToString("|")
        if (atmosphereRequestBound && atmosphereRequestKey == requestKey) return
        atmosphereRequestBound = true
        atmosphereRequestKey = requestKey
        // This branch has no listener, so the flag stays set and the null state is not reloaded.
        if (url == null) {
            atmosphere.loadBakedAtmosphere(url, spec, 180) {
                placeholder(R.drawable.detail_backdrop_placeholder)
                error(R.drawable.detail_backdrop_placeholder)
            }
            return
        }
        atmosphere.loadBakedAtmosphere(url, spec, 180) {
            placeholder(R.drawable.detail_backdrop_placeholder)
            error(R.drawable.detail_backdrop_placeholder)
            listener(
                object : ImageRequest.Listener {
                    override fun onStart(request: ImageRequest) = Unit

                    override fun onError(request: ImageRequest, result: ErrorResult) {
                        if (atmosphereRequestKey == requestKey) {
                            atmosphereRequestBound = false
                        }
                    }

                    override fun onCancel(request: ImageRequest) {
                        if (atmosphereRequestKey == requestKey) {
                            atmosphereRequestBound = false
                        }
                    }

                    override fun onSuccess(request: ImageRequest, result: SuccessResult) = Unit
                },
            )
        }
    }

    private fun renderSectionsSkeleton(visible: Boolean) {
        // Hiding the skeleton restores full alpha, so the next show does not begin from a
        // mid-pulse value.
        sectionsSkeleton.visibility = if (visible) View.VISIBLE else View.GONE
        if (!visible) {
            sectionsSkeletonAnimator?.cancel()
            sectionsSkeletonAnimator = null
            sectionsSkeleton.alpha = 1f
            return
        }
        // Visual fixtures get a fixed alpha instead of the pulse: 0.74 for series and 0.40
        // otherwise.
        if (ItemDetailAcceptanceOverrides.isVisualFixture(intent)) {
            sectionsSkeletonAnimator?.cancel()
            sectionsSkeletonAnimator = null
            sectionsSkeleton.alpha = if (kind == ItemDetailKind.Series) 0.74f else 0.40f
            return
        }
        // A running pulse is left alone so that repeated renders do not restart it. Each
        // half-cycle fades between 0.38 and 0.85 over 900 ms and then reverses.
        if (sectionsSkeletonAnimator?.isRunning == true) return
        sectionsSkeletonAnimator = ObjectAnimator.ofFloat(sectionsSkeleton, View.ALPHA, 0.38f, 0.85f).apply {
            duration = 900L
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.REVERSE
            interpolator = AccelerateDecelerateInterpolator()
            start()
        }
    }

    /**
     * This returns Unit only when a focus target was handled and null otherwise, so callers can
     * chain a fallback with ?:.
     */
    private fun requestVisualFixtureInitialFocus(): Unit? {
        if (!ItemDetailAcceptanceOverrides.isVisualFixture(intent)) return null
        // The extra is trimmed and lowercased with Locale.ROOT. For example, " Episode3 " becomes
        // "episode3", which requests episode 3.
        val target = intent.getStringExtra("item_detail_initial_focus")
            ?.trim()
            ?.lowercase(Locale.ROOT)
            ?: return null
        // The viewport is unlocked before focusing rows below the hero. An unrecognised target
        // locks it again and reports null.
        unlockDetailRestViewport()
        when {
            target.startsWith("episode") && kind == ItemDetailKind.Series -> {
                // A bare "episode" or a non-numeric suffix falls back to 0.
                requestEpisodeFocus(target.removePrefix("episode").toIntOrNull() ?: 0, true)
            }
            target == "cast" -> requestRecyclerFocus(castRow, 0)
            target == "mediainfo" -> requestRecyclerFocus(mediaInfoRow, 0)
            target == "similar" || target == "related" -> requestRecyclerFocus(similarRow, 0)
            else -> {
                lockDetailRestViewport()
                return null
            }
        }
        return Unit
    }

    private fun renderTitle(name: String?, logoArtwork: ArtworkResource?) {
        TitleLogoBinder.bind(
            title,
            logo,
            name,
            logoArtwork?.url,
            R.id.tag_item_detail_logo_url,
            true,
        )
    }

    /**
     * Segment order differs by kind. Series show year, count, genres, rating, size and score.
     * Other items show year, runtime, genres, score, rating and quality.
     */
    private fun buildMeta(state: ItemDetailUiState): CharSequence {
        val item = state.item ?: return ""
        val parts = mutableListOf<String>()
        item.productionYear?.let { parts.add(it.toString()) }
        if (state.kind == ItemDetailKind.Series) {
            seriesCountText(state)?.let { parts.add(it) }
            val genres = item.genres.take(2)
            if (genres.isNotEmpty()) parts.add(genres.joinToString(" · "))
            item.officialRating?.let { parts.add(it) }
            // Only positive sizes are shown, so a size of zero or an unknown size adds no segment.
            state.selectedMediaSource?.sizeBytes?.takeIf { it > 0 }?.let { bytes ->
                ItemDetailMediaInfoBuilder.formatFileSize(bytes)?.let { parts.add(it) }
            }
            // Locale.US keeps the decimal point as ".", so 7.26 becomes "★ 7.3".
            item.communityRating?.let { parts.add(String.format(Locale.US, "★ %.1f", it)) }
        } else {
            formatRuntime(item.runtimeTicks)?.let { parts.add(it) }
            val genres = item.genres.take(2)
            if (genres.isNotEmpty()) parts.add(genres.joinToString(" · "))
            item.communityRating?.let { parts.add(String.format(Locale.US, "★ %.1f", it)) }
            item.officialRating?.let { parts.add(it) }
            val quality = buildQualityParts(state)
            if (quality.isNotEmpty()) parts.add(quality.joinToString(" · "))
        }
        val plain = parts.joinToString(" · ")
        val rating = item.officialRating ?: return plain
        // The span goes on the first match of the rating text. For "2019 · Drama · PG-13", the
        // index is 15 and the span covers 15 to 20.
        val index = plain.indexOf(rating)
        if (index < 0) return plain
        return SpannableString(plain).apply {
            setSpan(ItemDetailRatingSpan(this@ItemDetailActivity), index, index + rating.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    private fun buildQualityParts(state: ItemDetailUiState): List<String> {
        val source = state.selectedMediaSource ?: return emptyList()
        val video = source.videoStreams.firstOrNull()
        // The source name takes precedence over its title when resolving labels.
        val sourceTitle = source.name ?: source.title
        val labels = mutableListOf<String>()
        MediaTechnicalDisplay.resolutionLabel(video?.width, video?.height, sourceTitle)
            ?.let(labels::add)
        val dynamicRange = MediaTechnicalDisplay.dynamicRangeDetailLabel(
            video?.videoRange,
            video?.title,
            video?.profile,
            sourceTitle,
        )
        // SDR is left out of the labels.
        if (dynamicRange != null && dynamicRange != "SDR") labels.add(dynamicRange)
        state.currentAudioStream?.let { audio ->
            ItemDetailMediaInfoBuilder.dolbyAudioLabel(audio)?.let(labels::add)
        }
        // Duplicate labels are dropped and their first position is kept.
        return labels.distinct()
    }
}
