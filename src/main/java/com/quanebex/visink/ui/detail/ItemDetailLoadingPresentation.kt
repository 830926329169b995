package com.quanebex.visink.ui.detail

import com.quanebex.visink.core.detail.ItemDetailVisualState

/**
 * Decides which skeleton placeholders to show based on the current visual state.
 */
internal object ItemDetailLoadingPresentation {
    /**
     * Returns true when the hero skeleton should be visible: only during cold loading.
     */
    fun showHeroSkeleton(visualState: ItemDetailVisualState): Boolean =
        visualState == ItemDetailVisualState.ColdLoading

    /**
     * Returns true when the sections skeleton should be visible: during cold
     * loading and during refresh loading.
     */
    fun showSectionsSkeleton(visualState: ItemDetailVisualState): Boolean =
        visualState == ItemDetailVisualState.ColdLoading ||
            visualState == ItemDetailVisualState.RefreshLoading
}
