/*
 * Adapts MainViewModel.updateSettingsPlayback into a function from SettingsPlaybackAction to
 * SettingsPlaybackEffect.
 */
package com.quanebex.visink

import com.quanebex.visink.core.settings.SettingsPlaybackAction
import com.quanebex.visink.core.settings.SettingsPlaybackEffect
import com.quanebex.visink.ui.MainViewModel

internal class SettingsPlaybackUpdater(
    private val viewModel: MainViewModel,
) : (SettingsPlaybackAction) -> SettingsPlaybackEffect {
    /**
     * The effect comes straight from the view model and is returned unchanged, so callers can
     * react to it.
     */
    override fun invoke(action: SettingsPlaybackAction): SettingsPlaybackEffect =
        viewModel.updateSettingsPlayback(action)
}
