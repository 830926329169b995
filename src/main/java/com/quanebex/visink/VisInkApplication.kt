/*
 * Sets up app-wide services at process start, in a fixed order: the runtime comes first because
 * appearance, language and session identity are read from it. Each player's disk cache is wired to
 * the app's disk-cache store, so clearing closes both player caches before the clear and reopens
 * them after it. The class registers itself for activity callbacks to attach typography to each
 * activity and to start an optional diagnostic probe. It also supplies Coil's image loader, which
 * has a bounded memory cache, limits how many requests and decodes run at once, and stores images
 * on disk through an OkHttp interceptor rather than Coil's own disk cache.
 */
package com.quanebex.visink

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.net.Uri

import coil.Coil
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.memory.MemoryCache
import coil.request.CachePolicy

import com.quanebex.visink.core.artwork.ArtworkRequestAuthorizer
import com.quanebex.visink.core.network.SharedHttpClient
import com.quanebex.visink.core.observability.AppObservability
import com.quanebex.visink.core.player.PlaybackStreamIdentityPolicy
import com.quanebex.visink.core.settings.AppDiskCacheGateway
import com.quanebex.visink.data.AndroidAppDiskCacheStore
import com.quanebex.visink.data.LibVlcPlaybackInfrastructure
import com.quanebex.visink.image.PersistentImageCache
import com.quanebex.visink.image.PersistentImageCacheInterceptor
import com.quanebex.visink.image.RemoteImageMemoryKeyer
import com.quanebex.visink.ui.common.AppSkinRuntime
import com.quanebex.visink.ui.player.Media3PlaybackInfrastructure
import com.quanebex.visink.ui.typography.AppTypography

import kotlin.math.min

import kotlinx.coroutines.Dispatchers

class VisInkApplication : Application(), Application.ActivityLifecycleCallbacks, ImageLoaderFactory {
    /**
     * Assigned once in onCreate; any earlier read throws, which is why newImageLoader checks
     * isInitialized.
     */
    lateinit var runtime: VisInkRuntime
        private set
    /**
     * Stays null until libVlcPlaybackInfrastructure is first read, so onTerminate closes it only
     * if it was ever created.
     */
    private var _libVlcPlaybackInfrastructure: LibVlcPlaybackInfrastructure? = null

    internal lateinit var media3PlaybackInfrastructure: Media3PlaybackInfrastructure
        private set

    /**
     * The first read creates the instance and caches it. The disk-cache clear hooks below read it
     * too, so a clear creates the LibVLC infrastructure if nothing has created it yet.
     */
    val libVlcPlaybackInfrastructure: LibVlcPlaybackInfrastructure
        get() = _libVlcPlaybackInfrastructure ?: LibVlcPlaybackInfrastructure(this)
            .also { _libVlcPlaybackInfrastructure = it }

    lateinit var appLocaleController: AppLocaleController
        private set
    lateinit var diskCache: AppDiskCacheGateway
        private set

    override fun onCreate() {
        super.onCreate()
        runtime = VisInkRuntime.create(this)
        val appearance = runtime.appAppearancePreferences.load()
        AppSkinRuntime.apply(appearance.skin)
        AppTypography.setInterfaceScale(appearance.textSize.scaleFactor)
        appLocaleController = AppLocaleController(runtime.appLanguagePreferences)
        appLocaleController.applySavedLanguage()
        AppObservability.bootstrap(this)
        PlaybackStreamIdentityPolicy.install(
            PlaybackStreamIdentityPolicy.cacheFile(cacheDir)
        )
        media3PlaybackInfrastructure = Media3PlaybackInfrastructure(
            context = this
        )
        // The release hooks run before files are removed and the reopen hooks run after, so both
        // players work on a fresh cache once the clear ends. onClearMemory clears only Coil's
        // in-memory cache.
        diskCache = AndroidAppDiskCacheStore(
            cacheDir = cacheDir,
            onBeforeClear = {
                media3PlaybackInfrastructure.releaseDiskCache()
                libVlcPlaybackInfrastructure.releaseDiskCache()
            },
            onAfterClear = {
                media3PlaybackInfrastructure.reopenDiskCache()
                libVlcPlaybackInfrastructure.reopenDiskCache()
            },
            onClearMemory = {
                Coil.imageLoader(this).memoryCache?.clear()
            }
        )
        // Runs only when a session identity exists; with no identity, observability gets no user
        // or server.
        runtime.currentSessionIdentity()?.let { identity ->
            AppObservability.setSessionIdentity(
                userId = identity.accountId,
                serverUrl = identity.serverUrl
            )
        }
        AppTypography.install(this)
        // From this point, the callbacks below run for each activity the app creates.
        registerActivityLifecycleCallbacks(this)
    }

