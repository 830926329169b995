/*
 * Chooses a Mine section's surface in priority order: hidden, then row when items exist, then
 * skeleton while loading without an error, otherwise message.
 */
@file:JvmName("MineSectionSurfaceKt")

package com.quanebex.visink.ui.mine

fun mineSectionSurface(
    sectionVisible: Boolean,
    hasItems: Boolean,
    loading: Boolean,
    error: String?,
): MineSectionSurface = when {
    !sectionVisible -> MineSectionSurface.Hidden
    hasItems -> MineSectionSurface.Row
    loading && error == null -> MineSectionSurface.Skeleton
    else -> MineSectionSurface.Message
}
