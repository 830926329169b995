/*
 * Lists nine detail states: idle, two loadings, loaded, three errors, two overlays.
 */
package com.quanebex.visink.core.detail

enum class ItemDetailVisualState {
    Idle,
    ColdLoading,
    RefreshLoading,
    Loaded,
    ErrorAuth,
    ErrorNotFound,
    ErrorNetwork,
    SeasonSwitching,
    TrackSheetOpen,
}
