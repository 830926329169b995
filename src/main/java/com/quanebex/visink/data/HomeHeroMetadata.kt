/*
 * Holds leading text plus optional remaining minutes and technical detail for the home hero.
 */
package com.quanebex.visink.data

internal data class HomeHeroMetadata(
    val leading: String,
    val remainingMinutes: Long?,
    val technical: String?,
)
