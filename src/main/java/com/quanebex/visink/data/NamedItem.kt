package com.quanebex.visink.data

/**
 * toCard drops genre entries whose Name is null.
 */
data class NamedItem(val Id: String? = null, val Name: String? = null)
