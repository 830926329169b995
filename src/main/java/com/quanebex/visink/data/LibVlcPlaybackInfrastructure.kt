/*
 * Turns a PlaybackRequest into a loopback range proxy that serves finite progressive media from a
 * disk range cache filled by an HTTP range origin. Construction empties the shared cache parent
 * and creates a randomly named process directory holding the current cache store. open validates
 * the request, derives a hashed resource key and a scope-dependent entity tag, then wires cache,
 * origin, subtitle origins and the telemetry collector into the proxy. releaseDiskCache,
 * reopenDiskCache and close manage the store's lifecycle under the object's lock.
 */
package com.quanebex.visink.data

import android.content.Context
import com.quanebex.visink.core.network.SharedHttpClient
import com.quanebex.visink.core.player.LibVlcPlaybackSource
import com.quanebex.visink.core.player.PlaybackBufferPolicy
import com.quanebex.visink.core.player.PlaybackDiskRangeCacheStore
import com.quanebex.visink.core.player.PlaybackMediaCacheFacts
import com.quanebex.visink.core.player.PlaybackMediaCachePolicy
import com.quanebex.visink.core.player.PlaybackMediaClass
import com.quanebex.visink.core.player.PlaybackRangeCacheScope
import com.quanebex.visink.core.player.PlaybackRangeResponseTelemetry
import com.quanebex.visink.core.player.PlaybackRangeTelemetryCollector
import com.quanebex.visink.core.player.PlaybackRepresentationIdentity
import com.quanebex.visink.core.player.PlaybackRequest
import com.quanebex.visink.core.player.PlaybackRequestCapabilityFacts
import com.quanebex.visink.core.player.PlaybackSubtitleDeliveryPreference
import okhttp3.OkHttpClient
import java.io.Closeable
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * libVLC source factory. This composition point is finite-progressive only and
 * depends on a known-length HTTP origin. Its cache parent is cleared when
 * constructed or reopened, and its process cache directory is removed when
 * this object is closed.
 */