    override fun onTerminate() {
        _libVlcPlaybackInfrastructure?.close()
        super.onTerminate()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        AppTypography.attach(activity)
        // The probe starts only when the intent carries this extra set to true. A null intent or a
        // missing extra gives false.
        AppObservability.runDiagnosticProbeIfRequested(
            activity.intent?.getBooleanExtra(
                "com.quanebex.visink.debug.OBSERVABILITY_PROBE",
                false
            ) == true
        )
    }

    override fun onActivityResumed(activity: Activity) {
        // Typography is attached again on resume as well as on create.
        AppTypography.attach(activity)
    }

    override fun onActivityStarted(activity: Activity) = Unit

    override fun onActivityPaused(activity: Activity) = Unit

    override fun onActivityStopped(activity: Activity) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) = Unit

    override fun newImageLoader(): ImageLoader {
        val persistentCache = PersistentImageCache(cacheDir)
        // If Coil asks for a loader before onCreate has set runtime, image requests get the
        // Unavailable authorizer.
        val authorizer = if (::runtime.isInitialized) {
            runtime.artworkRequestAuthorizer
        } else {
            ArtworkRequestAuthorizer.Unavailable
        }
        // At most 8 network fetches and 2 decodes run at the same time.
        val fetcherDispatcher = Dispatchers.IO.limitedParallelism(MAX_REMOTE_IMAGE_REQUESTS)
        val decoderDispatcher = Dispatchers.Default.limitedParallelism(MAX_IMAGE_DECODES)
        return ImageLoader.Builder(this)
            .memoryCache {
                MemoryCache.Builder(this)
                    .maxSizeBytes(remoteImageMemoryBudgetBytes())
                    .build()
            }
            .memoryCachePolicy(CachePolicy.ENABLED)
            .diskCachePolicy(CachePolicy.DISABLED)
            .networkCachePolicy(CachePolicy.ENABLED)
            .fetcherDispatcher(fetcherDispatcher)
            .decoderDispatcher(decoderDispatcher)
            .okHttpClient {
                // newBuilder starts from the shared client's settings, and the interceptor is
                // added only to this copy.
                SharedHttpClient.client.newBuilder()
                    .addInterceptor(
                        PersistentImageCacheInterceptor(
                            cache = persistentCache,
                            authorizer = authorizer
                        )
                    )
                    .build()
            }
            .components {
                // Memory-cache keys for Uri data are built by a keyer that holds the same
                // authorizer.
                add(
                    RemoteImageMemoryKeyer(authorizer),
                    Uri::class.java
                )
            }
            .build()
    }

    /**
     * Takes the smaller of 192 MiB and a quarter of max heap. A 512 MiB heap gives min(192, 128) =
     * 128 MiB; a 1 GiB heap gives 256 MiB, capped to 192 MiB.
     */
    private fun remoteImageMemoryBudgetBytes(): Int {
        val byPolicy = min(
            MAX_DECODED_IMAGE_MEMORY_BYTES.toLong(),
            Runtime.getRuntime().maxMemory() / 4L
        )

        // Never below one byte. The result is at most 192 MiB, so toInt cannot overflow.
        return byPolicy.coerceAtLeast(1L).toInt()
    }

    private companion object {
        /**
         * Equals 201,326,592 bytes, well within Int range.
         */
        const val MAX_DECODED_IMAGE_MEMORY_BYTES = 192 * 1024 * 1024
        const val MAX_REMOTE_IMAGE_REQUESTS = 8
        const val MAX_IMAGE_DECODES = 2
    }
}
