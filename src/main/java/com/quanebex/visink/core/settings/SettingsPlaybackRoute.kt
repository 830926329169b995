/*
 * Two-value route telling whether playback settings are open or closed.
 */
package com.quanebex.visink.core.settings

enum class SettingsPlaybackRoute {
    Closed,
    Open,
}
