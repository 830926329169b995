/*
 * Reads and writes the player settings through a PlaybackPreferencesStorage, one key per field;
 * the Context constructor backs it with a private SharedPreferences file. Each single-field save
 * first reads the full current settings with load(), replaces one field, then rewrites every key
 * through saveResult. If that read fails, the other fields are written from their defaults. Reads
 * replace an out-of-range seek step and sanitize the subtitle scale, writes sanitize the whole
 * object first, and both report storage exceptions as Failure values instead of throwing.
 */
package com.quanebex.visink.data

import android.content.Context
import com.quanebex.visink.core.player.BitrateCap
import com.quanebex.visink.core.player.PlaybackPreferences
import com.quanebex.visink.core.player.PlaybackPreferencesGateway
import com.quanebex.visink.core.player.PlaybackSubtitleScalePolicy
import com.quanebex.visink.core.player.SettingsPersistenceFailure
import com.quanebex.visink.core.player.SettingsPersistenceResult

/**
 * SharedPreferences 持久化实现，符合纯 JVM [PlaybackPreferencesGateway] 契约。
 * 纯工具和存储实现依赖均通过可注入接口实现，默认生产实现使用 SharedPreferences。
 */
class PlaybackPreferencesStore(private val storage: PlaybackPreferencesStorage) : PlaybackPreferencesGateway {
    /**
     * Opens the private preferences file through the application context, so any Context can be
     * passed in.
     */
    constructor(context: Context) : this(
        SharedPreferencesPlaybackPreferencesStorage(context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE))
    )

    override fun loadBitrateCap(): BitrateCap = load().bitrateCap

    override fun saveBitrateCap(cap: BitrateCap): SettingsPersistenceResult<PlaybackPreferences> =
        save(load().copy(bitrateCap = cap))

    override fun saveDirectPlayEnabled(enabled: Boolean): SettingsPersistenceResult<PlaybackPreferences> =
        save(load().copy(directPlayEnabled = enabled))

    override fun saveSubtitleScalePercent(percent: Int): SettingsPersistenceResult<PlaybackPreferences> =
        save(load().copy(subtitleScalePercent = percent))

    /**
     * Returns the computed next cap; the SettingsPersistenceResult from the save is not passed
     * back to the caller.
     */
    fun cycleBitrateCap(): BitrateCap {
        val next = loadBitrateCap().next()
        saveBitrateCap(next)
        return next
    }

    /**
     * Any read failure yields a default PlaybackPreferences, so callers that must tell a failed
     * read from stored defaults need loadResult instead.
     */
    override fun load(): PlaybackPreferences = when (val result = loadResult()) {
        is SettingsPersistenceResult.Success -> result.value
        is SettingsPersistenceResult.Failure -> PlaybackPreferences()
    }

    /**
     * Any exception from the storage while reading becomes ReadFailed carrying its message, or an
     * empty string when the exception has none.
     */
    fun loadResult(): SettingsPersistenceResult<PlaybackPreferences> = runCatching {
        // An out-of-range seek step is replaced by the default, not clamped: a stored 3,000 reads
        // back as 10,000, not 5,000.
        val seekStepMs = storage.readLong(KEY_SEEK_STEP_MS, DEFAULT_SEEK_STEP_MS)
            .takeIf { it in MIN_SEEK_STEP_MS..MAX_SEEK_STEP_MS }
            ?: DEFAULT_SEEK_STEP_MS
        // Missing keys take the defaults given here: true for direct play, hardware decode, auto
        // play next, resume and skip intro, and false for skip outro and episode preview; the
        // subtitle scale reads as 100 before the policy sanitizes it.
        PlaybackPreferences(
            bitrateCap = BitrateCap.fromKey(storage.readString(KEY_BITRATE_CAP)),
            directPlayEnabled = storage.readBoolean(KEY_DIRECT_PLAY, true),
            hardwareDecodeEnabled = storage.readBoolean(KEY_HARDWARE_DECODE, true),
            autoPlayNext = storage.readBoolean(KEY_AUTO_PLAY_NEXT, true),
            resumePlayback = storage.readBoolean(KEY_RESUME_PLAYBACK, true),
            skipIntro = storage.readBoolean(KEY_SKIP_INTRO, true),
            skipOutro = storage.readBoolean(KEY_SKIP_OUTRO, false),
            episodePreviewEnabled = storage.readBoolean(KEY_EPISODE_PREVIEW, false),
            seekStepMs = seekStepMs,
            subtitleScalePercent = PlaybackSubtitleScalePolicy.sanitize(
                storage.readLong(KEY_SUBTITLE_SCALE_PERCENT, 100L).toInt()
            )
        )
    }.fold(
        onSuccess = { SettingsPersistenceResult.Success(it) },
        onFailure = { SettingsPersistenceResult.Failure(SettingsPersistenceFailure.ReadFailed(it.message.orEmpty())) }
    )

    override fun save(preferences: PlaybackPreferences): SettingsPersistenceResult<PlaybackPreferences> =
        saveResult(preferences)

    /**
     * Sanitizes before writing and returns the sanitized copy, so the Success value can differ
     * from the argument.
     */
    fun saveResult(preferences: PlaybackPreferences): SettingsPersistenceResult<PlaybackPreferences> {
        val sanitized = preferences.sanitized()
        return runCatching {
            // All ten fields are written as strings in one call, including those the caller did
            // not change.
            val committed = storage.write(mapOf(
                KEY_BITRATE_CAP to sanitized.bitrateCap.key,
                KEY_DIRECT_PLAY to sanitized.directPlayEnabled.toString(),
                KEY_HARDWARE_DECODE to sanitized.hardwareDecodeEnabled.toString(),
                KEY_AUTO_PLAY_NEXT to sanitized.autoPlayNext.toString(),
                KEY_RESUME_PLAYBACK to sanitized.resumePlayback.toString(),
                KEY_SKIP_INTRO to sanitized.skipIntro.toString(),
                KEY_SKIP_OUTRO to sanitized.skipOutro.toString(),
                KEY_EPISODE_PREVIEW to sanitized.episodePreviewEnabled.toString(),
                KEY_SEEK_STEP_MS to sanitized.seekStepMs.toString(),
                KEY_SUBTITLE_SCALE_PERCENT to sanitized.subtitleScalePercent.toString()
            ))
            // A false result from write becomes an exception, which the fold below reports as
            // WriteFailed with this message.
            check(committed) { "commit returned false" }
            sanitized
        }.fold(
            onSuccess = { SettingsPersistenceResult.Success(it) },
            onFailure = {
                SettingsPersistenceResult.Failure(SettingsPersistenceFailure.WriteFailed(it.message.orEmpty()))
            }
        )
    }

    /**
     * Removes every stored setting; a false result from the storage is reported as WriteFailed,
     * like a failed save.
     */
    fun clear(): SettingsPersistenceResult<PlaybackPreferences> = runCatching {
        check(storage.clear()) { "clear returned false" }
        PlaybackPreferences()
    }.fold(
        onSuccess = { SettingsPersistenceResult.Success(it) },
        onFailure = { SettingsPersistenceResult.Failure(SettingsPersistenceFailure.WriteFailed(it.message.orEmpty())) }
    )

    companion object {
        // File and key names are the persisted format; renaming any of them leaves earlier saved
        // values unread, so their defaults apply.
        private const val PREFS_NAME = "visink_playback"
        private const val KEY_BITRATE_CAP = "bitrate_cap"
        private const val KEY_DIRECT_PLAY = "direct_play"
        private const val KEY_HARDWARE_DECODE = "hardware_decode"
        private const val KEY_AUTO_PLAY_NEXT = "auto_play_next"
        private const val KEY_RESUME_PLAYBACK = "resume_playback"
        private const val KEY_SKIP_INTRO = "skip_intro"
        private const val KEY_SKIP_OUTRO = "skip_outro"
        private const val KEY_EPISODE_PREVIEW = "episode_preview"
        private const val KEY_SEEK_STEP_MS = "seek_step_ms"
        private const val KEY_SUBTITLE_SCALE_PERCENT = "subtitle_scale_percent"
        // Seek steps are in milliseconds; reads accept 5,000 through 60,000 inclusive and use
        // 10,000 for anything else.
        private const val DEFAULT_SEEK_STEP_MS = 10_000L
        private const val MIN_SEEK_STEP_MS = 5_000L
        private const val MAX_SEEK_STEP_MS = 60_000L
    }
}
