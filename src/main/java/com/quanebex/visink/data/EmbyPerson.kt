package com.quanebex.visink.data

/**
 * Capitalized names match the Emby JSON keys; nullable defaults tolerate missing keys.
 */
data class EmbyPerson(
    val Id: String? = null,
    val Name: String? = null,
    val Role: String? = null,
    val Type: String? = null,
    val PrimaryImageTag: String? = null
)
