/*
 * Shows subtitles in a SubtitleView on its own clock, driven by a position callback rather than by
 * the player's cues. The companion parsers turn VTT, SRT or ASS text into TimedCues sorted by
 * start, and TimedCueTimeline indexes them. updatePosition asks the timeline which texts are
 * active, joins them into one Cue and pushes it only when the set of texts has changed. A
 * main-looper Handler repeats that call every TICK_INTERVAL_MS while auto-tick is on. Loading or
 * clearing resets the remembered texts and empties the view, so the next update shows what the new
 * timeline holds.
 */
package com.quanebex.visink.ui.player

import android.os.Handler
import android.os.Looper
import androidx.media3.common.text.Cue
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.SubtitleView
import java.io.File

/**
 * 独立时间轴字幕组件：按 [getPositionMs] 驱动 [SubtitleView]，
 * 不依赖 Media3 的 [androidx.media3.common.Player.getCurrentCues] 同步字幕。
 *
 * 支持 [SubtitleFormat.VTT]、[SubtitleFormat.SRT]（VTT 解析失败时自动回退 SRT 解析）、[SubtitleFormat.ASS]。
 */
class UnifiedSubtitleRenderer(
    private val subtitleView: SubtitleView,
    private val getPositionMs: () -> Long
) {
    /**
     * Selects the parser in parseCues; detectFormat, formatForMimeType and formatForCodec each map
     * their input onto it.
     */
    enum class SubtitleFormat { VTT, SRT, ASS }

    /**
     * Times are milliseconds; activeTextsAt treats start as inclusive and end as exclusive, so a
     * cue whose end is not after its start is never shown.
     */
    data class TimedCue(val startTimeMs: Long, val endTimeMs: Long, val text: String)

    /** cues 需按开始时间排序；maxEndThrough[i] 为前 i+1 条 cue 的最大结束时间。 */
    class TimedCueTimeline(cues: List<TimedCue>) {
        /**
         * toList copies the input, so later changes to the caller's list cannot break the sorted
         * order the searches rely on.
         */
        private val cues: List<TimedCue> = cues.toList()
        /**
         * Entries never decrease, which lets the second binary search in activeTextsAt find where
         * ended cues stop.
         */
        private val maxEndThrough = LongArray(cues.size)

        init {
            // Starting at Long.MIN_VALUE makes the first entry equal the first cue's end; ends
            // 5000, 3000, 8000 give 5000, 5000, 8000.
            var mx = Long.MIN_VALUE
            for (i in this.cues.indices) {
                mx = maxOf(mx, this.cues[i].endTimeMs)
                maxEndThrough[i] = mx
            }
        }

        /**
         * 返回 [positionMs] 上所有 `start <= t < end` 的 cue 文本（ASS 可并发叠层）。
         * 仅 O(log n) 定位候选区间，避免逐条区间检查。
         */
        fun activeTextsAt(positionMs: Long): List<String> {
            // First search finds the first cue whose start is after positionMs; every cue before
            // that index has already started. For starts 0, 1000, 2000 at 1500, lo becomes 2.
            var lo = 0
            var hi = cues.size
            while (lo < hi) {
                val mid = (lo + hi) ushr 1
                if (cues[mid].startTimeMs <= positionMs) lo = mid + 1 else hi = mid
            }
            val firstPlausible = lo
            // No cue has started yet, so nothing can be active.
            if (firstPlausible == 0) return emptyList()
            lo = 0
            hi = firstPlausible
            // Second search finds the first index whose running max end is above positionMs; every
            // cue before it has ended, because even the latest end among them is at or before
            // positionMs.
            while (lo < hi) {
                val mid = (lo + hi) ushr 1
                if (maxEndThrough[mid] <= positionMs) lo = mid + 1 else hi = mid
            }
            // Every started cue has ended.
            if (lo >= firstPlausible) return emptyList()
            val picked = ArrayList<String>(2)
            // Candidates can still include short cues that ended while a longer earlier one runs,
            // so each end is checked again. Cues (0,10000,A), (2000,3000,B), (4000,6000,C) at 5000
            // give A and C, in start order.
            for (i in lo until firstPlausible) {
                val c = cues[i]
                if (positionMs < c.endTimeMs) picked.add(c.text)
            }
            return picked
        }
    }

    /** 当前是否启用自动 tick（由 startAutoTick/stopAutoTick 控制）。 */
    private var autoTickEnabled = false

    private var timeline: TimedCueTimeline = TimedCueTimeline(emptyList())
    /**
     * Last texts pushed to the view; updatePosition compares against it to skip redundant setCues
     * calls.
     */
    private var activeCueTexts: List<String> = emptyList()
    /**
     * Bound to the main looper, so tickRunnable and its updatePosition calls run on the main
     * thread.
     */
    private val tickHandler = Handler(Looper.getMainLooper())

    private val tickRunnable = object : Runnable {
        override fun run() {
            // Returns without reposting once ticking is disabled, which ends the repeating chain.
            if (!autoTickEnabled) return
            updatePosition()
            // Reposts itself after each update, so the next tick is TICK_INTERVAL_MS after this
            // one finishes.
            tickHandler.postDelayed(this, TICK_INTERVAL_MS)
        }
    }

    /**
     * Does not call updatePosition itself; the new timeline becomes visible on the next tick or
     * external call, which always pushes because activeCueTexts is reset to empty.
     */
    fun loadSubtitles(content: String, format: SubtitleFormat) {
        timeline = TimedCueTimeline(parseCues(content, format))
        activeCueTexts = emptyList()
        subtitleView.setCues(emptyList())
    }

    /**
     * 从本地字幕文件直接解析并应用到 overlay。
     * @return true 表示文件存在且可读；false 表示文件不存在、为空或读取失败。
     */
    fun loadSubtitlesFromFile(file: File, format: SubtitleFormat? = null): Boolean {
        // A missing, non-regular or zero-length file returns false and leaves the current timeline
        // untouched; a read exception is turned into false in the same way.
        if (!file.isFile || file.length() == 0L) return false
        val content = runCatching { file.readText() }.getOrNull() ?: return false
        // An explicit format wins over guessing from the name and content.
        val resolved = format ?: detectFormat(file.name, content)
        loadSubtitles(content, resolved)
        return true
    }

    /** 清除当前字幕并清空 overlay。 */
    fun clear() {
        timeline = TimedCueTimeline(emptyList())
        activeCueTexts = emptyList()
        subtitleView.setCues(emptyList())
    }

    /**
     * 根据当前 getPositionMs 更新唯一的时间区间 cue。
     * 由 [startAutoTick] 的定时任务或外部调用驱动。
     */
    fun updatePosition() {
        // The list comparison is by content, so the same texts in the same order skip the view
        // update.
        val texts = findActiveCueTexts(getPositionMs())
        if (texts == activeCueTexts) return
        activeCueTexts = texts
        // Parsers drop cues with empty text, so combined is empty only when no cue is active,
        // which clears the view.
        val combined = texts.joinToString("\n")
        subtitleView.setCues(
            if (combined.isNotEmpty()) listOf(Cue.Builder().setText(combined).build())
            else emptyList()
        )
    }

    private fun findActiveCueTexts(posMs: Long): List<String> = timeline.activeTextsAt(posMs)

    /** 100ms 轮询，在字幕变化时更新 overlay。 */
    fun startAutoTick() {
        // Guards against a second chain of posts, which would double the update rate.
        if (autoTickEnabled) return
        autoTickEnabled = true
        // The first update runs on the next main-loop pass rather than after a delay.
        tickHandler.post(tickRunnable)
    }

    fun stopAutoTick() {
        autoTickEnabled = false
        // Removes any pending repost so the chain stops even if the flag check is never reached.
        tickHandler.removeCallbacks(tickRunnable)
    }

    fun setStyle(style: CaptionStyleCompat, fractionalTextSize: Float) {
        subtitleView.setStyle(style)
        subtitleView.setFractionalTextSize(fractionalTextSize)
    }

    /** 内嵌字号始终关闭。 */
    fun setApplyEmbeddedStyles(apply: Boolean) {
        subtitleView.setApplyEmbeddedStyles(apply)
        // Embedded font sizes stay off whatever value apply has, so setFractionalTextSize keeps
        // control of the size.
        subtitleView.setApplyEmbeddedFontSizes(false)
    }

    fun release() {
        // Stopping first keeps a pending tick from running against the cleared timeline.
        stopAutoTick()
        clear()
    }

    private fun detectFormat(fileName: String, content: String): SubtitleFormat {
        // File extensions are checked first and without regard to case; content is sniffed only
        // when the extension is unknown, and SRT is the last resort.
        val lower = fileName.lowercase()
        return when {
            lower.endsWith(".srt") -> SubtitleFormat.SRT
            lower.endsWith(".vtt") -> SubtitleFormat.VTT
            lower.endsWith(".ass") || lower.endsWith(".ssa") -> SubtitleFormat.ASS
            else -> {
                // Leading whitespace is ignored so a blank line before the header still matches.
                val trimmed = content.trimStart()
                when {
                    trimmed.startsWith("WEBVTT") -> SubtitleFormat.VTT
                    trimmed.startsWith("[Script Info]") ||
                        trimmed.startsWith("[V4+ Styles]") ||
                        trimmed.startsWith("[Events]") -> SubtitleFormat.ASS
                    else -> SubtitleFormat.SRT
                }
            }
        }
    }

    companion object {
        private const val TICK_INTERVAL_MS = 100L
        /**
         * Matches a whole ASS override block such as {\b1} or {\pos(10,20)}.
         */
        private val ASS_OVERRIDE_REGEX = Regex("\\{[^}]*\\}")
        /**
         * Captures the number after \p, where a value above zero switches drawing mode on.
         */
        private val ASS_DRAWING_MODE_REGEX = Regex("\\\\p(\\d+)")
        private val HTML_TAG_REGEX = Regex("<[^>]+>")
        /**
         * Matches <br>, <br/> and <BR /> alike.
         */
        private val BR_TAG_REGEX = Regex("(?i)<br\\s*/?>")

        /**
         * Exact lowercased types are tried first, then substring checks in a fixed order;
         * "text/vtt;charset=UTF-8" misses the exact list but contains "vtt", so it maps to VTT.
         * Anything else returns null.
         */
        fun formatForMimeType(mimeType: String): SubtitleFormat? =
            when (mimeType.lowercase()) {
                "text/vtt", "text/vtt; charset=utf-8" -> SubtitleFormat.VTT
                "application/x-subrip" -> SubtitleFormat.SRT
                "text/ass", "text/x-ass", "text/x-ssa" -> SubtitleFormat.ASS
                else -> when {
                    mimeType.contains("vtt", ignoreCase = true) -> SubtitleFormat.VTT
                    mimeType.contains("srt", ignoreCase = true) ||
                        mimeType.contains("subrip", ignoreCase = true) -> SubtitleFormat.SRT
                    mimeType.contains("ass", ignoreCase = true) ||
                        mimeType.contains("ssa", ignoreCase = true) -> SubtitleFormat.ASS
                    else -> null
                }
            }

        fun formatForCodec(codec: String?): SubtitleFormat? {
            // Keeps only letters and digits, so "text/x-ssa" becomes "textxssa" and
            // "application/x-subrip" becomes "applicationxsubrip"; a null codec becomes empty and
            // maps to null.
            val c = codec?.trim()?.lowercase()?.filter { it.isLetterOrDigit() }.orEmpty()
            return when {
                c in setOf("vtt", "textvtt", "webvtt") -> SubtitleFormat.VTT
                c in setOf("srt", "subrip", "applicationxsubrip") -> SubtitleFormat.SRT
                c in setOf("ass", "ssa", "textxssa", "textxass") -> SubtitleFormat.ASS
                else -> null
            }
        }

        /** 解析并按 start 排序；ASS 另将时间重叠的 cue 合并。 */
        fun parseCues(content: String, format: SubtitleFormat): List<TimedCue> {
            val parsed = when (format) {
                // ASS skips literal-newline normalization because \n is an ASS escape that
                // decodeAssDialogueText handles itself.
                SubtitleFormat.VTT -> parseVtt(normalizeLiteralNewlines(content))
                SubtitleFormat.SRT -> parseSrt(normalizeLiteralNewlines(content))
                SubtitleFormat.ASS -> parseAss(content)
            }
            // Only VTT retries as SRT, and only when the VTT pass found no cues at all.
            val cues = parsed.ifEmpty {
                if (format == SubtitleFormat.VTT) {
                    parseSrt(normalizeLiteralNewlines(content))
                } else {
                    emptyList()
                }
            }
            // sortedBy is stable, so cues with equal starts keep their file order.
            val sorted = cues.sortedBy { it.startTimeMs }
            // After merging, ASS cues do not overlap, so the timeline returns at most one ASS text
            // for a given position.
            return if (format == SubtitleFormat.ASS) mergeOverlappingCues(sorted) else sorted
        }

        /** 将同一时间段内叠加的多段 ASS 文本合并为单条 cue，按出现顺序换行显示（简化版多层叠加）。 */
        private fun mergeOverlappingCues(sorted: List<TimedCue>): List<TimedCue> {
            if (sorted.size <= 1) return sorted
            val out = ArrayList<TimedCue>()
            var groupStart = sorted[0].startTimeMs
            var groupEnd = sorted[0].endTimeMs
            // A linked set keeps texts in order and drops exact duplicates within a group.
            val texts = linkedSetOf(sorted[0].text)
            for (i in 1 until sorted.size) {
                val c = sorted[i]
                // Overlap is strict: (0,2000,A), (1000,3000,B), (3000,4000,C) merge into
                // (0,3000,"A\nB") and (3000,4000,C), because C starts exactly at the group end.
                if (c.startTimeMs < groupEnd) {
                    groupEnd = maxOf(groupEnd, c.endTimeMs)
                    texts.add(c.text)
                } else {
                    // Flushes the finished group before starting a new one from the current cue.
                    out.add(TimedCue(groupStart, groupEnd, texts.joinToString("\n")))
                    groupStart = c.startTimeMs
                    groupEnd = c.endTimeMs
                    texts.clear()
                    texts.add(c.text)
                }
            }
            // The last group is never flushed inside the loop, so it is added here.
            out.add(TimedCue(groupStart, groupEnd, texts.joinToString("\n")))
            return out
        }

        /**
         * 部分 VTT/SRT 将多行写成单段文本中的字面量 `\n`，此处还原为真实换行。
         */
        private fun normalizeLiteralNewlines(content: String): String =
            content.replace("\\n", "\n")

        /** SSA/ASS Text 字段转 overlay 可显示文本（\\N / \\n → 换行；\\h → 不换行空格）。 */
        private fun decodeAssDialogueText(text: String): String {
            // Walks the text one character at a time. Override blocks are dropped but update
            // drawing mode; characters inside drawing mode are skipped; \N and \n become newlines
            // and \h a no-break space. "{\b1}Hi\Nthere{\p1}m 0 0{\p0}" yields "Hi" and "there" on
            // two lines.
            val builder = StringBuilder(text.length)
            var i = 0
            var drawingMode = false
            while (i < text.length) {
                when {
                    text[i] == '{' -> {
                        val end = text.indexOf('}', i + 1)
                        // An unclosed brace stops decoding, so everything from it onward is
                        // dropped.
                        if (end < 0) break
                        val overrideBody = text.substring(i + 1, end)
                        drawingMode = drawingModeAfterOverride(overrideBody, drawingMode)
                        i = end + 1
                    }

                    drawingMode -> {
                        // inside drawing: discard path commands
                        i++
                    }

                    text[i] == '\\' && i + 1 < text.length -> when (text[i + 1]) {
                        'N', 'n' -> {
                            builder.append('\n')
                            i += 2
                        }

                        'h' -> {
                            builder.append('\u00A0')
                            i += 2
                        }

                        else -> {
                            // Any other backslash is kept as a plain character, and the next
                            // character is handled on its own.
                            builder.append(text[i])
                            i++
                        }
                    }

                    else -> {
                        builder.append(text[i])
                        i++
                    }
                }
            }
            // Trimming also removes newlines produced by a leading or trailing \N.
            return builder.toString().trim()
        }

        private fun drawingModeAfterOverride(overrideBody: String, current: Boolean): Boolean {
            // Only the last \p in a block counts; a block without one, or whose number does not
            // fit in an Int, leaves the mode unchanged.
            val matches = ASS_DRAWING_MODE_REGEX.findAll(overrideBody).toList()
            if (matches.isEmpty()) return current
            val last = matches.last().groupValues[1].toIntOrNull() ?: return current
            return last > 0
        }

        /** VTT/SRT 侧车：剥离 \\b1 等 ASS 覆盖与 HTML 标签（防御性）。 */
        private fun sanitizeSidecarCueText(text: String): String {
            // Order matters: <br> must become a line break before the generic tag strip removes
            // it, and entities are decoded after stripping so "&lt;i&gt;" stays visible text.
            // decodeAssDialogueText then turns \N into line breaks; no braces remain, so drawing
            // mode never starts here.
            val noAss = ASS_OVERRIDE_REGEX.replace(text, "")
            val noBr = BR_TAG_REGEX.replace(noAss, "\n")
            // Also strips VTT class and voice tags such as <c.yellow> and inline timestamps such
            // as <00:01.000>.
            val noHtml = HTML_TAG_REGEX.replace(noBr, "")
            return decodeAssDialogueText(decodeHtmlEntities(noHtml))
        }

        private fun decodeHtmlEntities(text: String): String {
            // Text without an ampersand is returned as is; only these five entities are decoded,
            // and any others stay as literal text.
            if (text.indexOf('&') < 0) return text
            return text
                .replace("&nbsp;", "\u00A0", ignoreCase = true)
                .replace("&#160;", "\u00A0")
                .replace("&amp;", "&", ignoreCase = true)
                .replace("&lt;", "<", ignoreCase = true)
                .replace("&gt;", ">", ignoreCase = true)
                .replace("&quot;", "\"", ignoreCase = true)
        }

        private fun parseVtt(content: String): List<TimedCue> {
            val cues = mutableListOf<TimedCue>()
            // CRLF and lone CR endings are unified so blank-line splitting works for all files.
            val lines = content.replace("\r\n", "\n").replace("\r", "\n").split("\n")
            var i = 0
            // The first block, up to the first blank line, is always treated as the header and
            // skipped.
            while (i < lines.size && lines[i].isNotBlank()) i++
            while (i < lines.size) {
                while (i < lines.size && lines[i].isBlank()) i++
                if (i >= lines.size) break
                var trimmed = lines[i].trim()
                // NOTE, REGION and STYLE blocks are skipped up to the next blank line.
                if (trimmed.startsWith("NOTE") || trimmed.startsWith("REGION") || trimmed.startsWith("STYLE")) {
                    while (i < lines.size && lines[i].isNotBlank()) i++
                    continue
                }
                // Allows one cue identifier line before the timing line.
                if (!trimmed.contains("-->")) {
                    i++
                    if (i >= lines.size) break
                    trimmed = lines[i].trim()
                }
                // Still no arrow: the line is skipped one at a time until a timing line is found.
                if (!trimmed.contains("-->")) {
                    i++
                    continue
                }
                val timing = parseVttTimingLine(trimmed)
                if (timing == null) {
                    i++
                    continue
                }
                val (start, end) = timing
                i++
                val textBuilder = StringBuilder()
                // Cue text runs until the next blank line, with its lines joined by newlines.
                while (i < lines.size && lines[i].isNotBlank()) {
                    if (textBuilder.isNotEmpty()) textBuilder.append("\n")
                    textBuilder.append(lines[i])
                    i++
                }
                val cueText = sanitizeSidecarCueText(textBuilder.toString())
                // Cues that become empty after tags are stripped are dropped.
                if (cueText.isNotEmpty()) cues.add(TimedCue(start, end, cueText))
            }
            return cues
        }

        private fun parseVttTimingLine(line: String): Pair<Long, Long>? {
            val parts = line.split("-->").map { it.trim() }
            if (parts.size < 2) return null
            // Cue settings after a timestamp, such as "align:start", are cut off at the first
            // space or tab.
            val start = parseVttTimestamp(parts[0].substringBefore(" ").substringBefore("\t")) ?: return null
            val end = parseVttTimestamp(parts[1].substringBefore(" ").substringBefore("\t")) ?: return null
            return start to end
        }

        private fun parseVttTimestamp(raw: String): Long? {
            val text = raw.trim()
            if (text.isEmpty()) return null
            val chunks = text.split(":")
            // Accepts hh:mm:ss.ttt and mm:ss.ttt; "01:02.5" gives 60000 + 2500 = 62500.
            return when (chunks.size) {
                3 -> {
                    val h = chunks[0].toLongOrNull() ?: return null
                    val m = chunks[1].toLongOrNull() ?: return null
                    val ms = splitSecondsMillis(chunks[2]) ?: return null
                    h * 3_600_000L + m * 60_000L + ms
                }
                2 -> {
                    val m = chunks[0].toLongOrNull() ?: return null
                    val ms = splitSecondsMillis(chunks[1]) ?: return null
                    m * 60_000L + ms
                }
                else -> null
            }
        }

        private fun splitSecondsMillis(value: String): Long? {
            var fraction = value.indexOf('.')
            val comma = value.indexOf(',')
            // A dot is preferred, with a comma as the fallback separator, so SRT-style times parse
            // here too.
            if (fraction < 0) fraction = comma
            if (fraction < 0) return value.toLongOrNull()?.times(1000L)
            val seconds = value.substring(0, fraction).toLongOrNull() ?: return null
            // The fraction is padded or cut to three digits: "5" gives 500 and "1234" gives 123.
            val millis = value.substring(fraction + 1).padEnd(3, '0').take(3).toLongOrNull() ?: return null
            return seconds * 1000L + millis
        }

        private fun parseSrt(content: String): List<TimedCue> {
            val cues = mutableListOf<TimedCue>()
            val lines = content.replace("\r\n", "\n").replace("\r", "\n").split("\n")
            var i = 0
            while (i < lines.size) {
                while (i < lines.size && lines[i].isBlank()) i++
                if (i >= lines.size) break
                val trimmed = lines[i].trim()
                // The numeric index line is optional; it is skipped only if every character is a
                // digit.
                if (trimmed.all { it.isDigit() } && trimmed.isNotEmpty()) i++
                if (i >= lines.size) break
                val timingLine = lines[i].trim()
                // Stray lines are skipped one at a time until a timing line appears, which lets
                // parsing recover after malformed blocks.
                if (!timingLine.contains("-->")) {
                    i++
                    continue
                }
                val timing = parseSrtTimingLine(timingLine)
                if (timing == null) {
                    i++
                    continue
                }
                val (start, end) = timing
                i++
                val textBuilder = StringBuilder()
                while (i < lines.size && lines[i].isNotBlank()) {
                    if (textBuilder.isNotEmpty()) textBuilder.append("\n")
                    textBuilder.append(lines[i])
                    i++
                }
                val cueText = sanitizeSidecarCueText(textBuilder.toString())
                if (cueText.isNotEmpty()) cues.add(TimedCue(start, end, cueText))
            }
            return cues
        }

        private fun parseSrtTimingLine(line: String): Pair<Long, Long>? {
            val arrow = line.indexOf("-->")
            if (arrow < 0) return null
            val start = parseSrtTimestamp(line.substring(0, arrow).trim()) ?: return null
            // Anything after the end timestamp, such as SRT position coordinates, is cut at the
            // first space or tab.
            val end = parseSrtTimestamp(line.substring(arrow + 3).trim().substringBefore(" ").substringBefore("\t"))
                ?: return null
            return start to end
        }

        private fun parseSrtTimestamp(raw: String): Long? {
            val text = raw.trim()
            if (text.isEmpty()) return null
            // Splits on both separators; "01:02:03,045" gives 3600000 + 120000 + 3000 + 45 =
            // 3723045, and a missing fraction counts as 0 ms.
            val parts = text.split(',', '.')
            val timePart = parts[0]
            val miliPart = parts.getOrNull(1)
            val chunks = timePart.split(":")
            if (chunks.size != 3) return null
            val h = chunks[0].toLongOrNull() ?: return null
            val m = chunks[1].toLongOrNull() ?: return null
            val s = chunks[2].toLongOrNull() ?: return null
            // A non-numeric fraction is treated as 0 ms instead of rejecting the line.
            val ms = miliPart?.padEnd(3, '0')?.take(3)?.toLongOrNull() ?: 0L
            return h * 3_600_000L + m * 60_000L + s * 1000L + ms
        }

        private fun parseAss(content: String): List<TimedCue> {
            val cues = mutableListOf<TimedCue>()
            val lines = content.replace("\r\n", "\n").replace("\r", "\n").split("\n")
            var inEvents = false
            var formatFields: List<String>? = null
            for (rawLine in lines) {
                val line = rawLine.trim()
                // Every bracketed line switches section; entering [Events] forgets any earlier
                // Format, so each Events section needs its own.
                if (line.startsWith("[")) {
                    inEvents = line.equals("[Events]", ignoreCase = true)
                    if (inEvents) formatFields = null
                    continue
                }
                if (!inEvents) continue
                when {
                    line.startsWith("Format:", ignoreCase = true) -> {
                        // Field names are trimmed and lowercased, so "Start" and " start" both
                        // match the lookups.
                        formatFields = line.substringAfter(":")
                            .split(",")
                            .map { it.trim().lowercase() }
                    }

                    line.startsWith("Dialogue:", ignoreCase = true) -> {
                        // substringAfter takes the text after the first colon, which is the one
                        // after Dialogue, so the colons inside timestamps stay in the values.
                        val values = line.substringAfter(":")
                        if (formatFields != null) {
                            parseAssDialogueWithFormat(values, formatFields, cues)
                        } else {
                            // Without a Format line, the standard ten-field Dialogue layout is
                            // assumed.
                            parseAssDialogueDefault(line, cues)
                        }
                    }
                }
            }
            return cues
        }

        private fun parseAssDialogueWithFormat(
            valuesRaw: String,
            fields: List<String>,
            result: MutableList<TimedCue>
        ) {
            val startIdx = fields.indexOf("start")
            val endIdx = fields.indexOf("end")
            val textIdx = fields.indexOf("text")
            if (startIdx < 0 || endIdx < 0 || textIdx < 0) {
                // A Format missing Start, End or Text falls back to the default layout; the values
                // are given their prefix again because the default parser strips it.
                parseAssDialogueDefault(valuesRaw.prependIndent("Dialogue: "), result)
                return
            }
            // Splitting stops at the field count, so commas inside Text stay in the last value.
            val parts = splitAssDialogueValues(valuesRaw, fields.size)
            // Lines with too few values are dropped without an error.
            if (parts.size <= maxOf(startIdx, endIdx, textIdx)) return
            val start = parseAssTimestamp(parts[startIdx]) ?: return
            val end = parseAssTimestamp(parts[endIdx]) ?: return
            // Everything from the Text field onward is joined back with commas before decoding.
            val text = decodeAssDialogueText(parts.subList(textIdx, parts.size).joinToString(",").trim())
            if (text.isNotEmpty()) result.add(TimedCue(start, end, text))
        }

        private fun parseAssDialogueDefault(line: String, result: MutableList<TimedCue>) {
            // The body is taken after "Dialogue:" or, failing that, "dialogue:"; any other casing
            // gives an empty body, which is then dropped by the size check.
            val body = line.substringAfter("Dialogue:", line.substringAfter("dialogue:", "")).trim()
            // A limit of 10 keeps commas in the Text field; Start and End are fields 1 and 2 in
            // this layout.
            val parts = body.split(",", limit = 10)
            if (parts.size < 10) return
            val start = parseAssTimestamp(parts[1].trim()) ?: return
            val end = parseAssTimestamp(parts[2].trim()) ?: return
            val text = decodeAssDialogueText(parts.subList(9, parts.size).joinToString(",").trim())
            if (text.isNotEmpty()) result.add(TimedCue(start, end, text))
        }

        /** ASS Dialogue 按 Format 拆分，最后一段（Text）可含逗号。 */
        private fun splitAssDialogueValues(raw: String, fieldCount: Int): MutableList<String> {
            // When comma number fieldCount-1 is reached, fieldCount-2 parts are already collected;
            // the part before it and the whole remainder are then added, giving exactly fieldCount
            // parts. With fewer commas the result has fewer parts.
            val parts = mutableListOf<String>()
            var start = 0
            var commas = 0
            for (idx in raw.indices) {
                if (raw[idx] != ',') continue
                commas++
                if (commas >= fieldCount - 1) {
                    parts.add(raw.substring(start, idx).trim())
                    parts.add(raw.substring(idx + 1).trim())
                    return parts
                }
                parts.add(raw.substring(start, idx).trim())
                start = idx + 1
            }
            parts.add(raw.substring(start).trim())
            return parts
        }

        /**
         * ASS times are H:MM:SS.cc; "1:02:03.45" gives 3600000 + 120000 + 3000 + 450 = 3723450.
         */
        private fun parseAssTimestamp(raw: String): Long? {
            val text = raw.trim()
            if (text.isEmpty()) return null
            val dot = text.indexOf('.')
            val base = if (dot >= 0) text.substring(0, dot) else text
            val centi = if (dot >= 0) text.substring(dot + 1) else "0"
            val chunks = base.split(":")
            if (chunks.size != 3) return null
            val h = chunks[0].toLongOrNull() ?: return null
            val m = chunks[1].toLongOrNull() ?: return null
            val s = chunks[2].toLongOrNull() ?: return null
            // The fraction counts as hundredths and is padded or cut to two digits: "5" gives 500
            // ms and "123" gives 120 ms; a non-numeric fraction counts as zero.
            val cs = centi.padEnd(2, '0').take(2).toLongOrNull() ?: 0L
            return h * 3_600_000L + m * 60_000L + s * 1000L + cs * 10L
        }
    }
}
