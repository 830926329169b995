/*
 * Names the three kinds of track choice: version, subtitle, audio.
 */
package com.quanebex.visink.core.detail

enum class ItemDetailTrackKind {
    Version,
    Subtitle,
    Audio,
}
