package com.quanebex.visink.core.settings

/**
 * A new SettingsPlaybackState starts with its route set to Closed.
 */
internal enum class SettingsPlaybackRoute {
    Closed,
    Open,
}
