/*
 * Immutable result of one search: the query, sort order and merged results, plus per-server
 * display names, match counts, latencies and the failed, login-required and truncated server
 * lists. When activeServers is not passed, it is built from the display-name keys, sorted by their
 * id value.
 */
package com.quanebex.visink.core.search

data class SearchSnapshot(
    val query: String,
    val sort: SearchSortOption,
    val results: List<SearchResultItem>,
    /** 服务器显示名。 */
    val serverDisplayNames: Map<SearchServerId, String> = emptyMap(),
    /** 每个参与服务器返回的总候选数。 */
    val serverMatchCounts: Map<SearchServerId, Int> = emptyMap(),
    /** 每台服务器的单次搜索耗时。 */
    val serverLatencyMs: Map<SearchServerId, Int> = emptyMap(),
    /** 搜索失败的源站。 */
    val failedServers: List<SearchServerId> = emptyList(),
    /** 需要登录才能搜索的源站。 */
    val authRequiredServers: List<SearchServerId> = emptyList(),
    /** 结果被截断的源站。 */
    val truncatedServers: List<SearchServerId> = emptyList(),
    /** 活动搜索源；默认取显示名中的服务器，按 id 排序。 */
    val activeServers: List<SearchServerId> = serverDisplayNames.keys.sortedBy { it.value },
)