class LibVlcPlaybackInfrastructure(
    context: Context,
    client: OkHttpClient? = null,
    private val cacheCapacityBytes: Long? = null,
) : Closeable {
    private val appContext = context.applicationContext
    private val cacheParent: File
    private var cache: PlaybackDiskRangeCacheStore
    private var processCacheDirectory: File
    /**
     * A caller-supplied client is used as is; otherwise timeouts come from the memory-based load
     * budget and redirects are not followed.
     */
    private val httpClient: OkHttpClient = client ?: run {
        val budget = PlaybackBufferPolicy.loadBudget(
            Runtime.getRuntime().maxMemory()
        )
        SharedHttpClient.client.newBuilder()
            .connectTimeout(budget.connectTimeoutMs.toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(budget.readTimeoutMs.toLong(), TimeUnit.MILLISECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
    }
    /**
     * One collector is handed to every proxy this object opens, so rangeTelemetry reports
     * responses across all of them.
     */
    private val telemetry = PlaybackRangeTelemetryCollector()

    init {
        val parent = File(appContext.cacheDir, CACHE_PARENT_DIRECTORY)
        // Leftover directories from earlier instances are removed before use.
        if (parent.isDirectory) parent.listFiles()?.forEach { deleteRecursively(it) }
        // Passes if the directory already exists or mkdirs succeeds; otherwise construction fails
        // with IllegalStateException.
        check(parent.isDirectory || parent.mkdirs()) {
            "libVLC range cache parent could not be created."
        }
        cacheParent = parent
        // The random name gives this instance its own directory, and close deletes only that
        // directory.
        processCacheDirectory = File(
            cacheParent,
            "process-${UUID.randomUUID()}",
        )
        cache = PlaybackDiskRangeCacheStore(processCacheDirectory, resolvedCacheCapacityBytes())
    }

    fun open(request: PlaybackRequest): LibVlcPlaybackSource {
        val facts = PlaybackRequestCapabilityFacts.from(request)
        // Any other media class is rejected with IllegalArgumentException before any cache or
        // network work.
        require(facts.mediaClass in PROGRESSIVE_CLASSES) {
            "libVLC loopback source requires finite progressive media."
        }
        // Prefers the source matching mediaSourceId and falls back to the first one; with an empty
        // list, option is null and the length check below throws.
        val option = request.availableMediaSources
            .firstOrNull { it.id == request.mediaSourceId }
            ?: request.availableMediaSources.firstOrNull()
        // A null, zero or negative size is rejected, so the proxy always gets a positive total
        // length.
        val length = option?.sizeBytes?.takeIf { it > 0L } ?: throw IllegalArgumentException(
            "libVLC loopback source requires a known positive content length."
        )
        val scope = PlaybackMediaCachePolicy.scope(
            PlaybackMediaCacheFacts(
                deliveryMode = request.decision,
                isHls = false,
                isLive = false,
                contentLength = length,
            )
        )
        // Only ProcessLocal or SessionLocal get past this point, which makes the None branch below
        // unreachable.
        require(scope != PlaybackRangeCacheScope.None)
        val resourceKey = stableResourceKey(request)
        // A ProcessLocal tag depends only on the resource key, so identical requests yield the
        // same tag. A SessionLocal tag uses the play session id, or a fresh UUID when it is blank,
        // so each such open without a session id gets a distinct tag.
        val stableEntityTag = when (scope) {
            PlaybackRangeCacheScope.ProcessLocal -> "process:$resourceKey"
            PlaybackRangeCacheScope.SessionLocal -> {
                val session = request.playSessionId
                    ?.takeIf { it.isNotBlank() }
                    ?: UUID.randomUUID().toString()
                "session:$session"
            }
            PlaybackRangeCacheScope.None -> error("Unreachable cache scope.")
        }
        val identity = PlaybackRepresentationIdentity(
            resourceKey,
            length,
            null,
            null,
            null,
            stableEntityTag,
            provisional = false,
        )
        // Only sidecar tracks with Automatic delivery get their own origin; embedded tracks and
        // other delivery preferences are left out here.
        val externalSubtitles = request.subtitleTracks.filter {
            !it.isContainerEmbedded &&
                it.deliveryPreference == PlaybackSubtitleDeliveryPreference.Automatic
        }
        // Keyed by track id; with duplicate ids, associate keeps the last track's origin.
        val subtitleOrigins = externalSubtitles.associate {
            it.id to PlaybackHttpResourceOrigin.from(request, it, httpClient)
        }
        // The proxy receives the cache instance current at this moment; a later reopenDiskCache
        // replaces the field but not this reference.
        return PlaybackLoopbackRangeProxy(
            totalLength = length,
            initialIdentity = identity,
            cache = cache,
            origin = PlaybackHttpRangeOrigin(
                request,
                resourceKey = resourceKey,
                sessionIdentity = stableEntityTag,
                client = httpClient,
            ),
            audioTrackIds = request.audioTracks.map { it.id },
            subtitleTrackIds = externalSubtitles.map { it.id },
            subtitleOrigins = subtitleOrigins,
            contentType = contentType(option.container),
            responseObserver = telemetry,
        )
    }

    fun rangeTelemetry(): List<PlaybackRangeResponseTelemetry> = telemetry.snapshot()

    /**
     * Closes the current disk cache; [reopenDiskCache] creates a new one.
     */
    @Synchronized
    fun releaseDiskCache() {
        cache.close()
    }

    @Synchronized
    fun reopenDiskCache() {
        // Deletes every child of the parent, including the previous process directory, before
        // creating a fresh store.
        if (cacheParent.isDirectory) cacheParent.listFiles()?.forEach { deleteRecursively(it) }
        check(cacheParent.isDirectory || cacheParent.mkdirs()) {
            "libVLC range cache parent could not be created."
        }
        // Each reopen gets a new owner directory.
        processCacheDirectory = File(
            cacheParent,
            "process-${UUID.randomUUID()}",
        )
        cache = PlaybackDiskRangeCacheStore(processCacheDirectory, resolvedCacheCapacityBytes())
    }

    @Synchronized
    override fun close() {
        // The store is closed before its directory is deleted.
        cache.close()
        deleteRecursively(processCacheDirectory)
    }

    private fun resolvedCacheCapacityBytes(): Long {
        val available = PlaybackBufferPolicy.cacheCapacityBytes(
            appContext.cacheDir.usableSpace
        )
        // An explicit capacity wins; otherwise the policy value is capped at 1 GiB, so a policy
        // result of 3 GiB yields 1,073,741,824 bytes.
        return cacheCapacityBytes ?: minOf(available, VLC_CACHE_CEILING_BYTES)
    }

    private fun stableResourceKey(request: PlaybackRequest): String {
        // A missing launch context or session reference contributes an empty server id.
        val server = request.launchContext?.sessionRef?.serverId.orEmpty()
        // The NUL separator keeps fields from running together, so ("ab", "c") and ("a", "bc")
        // hash differently.
        val identity = listOf(
            server,
            request.itemId,
            request.mediaSourceId.orEmpty(),
            request.decision.name,
            request.redactedStreamUrl(),
        ).joinToString("\u0000")
        // Produces 64 lowercase hex characters; masking with 0xff turns the signed byte -16 into
        // "f0" rather than a negative value.
        return MessageDigest.getInstance("SHA-256")
            .digest(identity.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    private fun contentType(container: String?): String {
        // The container is trimmed and lowercased first, so " MKV " maps to video/x-matroska; null
        // or unknown values fall back to application/octet-stream.
        return when (container?.trim()?.lowercase(Locale.ROOT)) {
            "mp4", "m4v", "mov" -> "video/mp4"
            "mkv", "matroska" -> "video/x-matroska"
            "webm" -> "video/webm"
            "avi" -> "video/x-msvideo"
            "ts", "mpegts", "mts", "m2ts" -> "video/mp2t"
            else -> "application/octet-stream"
        }
    }

    /**
     * Children are deleted depth-first so directories are empty when deleted; any failure is
     * ignored and leaves the file in place.
     */
    private fun deleteRecursively(file: File) {
        if (file.isDirectory) file.listFiles()?.forEach { deleteRecursively(it) }
        runCatching { file.delete() }
    }

    private companion object {
        const val CACHE_PARENT_DIRECTORY = "libvlc-range-cache"
        const val VLC_CACHE_CEILING_BYTES = 1_024L * 1_024L * 1_024L
        /**
         * The only media classes open accepts.
         */
        val PROGRESSIVE_CLASSES = setOf(
            PlaybackMediaClass.StaticProgressive,
            PlaybackMediaClass.GeneratedProgressive,
        )
    }
}
