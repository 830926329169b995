/*
 * Keeps up to four recent search queries in private SharedPreferences: a string set holds the
 * queries, and one timestamp entry per query records their order. Saving trims each query, drops
 * blanks and case-insensitive duplicates, and writes descending timestamps. Loading sorts the
 * unordered set by those timestamps, treating a missing one as 0.
 */
package com.quanebex.visink.data

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.quanebex.visink.core.search.SearchRecentQueriesStore
import java.util.Locale

class SearchHistoryStore(context: Context) : SearchRecentQueriesStore {
    private val preferences = context.applicationContext.getSharedPreferences(
        PREFS_NAME,
        Context.MODE_PRIVATE
    )

    override fun loadRecentQueries(): List<String> {
        return preferences
            .getStringSet(KEY_HISTORY, emptySet())
            .orEmpty()
            .sortedByDescending { query -> preferences.getLong(timestampKey(query), 0L) }
            .take(MAX_HISTORY)
    }

    override fun saveRecentQueries(queries: List<String>) {
        val normalized = queries
            .map(String::trim)
            .filter(String::isNotEmpty)
            // Keeps the first spelling of each query, ignoring case.
            .fold(mutableListOf<String>()) { unique, query ->
                if (unique.none { it.equals(query, ignoreCase = true) }) {
                    unique.add(query)
                }
                unique
            }
            .take(MAX_HISTORY)
        val baseTimestamp = System.currentTimeMillis()
        preferences.edit(commit = false) {
            putStringSet(KEY_HISTORY, normalized.toSet())
            // Subtracting the index gives each query its own falling timestamp, so list order
            // survives the unordered set. For example, three queries at base 1000 get 1000, 999
            // and 998.
            normalized.forEachIndexed { index, query ->
                putLong(timestampKey(query), baseTimestamp - index)
            }
        }
    }

    companion object {
        private const val PREFS_NAME = "visink_search_history"
        private const val KEY_HISTORY = "history"
        private const val MAX_HISTORY = 4

        /**
         * Lowercasing lets case variants of a query share one timestamp entry.
         */
        private fun timestampKey(query: String): String = "ts_${query.lowercase(Locale.ROOT)}"
    }
}
