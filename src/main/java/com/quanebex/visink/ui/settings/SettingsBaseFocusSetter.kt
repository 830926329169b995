/*
 * Wraps SettingsScreenController.setBaseFocusable as a (Boolean) -> Unit callback that forwards
 * each flag unchanged.
 */
package com.quanebex.visink.ui.settings

private class SettingsBaseFocusSetter(
    private val controller: SettingsScreenController,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        controller.setBaseFocusable(enabled)
    }
}
