package com.quanebex.visink.ui.navigation

import com.quanebex.visink.core.navigation.PrimaryPage

/**
 * Outcome of selecting a primary page: keep the current screen, or launch
 * the destination and optionally finish the calling Activity.
 */
sealed interface PrimarySelectionPlan {
    /**
     * Retain means nothing is launched and the caller stays in place.
     */
    data object Retain : PrimarySelectionPlan

    data class Replace(
        val destination: PrimaryPage,
        val finishCaller: Boolean,
    ) : PrimarySelectionPlan
}
