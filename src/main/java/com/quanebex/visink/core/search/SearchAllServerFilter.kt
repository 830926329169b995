/*
 * Search-all filter choice: all servers together, or one server by its id and display name.
 */
package com.quanebex.visink.core.search

sealed interface SearchAllServerFilter {
    data object All : SearchAllServerFilter
    data class Server(
        val id: SearchServerId,
        val displayName: String,
    ) : SearchAllServerFilter
}
