package com.quanebex.visink.data

import com.google.gson.Gson
import com.quanebex.visink.core.player.PendingPlaybackStoppedStore
import com.quanebex.visink.core.player.PlaybackReportKind
import com.quanebex.visink.core.player.PlaybackReportPayload

/**
 * Persists a pending stopped report as JSON and clears it only when the stored
 * payload equals the given one.
 */
class JsonPendingPlaybackStoppedStore(
    private val storage: PendingPlaybackStoppedStorage,
    private val gson: Gson = Gson(),
) : PendingPlaybackStoppedStore {
    /**
     * All three methods lock the same instance, so the load-and-clear in clearIfMatching cannot
     * interleave with a save.
     */
    @Synchronized
    override fun load(): PlaybackReportPayload? {
        // Missing or blank storage reads as no pending report.
        val json = storage.read()?.takeIf(String::isNotBlank) ?: return null
        // Unparsable JSON also yields null instead of throwing.
        return runCatching {
            gson.fromJson(json, PlaybackReportPayload::class.java)
        }.getOrNull()
    }

    @Synchronized
    override fun save(payload: PlaybackReportPayload) {
        // Only stopped reports with an item, session and media source id are kept.
        if (
            payload.kind == PlaybackReportKind.Stopped &&
            payload.itemId.isNotBlank() &&
            !payload.playSessionId.isNullOrBlank() &&
            !payload.mediaSourceId.isNullOrBlank()
        ) storage.write(gson.toJson(payload))
    }

    @Synchronized
    override fun clearIfMatching(payload: PlaybackReportPayload) {
        // Clears only when the stored payload equals this one, so a newer saved report survives.
        if (load() == payload) storage.clear()
    }
}
