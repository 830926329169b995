/*
 * Lists every feature a provider can declare, and ProviderCapabilities sets are built from these
 * values.
 */
package com.quanebex.visink.core.provider

enum class ProviderCapability {
    Authentication,
    MultiUser,
    ContinueWatching,
    Collections,
    Search,
    ItemDetails,
    Episodes,
    People,
    FavoriteWriteback,
    PlayedWriteback,
    PlaybackResolution,
    ProgressWriteback,
    LiveStream,
    ExternalSubtitleDiscovery
}
