/*
 * Defines a closed set of focus targets: singleton objects for fixed controls, and data classes
 * holding an index or string id for repeated entries.
 */
package com.quanebex.visink.core.detail

/** 详情页的焦点目标。 */
sealed interface ItemDetailFocusTarget {
    data object Primary : ItemDetailFocusTarget
    data object Version : ItemDetailFocusTarget
    data object Audio : ItemDetailFocusTarget
    data object Subtitle : ItemDetailFocusTarget
    data object Favorite : ItemDetailFocusTarget
    data object Watched : ItemDetailFocusTarget
    data object Search : ItemDetailFocusTarget
    data object Retry : ItemDetailFocusTarget
    data object Restart : ItemDetailFocusTarget
    data object Avatar : ItemDetailFocusTarget
    /**
     * Because these are data classes, two Season values with the same index are equal. A target
     * rebuilt from the same index therefore matches the stored one.
     */
    data class Season(val index: Int) : ItemDetailFocusTarget
    /**
     * Episode and TrackOption are keyed by string id instead of by list position.
     */
    data class Episode(val id: String) : ItemDetailFocusTarget
    data class TrackOption(val id: String) : ItemDetailFocusTarget
    data class MediaInfo(val index: Int) : ItemDetailFocusTarget
    data class Similar(val index: Int) : ItemDetailFocusTarget
    data class Cast(val index: Int) : ItemDetailFocusTarget
}
