/*
 * Keeps intro and outro playback markers for each trimmed key in one JSON file. Each save reads
 * the whole file, changes one entry in upsert, then rewrites everything through a temp file that
 * is renamed over the target. A missing, empty or unparseable file reads as an empty map. Public
 * methods are @Synchronized on the store instance, and MarkerEntry converts between the stored
 * shape and PlaybackMarkerRecord.
 */
package com.quanebex.visink.data

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.quanebex.visink.core.player.PlaybackMarkerRecord
import com.quanebex.visink.core.player.PlaybackMarkerStore
import java.io.File

/**
 * 本地 JSON 播放标记存储。
 * - 当前仅支持本机持久化。
 */
class LocalPlaybackMarkerStore(
    private val file: File,
    private val gson: Gson = Gson(),
) : PlaybackMarkerStore {
    @Synchronized
    override fun load(key: String): PlaybackMarkerRecord? {
        val normalizedKey = key.trim()
        // Keys are trimmed, so " ep1 " and "ep1" share one entry, and a blank key returns null
        // without reading the file.
        if (normalizedKey.isEmpty()) return null
        return readFile().entries[normalizedKey]?.toRecord()
    }

    @Synchronized
    override fun saveIntro(key: String, introEndMs: Long, nowEpochMs: Long): PlaybackMarkerRecord? {
        // The intro end is clamped to at least 1 ms, so 0 or -5 is stored as 1, while the outro
        // value already stored for this key stays as it was.
        return upsert(key = key, nowEpochMs = nowEpochMs) { current ->
            current.copy(
                introEndMs = introEndMs.coerceAtLeast(1L),
                updatedAtEpochMs = nowEpochMs,
            )
        }
    }

    @Synchronized
    override fun saveOutro(key: String, outroStartMs: Long, nowEpochMs: Long): PlaybackMarkerRecord? {
        // The outro start is clamped to at least 0, so -5 is stored as 0, and the intro value is
        // left as it was.
        return upsert(key = key, nowEpochMs = nowEpochMs) { current ->
            current.copy(
                outroStartMs = outroStartMs.coerceAtLeast(0L),
                updatedAtEpochMs = nowEpochMs,
            )
        }
    }

    private fun upsert(
        key: String,
        nowEpochMs: Long,
        transform: (PlaybackMarkerRecord) -> PlaybackMarkerRecord,
    ): PlaybackMarkerRecord? {
        val normalizedKey = key.trim()
        if (normalizedKey.isEmpty()) return null
        val current = readFile()
        // An unknown key starts from a default PlaybackMarkerRecord, so the first save creates the
        // entry.
        val existing = current.entries[normalizedKey]?.toRecord() ?: PlaybackMarkerRecord()
        val next = transform(existing)
        val updated = current.copy(entries = current.entries + (normalizedKey to MarkerEntry.from(next)))
        // The new record is returned only when the write succeeds, otherwise null.
        return next.takeIf { writeFile(updated) }
    }

    private fun readFile(): MarkerFile {
        // Parse failures also give an empty MarkerFile, so a later save starts from an empty map.
        if (!file.isFile || file.length() == 0L) return MarkerFile()
        return runCatching {
            gson.fromJson(file.readText(), MarkerFile::class.java)
        }.getOrNull() ?: MarkerFile()
    }

    private fun writeFile(payload: MarkerFile): Boolean {
        val parent = file.parentFile ?: return false
        if (!parent.exists() && !parent.mkdirs()) return false
        // The temp file sits beside the target, so the rename stays in one directory.
        val tmp = File(parent, "${file.name}.tmp")
        val written =
            runCatching {
                tmp.writeText(gson.toJson(payload))
                // The old file is removed before the rename. If either step fails, the temp file
                // is deleted and false is returned, and getOrDefault turns any exception into
                // false.
                if (file.exists() && !file.delete()) {
                    tmp.delete()
                    return@runCatching false
                }
                if (!tmp.renameTo(file)) {
                    tmp.delete()
                    return@runCatching false
                }
                true
            }.getOrDefault(false)
        return written
    }

    /**
     * version defaults to 1 when written and is not checked on read.
     */
    private data class MarkerFile(
        @SerializedName("version") val version: Int = 1,
        @SerializedName("entries") val entries: Map<String, MarkerEntry> = emptyMap(),
    )

    private data class MarkerEntry(
        @SerializedName("introEndMs") val introEndMs: Long? = null,
        @SerializedName("outroStartMs") val outroStartMs: Long? = null,
        @SerializedName("updatedAtEpochMs") val updatedAtEpochMs: Long = 0L,
    ) {
        fun toRecord(): PlaybackMarkerRecord {
            return PlaybackMarkerRecord(
                introEndMs = introEndMs,
                outroStartMs = outroStartMs,
                updatedAtEpochMs = updatedAtEpochMs,
            )
        }

        companion object {
            fun from(record: PlaybackMarkerRecord): MarkerEntry {
                return MarkerEntry(
                    introEndMs = record.introEndMs,
                    outroStartMs = record.outroStartMs,
                    updatedAtEpochMs = record.updatedAtEpochMs,
                )
            }
        }
    }

    companion object {
        const val FILE_NAME = "visink_playback_markers.json"

        fun inFilesDir(filesDir: File): LocalPlaybackMarkerStore {
            return LocalPlaybackMarkerStore(File(filesDir, FILE_NAME))
        }
    }
}
