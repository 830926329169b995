/*
 * Holds one season's id, position, title and optional episode count.
 */
package com.quanebex.visink.core.detail

data class ItemDetailSeason(val id: String, val index: Int, val title: String, val episodeCount: Int? = null)
