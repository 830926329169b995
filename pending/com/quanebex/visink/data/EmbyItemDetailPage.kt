package com.quanebex.visink.data

/**
 * Items may be absent from the payload, in which case it stays null rather than empty.
 */
internal data class EmbyItemDetailPage(val Items: List<EmbyItemDetail>? = null)
