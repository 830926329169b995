/*
 * Names one access request and the search server it targets.
 */
package com.quanebex.visink.core.search

data class SearchServerAccessRequest(
    val id: String,
    val serverId: SearchServerId,
    val displayName: String,
)
