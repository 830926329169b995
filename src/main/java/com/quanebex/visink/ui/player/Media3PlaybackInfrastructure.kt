/*
 * Holds a size-bounded LRU SimpleCache in the app cache directory and builds Media3 load controls
 * and per-request media source factories. Heap size feeds a normal and a fast-start buffer budget,
 * and free disk space sets the cache capacity. When capacity is zero or the cache fails to open,
 * cache stays null and every load goes straight to the network. Each media source factory stacks
 * OkHttp, the forbidden-fallback wrapper, a URI-authorising resolver and, when enabled, a
 * CacheDataSource with a gated write sink. releaseDiskCache and reopenDiskCache swap the cache
 * under a lock, and only factories built afterwards see the change.
 */
package com.quanebex.visink.ui.player

import android.content.Context
import android.net.Uri
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.datasource.cache.CacheDataSink
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.extractor.DefaultExtractorsFactory
import com.quanebex.visink.core.network.SharedHttpClient
import com.quanebex.visink.core.observability.AppLog
import com.quanebex.visink.core.observability.IncidentCategory
import com.quanebex.visink.core.observability.IncidentKind
import com.quanebex.visink.core.player.PlaybackBufferPolicy
import com.quanebex.visink.core.player.PlaybackCacheIdentity
import com.quanebex.visink.core.player.PlaybackCachePolicy
import com.quanebex.visink.core.player.PlaybackCacheWriteGate
import com.quanebex.visink.core.player.PlaybackHttpRetryPolicy
import com.quanebex.visink.core.player.PlaybackLoadBudget
import com.quanebex.visink.core.player.PlaybackProviderScope
import com.quanebex.visink.core.player.PlaybackRequest
import com.quanebex.visink.core.player.PlaybackRequestCapabilityFacts
import com.quanebex.visink.core.player.PlaybackRequestNetworkPolicy
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Owns the bounded LRU disk cache and builds Media3 load factories, keeping only the
 * application [Context].
 */
