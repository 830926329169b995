/*
 * Binds avatar backgrounds onto TextViews, either from a fixed drawable resource or from a session
 * identity that the application's account avatar resolver maps to a bundled asset. Each bind
 * stores the requested AvatarBinding as a view tag. It draws at once when the prepared bitmap is
 * already cached; otherwise it shows a gradient placeholder and launches a coroutine that resolves
 * and decodes on IO, then renders on Main. Prepared bitmaps are decoded once per resource id, have
 * colour cleared from transparent pixels, are scaled to a 96 px square and are paired with the
 * radius of their visible content. They live in one bounded cache shared by all views, and the
 * pending job is kept as a second tag so a later bind can cancel it.
 */
package com.quanebex.visink.ui.avatar

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.GradientDrawable
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.quanebex.visink.R
import com.quanebex.visink.VisInkApplication
import com.quanebex.visink.core.account.AccountAvatarResolution
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object ServerAvatarViewBinder {
    /**
     * Edge length in pixels of every prepared bitmap; downsampleAvatar always ends on exactly this
     * square, stretching non-square sources.
     */
    private const val PREPARED_AVATAR_SIZE = 96
    private const val MAX_PREPARED_AVATARS = 16
    /**
     * Alpha at or below this value counts as empty when measuring content radius, so faint
     * antialiased fringes don't widen the measured circle.
     */
    private const val ALPHA_CUTOFF = 16

    /**
     * Keyed by drawable resource id and shared by every view, so views showing the same resource
     * reuse one decoded bitmap; read on Main by renderIfPrepared and filled on IO by
     * resolveAndPrepare.
     */
    private val preparedAvatars = BoundedPreparationCache<Int, PreparedAvatar>(
        maxEntries = MAX_PREPARED_AVATARS
    )
    /**
     * SupervisorJob keeps one failed or cancelled avatar job from cancelling the others;
     * Main.immediate lets code after withContext resume without an extra dispatch when already on
     * the main thread.
     */
    private val bindingScope by lazy {
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    }

    /**
     * The open flag is stored as a tag and switches the ring to a focus-coloured 3 dp stroke; a
     * given imageInsetPx overrides the default. At density 2, open gives a 6 px stroke and 6 px
     * inset, closed gives a 1 px stroke (raw pixels, not dp) and 2 px inset.
     */
    fun bindTopNavAvatar(
        view: TextView,
        sessionIdentity: com.quanebex.visink.core.provider.ProviderSessionIdentity?,
        open: Boolean = false,
        imageInsetPx: Int? = null
    ) {
        // Cleared so only the background drawable is visible.
        view.text = ""
        view.setTag(R.id.tag_top_nav_avatar_highlighted, open)
        bindAvatar(
            view = view,
            state = AvatarBinding(
                source = sessionIdentity?.let(AvatarSource::Session) ?: AvatarSource.Empty,
                strokeColorRes = if (open) R.color.focus else R.color.hair_2,
                strokeWidthPx = if (open) dp(view.context, 3) else 1,
                imageInsetPx = imageInsetPx ?: if (open) dp(view.context, 3) else dp(view.context, 1)
            )
        )
    }

    /**
     * Uses a fixed hair_1 ring of 1 px with a 1 dp inset and sets no highlight tag.
     */
    fun bindIdentityAvatar(
        view: TextView,
        sessionIdentity: com.quanebex.visink.core.provider.ProviderSessionIdentity?
    ) {
        view.text = ""
        bindAvatar(
            view = view,
            state = AvatarBinding(
                source = sessionIdentity?.let(AvatarSource::Session) ?: AvatarSource.Empty,
                strokeColorRes = R.color.hair_1,
                strokeWidthPx = 1,
                imageInsetPx = dp(view.context, 1)
            )
        )
    }

    /**
     * Same styling as bindTopNavAvatar, but the resource id is given directly, so no resolver
     * lookup is involved.
     */
    fun bindTopNavAvatarResource(
        view: TextView,
        avatarRes: Int,
        open: Boolean = false,
        imageInsetPx: Int? = null
    ) {
        view.text = ""
        view.setTag(R.id.tag_top_nav_avatar_highlighted, open)
        bindAvatar(
            view = view,
            state = AvatarBinding(
                source = AvatarSource.Resource(avatarRes),
                strokeColorRes = if (open) R.color.focus else R.color.hair_2,
                strokeWidthPx = if (open) dp(view.context, 3) else 1,
                imageInsetPx = imageInsetPx ?: if (open) dp(view.context, 3) else dp(view.context, 1)
            )
        )
    }

    private fun bindAvatar(
        view: TextView,
        state: AvatarBinding
    ) {
        // Written first because it is the state that a finishing job compares its own request
        // against.
        view.setTag(R.id.tag_avatar_binding_state, state)
        // A cache hit returns without touching an earlier pending job; if that job finishes later,
        // it sees the newer tag and renders that state from cache.
        if (renderCached(view, state)) {
            return
        }

        renderPlaceholder(view, state)
        ensurePendingWork(view, state)
    }

    private fun renderCached(view: TextView, state: AvatarBinding): Boolean {
        // Session sources count as a miss when the app isn't a VisInkApplication or the resolver
        // has no cached answer yet, which sends the caller down the async path.
        val resolved = when (val source = state.source) {
            AvatarSource.Empty -> ResolvedAvatar.Empty
            is AvatarSource.Resource -> ResolvedAvatar.Resource(source.avatarRes)
            is AvatarSource.Session -> {
                val app = view.context.applicationContext as? VisInkApplication ?: return false
                val cachedResolution = app.runtime.accountAvatarResolver.cachedResolution(source.identity)
                    ?: return false
                toResolvedAvatar(cachedResolution) ?: return false
            }
        }

        return renderIfPrepared(view, state, resolved)
    }

    private fun renderIfPrepared(
        view: TextView,
        state: AvatarBinding,
        resolved: ResolvedAvatar
    ): Boolean {
        // Empty counts as rendered, since the placeholder is its final look; a Resource counts
        // only if its bitmap is already prepared.
        when (resolved) {
            ResolvedAvatar.Empty -> renderPlaceholder(view, state)
            is ResolvedAvatar.Resource -> preparedAvatars.get(resolved.avatarRes)
                ?.let { prepared -> renderPrepared(view, state, prepared) }
                ?: return false
        }
        return true
    }

    private fun ensurePendingWork(
        view: TextView,
        requestedState: AvatarBinding
    ) {
        (view.getTag(R.id.tag_avatar_pending_work) as? PendingAvatarWork)
            ?.job
            ?.takeIf { it.isActive }
            ?.cancel()

        // Without the app runtime there is no resolver, so the placeholder stays and no job
        // starts.
        val app = view.context.applicationContext as? VisInkApplication
        if (app == null) {
            renderPlaceholder(view, requestedState)
            return
        }

        // Held weakly so a job that is still decoding doesn't keep a detached view alive.
        val viewRef = WeakReference(view)
        // Started lazily and then started explicitly after the tag is set, so this job's
        // PendingAvatarWork is in place before any of its body can run on the immediate
        // dispatcher.
        val job = bindingScope.launch(start = CoroutineStart.LAZY) {
            // Any failure other than cancellation degrades to the placeholder; cancellation is
            // rethrown so a superseded job stops without rendering.
            val resolution = try {
                withContext(Dispatchers.IO) {
                    resolveAndPrepare(app, requestedState.source)
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Throwable) {
                PreparedAvatarResolution.Empty
            }

            val targetView = viewRef.get() ?: return@launch
            targetView.setTag(R.id.tag_avatar_pending_work, null)

            // The view may have been rebound to another source while this work was running.
            val latestState = targetView.getTag(R.id.tag_avatar_binding_state) as? AvatarBinding ?: return@launch
            // Same source: render with the latest stroke and inset, which may have changed since
            // the request.
            if (latestState.source == requestedState.source) {
                renderPreparedResolution(targetView, latestState, resolution)
                return@launch
            }

            // Different source that isn't cached yet: show its placeholder and start work for it.
            if (!renderCached(targetView, latestState)) {
                renderPlaceholder(targetView, latestState)
                ensurePendingWork(targetView, latestState)
            }
        }
        view.setTag(
            R.id.tag_avatar_pending_work,
            PendingAvatarWork(
                source = requestedState.source,
                job = job
            )
        )
        job.start()
    }

    /**
     * Runs on IO. Session identities go through the resolver's suspending resolve, and an unmapped
     * result becomes Empty; getOrPut decodes only when the resource id is missing from the cache.
     */
    private suspend fun resolveAndPrepare(
        app: VisInkApplication,
        source: AvatarSource
    ): PreparedAvatarResolution {
        val resolved = when (source) {
            AvatarSource.Empty -> ResolvedAvatar.Empty
            is AvatarSource.Resource -> ResolvedAvatar.Resource(source.avatarRes)
            is AvatarSource.Session -> {
                toResolvedAvatar(app.runtime.accountAvatarResolver.resolve(source.identity)) ?: ResolvedAvatar.Empty
            }
        }

        return when (resolved) {
            ResolvedAvatar.Empty -> PreparedAvatarResolution.Empty
            is ResolvedAvatar.Resource -> PreparedAvatarResolution.Resource(
                preparedAvatars.getOrPut(resolved.avatarRes) {
                    prepareAvatar(app, resolved.avatarRes)
                }
            )
        }
    }

    private fun renderPreparedResolution(
        view: TextView,
        state: AvatarBinding,
        resolution: PreparedAvatarResolution
    ) {
        when (resolution) {
            PreparedAvatarResolution.Empty -> renderPlaceholder(view, state)
            is PreparedAvatarResolution.Resource -> renderPrepared(view, state, resolution.prepared)
        }
    }

    /**
     * Builds a new drawable per bind that shares the cached bitmap; the stroke colour is resolved
     * from the view's context each time.
     */
    private fun renderPrepared(
        view: TextView,
        state: AvatarBinding,
        prepared: PreparedAvatar
    ) {
        view.background = BundledAvatarDrawable(
            bitmap = prepared.bitmap,
            contentRadius = prepared.contentRadius,
            strokeColor = ContextCompat.getColor(view.context, state.strokeColorRes),
            strokeWidthPx = state.strokeWidthPx.toFloat(),
            imageInsetPx = state.imageInsetPx.toFloat()
        )
    }

    private fun renderPlaceholder(
        view: TextView,
        state: AvatarBinding
    ) {
        // An oval top-to-bottom gradient with the same stroke width and colour as the real avatar,
        // so the ring doesn't change size when the image replaces it.
        view.background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(
                ContextCompat.getColor(view.context, R.color.home_avatar_start),
                ContextCompat.getColor(view.context, R.color.home_avatar_end)
            )
        ).apply {
            shape = GradientDrawable.OVAL
            setStroke(
                state.strokeWidthPx,
                ContextCompat.getColor(view.context, state.strokeColorRes)
            )
        }
    }

    private fun toResolvedAvatar(resolution: AccountAvatarResolution): ResolvedAvatar? {
        return when (resolution) {
            is AccountAvatarResolution.BundledImage ->
                ResolvedAvatar.Resource(ServerAvatarResourceCatalog.drawableRes(resolution.assetName))
            AccountAvatarResolution.EmptyFallback -> ResolvedAvatar.Empty
        }
    }

    private fun prepareAvatar(
        context: Context,
        avatarRes: Int
    ): PreparedAvatar {
        // The radius is measured on the final 96 px bitmap, so contentRadius is in that bitmap's
        // pixel space.
        val bitmap = decodeAvatarBitmap(context, avatarRes)
        return PreparedAvatar(
            bitmap = bitmap,
            contentRadius = opaqueRadius(bitmap)
        )
    }

    private fun decodeAvatarBitmap(
        context: Context,
        avatarRes: Int
    ): Bitmap {
        // inScaled false decodes at the file's native pixel size rather than a density-scaled one,
        // since downsampleAvatar sets the size; a failed decode falls back to a 1x1 transparent
        // bitmap, whose radius becomes 1.
        val sourceBitmap = BitmapFactory.decodeResource(
            context.resources,
            avatarRes,
            BitmapFactory.Options().apply {
                inPreferredConfig = Bitmap.Config.ARGB_8888
                inScaled = false
                inDither = true
            }
        ) ?: Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

        // Guarantees ARGB_8888 for the later steps; the source is recycled only when copy produced
        // a separate bitmap.
        val argbBitmap = if (sourceBitmap.config == Bitmap.Config.ARGB_8888) {
            sourceBitmap
        } else {
            sourceBitmap.copy(Bitmap.Config.ARGB_8888, false).also { copied ->
                if (copied !== sourceBitmap) {
                    sourceBitmap.recycle()
                }
            }
        }
        val cleanedBitmap = zeroTransparentRgb(argbBitmap)
        return downsampleAvatar(cleanedBitmap, PREPARED_AVATAR_SIZE)
    }

    // Clears the colour channels of fully transparent pixels so scaling doesn't bleed them into edges.
    private fun zeroTransparentRgb(source: Bitmap): Bitmap {
        // setPixels needs a mutable bitmap, so immutable input is copied and the original
        // recycled.
        val mutableSource = if (source.isMutable) {
            source
        } else {
            source.copy(Bitmap.Config.ARGB_8888, true)
        }
        if (mutableSource !== source) {
            source.recycle()
        }

        val pixels = IntArray(mutableSource.width * mutableSource.height)
        mutableSource.getPixels(
            pixels,
            0,
            mutableSource.width,
            0,
            0,
            mutableSource.width,
            mutableSource.height
        )
        var changed = false
        for (index in pixels.indices) {
            val pixel = pixels[index]
            // The alpha byte is zero but the colour bits are not, e.g. 0x00FF0000 becomes 0; an
            // already-zero pixel is left alone.
            if ((pixel ushr 24) == 0 && pixel != 0) {
                pixels[index] = 0
                changed = true
            }
        }
        // Writes back only when at least one pixel changed.
        if (changed) {
            mutableSource.setPixels(
                pixels,
                0,
                mutableSource.width,
                0,
                0,
                mutableSource.width,
                mutableSource.height
            )
        }
        return mutableSource
    }

    private fun downsampleAvatar(
        source: Bitmap,
        targetSize: Int
    ): Bitmap {
        // Halves while both sides exceed twice the target, filtering each step, then scales once
        // to exactly the target. A 1024x1024 source goes to 512, 256 and 128, stops because 128 is
        // not above 192, and is then scaled from 128 to 96.
        var current = source
        while (
            current.width > targetSize * 2 &&
            current.height > targetSize * 2
        ) {
            val halved = Bitmap.createScaledBitmap(
                current,
                current.width / 2,
                current.height / 2,
                true
            )
            // Each replaced bitmap is recycled, including the one passed in, which this pipeline
            // owns.
            if (halved !== current) {
                current.recycle()
            }
            current = halved
        }

        // Already at target size: returned unchanged.
        if (current.width == targetSize && current.height == targetSize) {
            return current
        }

        return Bitmap.createScaledBitmap(current, targetSize, targetSize, true).also { scaled ->
            if (scaled !== current) {
                current.recycle()
            }
        }
    }

    // Distance from the centre to the farthest pixel whose alpha exceeds the cutoff.
    private fun opaqueRadius(source: Bitmap): Float {
        // The centre is (size-1)/2, so for 96 px it is 47.5 and pixel centres sit symmetrically
        // around it. An opaque centred disc of radius 40 therefore measures about 40.
        val centerX = (source.width - 1) / 2f
        val centerY = (source.height - 1) / 2f
        var maxRadius = 0f

        val pixels = IntArray(source.width * source.height)
        source.getPixels(pixels, 0, source.width, 0, 0, source.width, source.height)
        var index = 0
        for (y in 0 until source.height) {
            val dy = y - centerY
            for (x in 0 until source.width) {
                val alpha = pixels[index++] ushr 24
                if (alpha <= ALPHA_CUTOFF) continue

                val dx = x - centerX
                val radius = sqrt(dx * dx + dy * dy)
                if (radius > maxRadius) {
                    maxRadius = radius
                }
            }
        }

        // Floored at 1 so a fully transparent image still yields a positive radius.
        return maxRadius.coerceAtLeast(1f)
    }

    /**
     * Rounds to the nearest pixel; 3 dp at density 2.625 is 7.875, which becomes 8.
     */
    private fun dp(context: Context, value: Int): Int {
        return (value * context.resources.displayMetrics.density).roundToInt()
    }

    /**
     * Compared with == when a job finishes, so equality of these values decides whether a result
     * still applies to the view.
     */
    private sealed interface AvatarSource {
        data object Empty : AvatarSource
        data class Resource(val avatarRes: Int) : AvatarSource
        data class Session(
            val identity: com.quanebex.visink.core.provider.ProviderSessionIdentity
        ) : AvatarSource
    }

    /**
     * Stored as a view tag; holds resolved pixel sizes and a colour resource id, not a colour.
     */
    private data class AvatarBinding(
        val source: AvatarSource,
        val strokeColorRes: Int,
        val strokeWidthPx: Int,
        val imageInsetPx: Int
    )

    /**
     * A resource id that is known but whose bitmap may not be prepared yet.
     */
    private sealed interface ResolvedAvatar {
        data object Empty : ResolvedAvatar
        data class Resource(val avatarRes: Int) : ResolvedAvatar
    }

    /**
     * Stored as a view tag so the next bind can find and cancel the job.
     */
    private data class PendingAvatarWork(
        val source: AvatarSource,
        val job: Job
    )

    /**
     * What the IO step hands back to Main; it carries a ready bitmap rather than just an id.
     */
    private sealed interface PreparedAvatarResolution {
        data object Empty : PreparedAvatarResolution
        data class Resource(
            val prepared: PreparedAvatar
        ) : PreparedAvatarResolution
    }

    /**
     * contentRadius is in pixels of bitmap and is at least 1.
     */
    private data class PreparedAvatar(
        val bitmap: Bitmap,
        val contentRadius: Float
    )
}
