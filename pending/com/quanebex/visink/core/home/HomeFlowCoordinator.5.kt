package com.quanebex.visink.core.home

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

data class HomeFlowConfig(
    val libraryPageSize: Int = 72,
    val cacheCapacity: Int = 24,
    val imageAheadCount: Int = 4,
    val decodeStartDelayMs: Long = 200L,
    val prefetchAhead: Int = 60,
    val initialWindowSize: Int = 30,
)

private data class LibraryKey(
    val timestamp: Long?,
    val itemKey: String,
    val providerId: String,
)

class HomeFlowCoordinator(
    private val imageLoader: ImageLoader,
    private val screenshotCaptureGateway: ScreenshotCaptureGateway,
    private val config: HomeFlowConfig = HomeFlowConfig(),
) {
    private var providerGeneration: Long = 0L
    private val libraryLoadTargets = mutableMapOf<String, Int>()
    private val pagingMutex = Mutex()

    // Raises the folder's load target to prefetchAhead items past throughIndex (never lowering it),
    // then catches the library up for the generation seen on entry.
    suspend fun ensureLibraryItemsLoaded(folderId: String, throughIndex: Int) {
        // A negative index changes no target and skips catch-up.
        if (throughIndex < 0) return
        val generation = providerGeneration
        pagingMutex.withLock {
            // With the default prefetchAhead of 60, throughIndex 50 gives a target of 110, but an
            // existing target of 150 stays 150.
            val target = maxOf(libraryLoadTargets[folderId] ?: 0, throughIndex + config.prefetchAhead)
            libraryLoadTargets[folderId] = target
        }
        // Runs after pagingMutex is released, so catch-up never holds the paging lock.
        catchUpLibrary(folderId, generation)
    }
}