internal class Media3PlaybackInfrastructure(
    context: Context,
    maxHeapBytes: Long = Runtime.getRuntime().maxMemory(),
) {
    /**
     * Also sets cacheWriteGate's concurrency, so this instance's load budget decides how many
     * cache writes may run at once.
     */
    val loadBudget: PlaybackLoadBudget = PlaybackBufferPolicy.loadBudget(maxHeapBytes)

    /** Budget used by [createFastStartLoadControl]. */
    private val fastStartBudget: PlaybackLoadBudget =
        PlaybackBufferPolicy.fastStartLoadBudget(maxHeapBytes)

    private val appContext = context.applicationContext
    /**
     * Shared by every data source factory this instance builds, so the write limit applies across
     * all loads rather than to each load.
     */
    private val cacheWriteGate = PlaybackCacheWriteGate(loadBudget.cacheWriteConcurrency)
    /**
     * Recomputed on each reopen from the current usable space. A value of 0 means createCache
     * returned null and caching is off.
     */
    var cacheCapacityBytes = 0L
        private set

    @Volatile
    private var cache: SimpleCache? = null

    /** Database provider backing [cache]; closed with it. */
    private var cacheDatabase: StandaloneDatabaseProvider? = null

    init {
        val directory = appContext.cacheDir
        cacheCapacityBytes = PlaybackBufferPolicy.cacheCapacityBytes(directory.usableSpace)
        cache = createCache(File(directory, CACHE_DIRECTORY_NAME), cacheCapacityBytes)
    }

    /**
     * The cache is released before its database is closed because the cache still uses that
     * database. A second call does nothing, since both fields are already null.
     */
    @Synchronized
    fun releaseDiskCache() {
        cache?.release()
        cache = null
        cacheDatabase?.close()
        cacheDatabase = null
    }

    @Synchronized
    fun reopenDiskCache() {
        // Returning early avoids opening a second SimpleCache on a folder that an open instance
        // already uses.
        if (cache != null) return
        val directory = appContext.cacheDir
        cacheCapacityBytes = PlaybackBufferPolicy.cacheCapacityBytes(directory.usableSpace)
        cache = createCache(File(directory, CACHE_DIRECTORY_NAME), cacheCapacityBytes)
    }

    /**
     * Prioritising time keeps loading until minBufferMs even after targetBufferBytes is reached.
     * The back buffer keeps 30 s behind the playhead, measured from a keyframe.
     */
    fun createLoadControl(): DefaultLoadControl =
        DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                loadBudget.minBufferMs,
                loadBudget.maxBufferMs,
                loadBudget.bufferForPlaybackMs,
                loadBudget.bufferForPlaybackAfterRebufferMs,
            )
            .setTargetBufferBytes(loadBudget.targetBufferBytes)
            .setPrioritizeTimeOverSizeThresholds(true)
            .setBackBuffer(30_000, true)
            .build()

    /** Load control built from the fast-start budget instead of [loadBudget]. */
    fun createFastStartLoadControl(): DefaultLoadControl =
        DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                fastStartBudget.minBufferMs,
                fastStartBudget.maxBufferMs,
                fastStartBudget.bufferForPlaybackMs,
                fastStartBudget.bufferForPlaybackAfterRebufferMs,
            )
            .setTargetBufferBytes(fastStartBudget.targetBufferBytes)
            .setPrioritizeTimeOverSizeThresholds(true)
            .setBackBuffer(30_000, true)
            .build()

    /**
     * The extractors also expose CEA-608 channels 1 and 3 carried inside transport streams as
     * subtitle tracks.
     */
    fun createMediaSourceFactory(
        scope: PlaybackProviderScope,
        request: PlaybackRequest,
        transferListener: TransferListener,
    ): DefaultMediaSourceFactory =
        DefaultMediaSourceFactory(
            createDataSourceFactory(scope, request, transferListener),
            DefaultExtractorsFactory().setTsSubtitleFormats(muxedCea608Formats()),
        ).setLoadErrorHandlingPolicy(
            createLoadErrorHandlingPolicy(request),
        )

    /**
     * Requests that are warm-up eligible for their decision and media class get
     * PlaybackLoadErrorHandlingPolicy. All other requests get Media3's default retry behaviour.
     */
    internal fun createLoadErrorHandlingPolicy(request: PlaybackRequest): LoadErrorHandlingPolicy {
        val capabilities = PlaybackRequestCapabilityFacts.from(request)
        return if (PlaybackHttpRetryPolicy.isWarmupEligible(request.decision, capabilities.mediaClass)) {
            PlaybackLoadErrorHandlingPolicy()
        } else {
            DefaultLoadErrorHandlingPolicy()
        }
    }

    /**
     * The value can change after releaseDiskCache or reopenDiskCache.
     */
    internal fun isCacheEnabled(): Boolean = cache != null

    private fun createDataSourceFactory(
        scope: PlaybackProviderScope,
        request: PlaybackRequest,
        transferListener: TransferListener,
    ): DataSource.Factory {
        val networkPolicy = PlaybackRequestNetworkPolicy.from(request)
        val primaryUrl = request.handoffStreamUrl()
        // This reads the heap size at call time rather than the constructor's maxHeapBytes, and
        // only the connect and read timeouts are used from the result.
        val timeouts = PlaybackBufferPolicy.loadBudgetForStream(Runtime.getRuntime().maxMemory(), primaryUrl)
        val rawHttpFactory: HttpDataSource.Factory =
            OkHttpDataSource.Factory(
                SharedHttpClient.client.newBuilder()
                    .connectTimeout(timeouts.connectTimeoutMs.toLong(), TimeUnit.MILLISECONDS)
                    .readTimeout(timeouts.readTimeoutMs.toLong(), TimeUnit.MILLISECONDS)
                    // Redirects are followed by OkHttp.
                    .followRedirects(true)
                    .followSslRedirects(true)
                    .addNetworkInterceptor(PlaybackOriginAuthenticationInterceptor(networkPolicy))
                    .build(),
            ).setTransferListener(transferListener)
        // A null streamLocator gives an empty set of compatibility headers, so only
        // request.headers are passed.
        val httpFactory: DataSource.Factory =
            PlaybackForbiddenFallbackDataSourceFactory(
                rawHttpFactory,
                request.headers,
                request.streamLocator?.officialCompatibilityHeaders().orEmpty(),
                networkPolicy,
            )
        val networkFactory: DataSource.Factory =
            ResolvingDataSource.Factory(httpFactory) { dataSpec ->
                val uri = dataSpec.uri.toString()
                val handoffUri = networkPolicy.authorize(uri)
                // The dataSpec is rebuilt only when authorize changes the URI string. If authorize
                // returns the same text, the original dataSpec, with its position and headers, is
                // passed on unchanged.
                if (handoffUri == dataSpec.uri.toString()) dataSpec else dataSpec.withUri(Uri.parse(handoffUri))
            }
        // The cache is read once here, so a later release does not change which cache this factory
        // was built with.
        val activeCache = cache ?: return networkFactory
        val forceNetwork = PlaybackCachePolicy.shouldBypassCache(request.decision, request.handoffStreamUrl())
        if (forceNetwork) return networkFactory
        // Cache hits are served locally. Misses go to networkFactory, and their bytes are written
        // through the gated sink. The key combines scope, itemId, mediaSourceId and the full URI,
        // so the same URI under two items gets two entries. FLAG_IGNORE_CACHE_ON_ERROR makes a
        // read continue from the network once a cache error occurs.
        return CacheDataSource.Factory()
            .setCache(activeCache)
            .setUpstreamDataSourceFactory(networkFactory)
            .setCacheWriteDataSinkFactory(
                BoundedCacheDataSinkFactory(
                    CacheDataSink.Factory().setCache(activeCache),
                    cacheWriteGate,::logCacheWriteFailure,
                ),
            )
            .setCacheKeyFactory { dataSpec ->
                PlaybackCacheIdentity.key(
                    scope, request.itemId, request.mediaSourceId, dataSpec.uri.toString(),
                )
            }
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }

    /**
     * Returns null for zero capacity or any failure and never throws. cacheDatabase is set only on
     * success.
     */
    private fun createCache(directory: File, bytes: Long): SimpleCache? {
        if (bytes == 0L) return null
        // These are declared outside runCatching so the failure handler can release whatever was
        // opened before the error.
        var opened: SimpleCache? = null
        var database: StandaloneDatabaseProvider? = null
        return runCatching {
            if (!directory.isDirectory && !directory.mkdirs()) {
                error("Playback cache directory could not be created.")
            }
            // checkInitialization throws if the cache failed to initialise, which turns that
            // failure into a null return here instead of an error later during loads.
            SimpleCache(
                directory,
                LeastRecentlyUsedCacheEvictor(bytes),
                StandaloneDatabaseProvider(appContext).also { database = it },
            ).also { opened = it }.also { it.checkInitialization() }.also { cacheDatabase = database }
        }.onFailure { error ->
            runCatching { opened?.release() }
            // Each cleanup step is wrapped on its own, so a failing release cannot skip the
            // database close or the log.
            runCatching { database?.close() }
            AppLog.error(
                "Media3PlaybackInfrastructure",
                "Playback cache unavailable; continuing without disk cache",
                error,
                incidentKind = IncidentKind.Playback,
                category = IncidentCategory.Playback,
            )
        }.getOrNull()
    }

    /** Warning only; the load continues without the cache. */
    private fun logCacheWriteFailure(stage: String) {
        // Only the stage is recorded. The load goes on from the network.
        AppLog.warning(
            "Media3PlaybackInfrastructure",
            "Playback cache write failed; continuing without cache for this load",
            mapOf("stage" to stage),
            incidentKind = IncidentKind.Playback,
            category = IncidentCategory.Playback,
        )
    }

    /** CEA-608 caption channels 1 and 3 muxed into transport streams. */
    private fun muxedCea608Formats(): List<Format> = listOf(1, 3).map { channel ->
        Format.Builder()
            .setId(channel)
            .setSampleMimeType(MimeTypes.APPLICATION_CEA608)
            .setAccessibilityChannel(channel)
            .build()
    }

    private companion object {
        /**
         * The same subdirectory of cacheDir is used in init and in reopenDiskCache, so a reopen
         * picks up the entries already stored there.
         */
        const val CACHE_DIRECTORY_NAME = "media3-playback-cache"
    }
}
