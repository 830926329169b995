/*
 * Lists the segment kinds and maps wire strings onto them, with anything unrecognized becoming
 * Unknown.
 */
package com.quanebex.visink.data

enum class PlaybackMediaSegmentKind {
    Intro,
    Outro,
    Recap,
    Preview,
    Commercial,
    Unknown;

    companion object {
        /**
         * Trims and lowercases first, so " Intro " matches Intro; null, blank or unlisted text
         * yields Unknown.
         */
        fun fromWireValue(value: String?): PlaybackMediaSegmentKind {
            return when (value?.trim()?.lowercase()) {
                "intro" -> Intro
                "outro" -> Outro
                "recap" -> Recap
                "preview" -> Preview
                "commercial" -> Commercial
                else -> Unknown
            }
        }
    }
}
