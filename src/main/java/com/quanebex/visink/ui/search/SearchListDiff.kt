/*
 * Builds the AsyncDiffer configuration for SearchItem lists, which runs its diffs off the main
 * thread on a single background-priority thread.
 */
package com.quanebex.visink.ui.search

import android.os.Process
import androidx.recyclerview.widget.AsyncDifferConfig
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

private const val DIFF_THREAD_KEEP_ALIVE_SECONDS = 15L

fun newSearchAsyncDifferConfig(): AsyncDifferConfig<SearchItem> {
    // The pool has one thread and a queue of one. When a diff is already waiting,
    // DiscardOldestPolicy drops it in favour of the newest. The idle thread ends after 15 seconds,
    // and every call creates a new executor.
    val diffExecutor = ThreadPoolExecutor(
        1,
        1,
        DIFF_THREAD_KEEP_ALIVE_SECONDS,
        TimeUnit.SECONDS,
        ArrayBlockingQueue(1),
        { runnable ->
            Thread(
                {
                    // The priority is set from inside the new thread because setThreadPriority
                    // applies to the calling thread.
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
                    runnable.run()
                },
                "VisInk-SearchDiff"
            )
        },
        ThreadPoolExecutor.DiscardOldestPolicy()
    ).apply { allowCoreThreadTimeOut(true) }
    return AsyncDifferConfig.Builder(SearchItemDiffCallback)
        .setBackgroundThreadExecutor(diffExecutor)
        .build()
}
