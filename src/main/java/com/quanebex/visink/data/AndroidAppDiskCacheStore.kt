/*
 * Measures and empties an app cache directory and reports how many bytes a clear freed. clear runs
 * the hooks in a fixed order: before-clear, memory clear, file deletion, then after-clear. Any
 * exception becomes a Failed result named after the exception class.
 */
package com.quanebex.visink.data

import com.quanebex.visink.core.settings.AppDiskCacheClearResult
import com.quanebex.visink.core.settings.AppDiskCacheGateway
import java.io.File

class AndroidAppDiskCacheStore(
    private val cacheDir: File,
    private val onBeforeClear: () -> Unit = {},
    private val onAfterClear: () -> Unit = {},
    private val onClearMemory: () -> Unit = {},
) : AppDiskCacheGateway {
    override fun usageBytes(): Long = cacheDir.sizeOf()

    override fun clear(): AppDiskCacheClearResult {
        val before = usageBytes()
        return try {
            onBeforeClear()
            onClearMemory()
            deleteContents(cacheDir)
            onAfterClear()
            // Freed bytes are usage before minus usage after, floored at zero. For example, 500
            // before and 120 after gives 380, and growth during the clear gives 0.
            AppDiskCacheClearResult.Cleared((before - usageBytes()).coerceAtLeast(0L))
        } catch (error: Exception) {
            // Still run the after-clear hook; its own failure is ignored.
            runCatching { onAfterClear() }
            AppDiskCacheClearResult.Failed(error.javaClass.simpleName.ifBlank { "clear_failed" })
        }
    }

    private fun deleteContents(directory: File) {
        if (!directory.isDirectory) return
        // Only the children are removed, so the cache directory itself remains. A null listing
        // deletes nothing.
        directory.listFiles()?.forEach { child -> child.deleteRecursively() }
    }

    // This deletes children before their parent because File.delete fails on a non-empty
    // directory. Each delete's Boolean result is ignored.
    private fun File.deleteRecursively() {
        if (isDirectory) {
            listFiles()?.forEach { child -> child.deleteRecursively() }
        }
        delete()
    }

    // Sums file lengths recursively. A missing path or an unlistable directory counts as 0.
    private fun File.sizeOf(): Long {
        if (!exists()) return 0L
        if (isFile) return length().coerceAtLeast(0L)
        return listFiles()?.sumOf { child -> child.sizeOf() } ?: 0L
    }
}
