/*
 * Writes one evidence report as UTF-8 JSON to "<row id>-<start ms>.json" in the given directory,
 * creating the directory if needed. The text goes to a dot-prefixed temporary file first and is
 * then moved onto the target, whose File is returned.
 */
package com.quanebex.visink.core.player

import java.io.File
import java.io.IOException
import kotlin.text.Charsets

object StrictPlaybackEvidenceFileWriter {
    @Throws(IOException::class)
    fun write(directory: File, report: StrictPlaybackEvidenceReport): File {
        require(directory.isDirectory || directory.mkdirs()) {
            "Cannot create evidence directory: $directory"
        }
        val target = File(
            directory,
            "${safeFilePart(report.run.matrixRowId)}-${report.run.startedAtEpochMs}.json",
        )
        val temporary = File(directory, ".${target.name}.tmp")
        temporary.writeText(StrictPlaybackEvidenceJson.encode(report), Charsets.UTF_8)
        // Fall back to copying the content when the rename is not possible.
        if (!temporary.renameTo(target)) {
            target.writeText(temporary.readText(Charsets.UTF_8), Charsets.UTF_8)
            check(temporary.delete()) { "Cannot remove temporary evidence file: $temporary" }
        }
        return target
    }

    /**
     * Every character other than a letter, digit, '.', '-' or '_' becomes '_', so "row 3/a" turns
     * into "row_3_a" and the row id cannot add path separators.
     */
    private fun safeFilePart(value: String): String = value.map { character ->
        if (character.isLetterOrDigit() || character == '.' || character == '-' || character == '_') {
            character
        } else {
            '_'
        }
    }.joinToString("")
}
