/*
 * Wraps MainActivity as a plain function object, so code that takes an appearance callback can
 * apply AppAppearancePreferences without depending on the activity.
 */
package com.quanebex.visink

import com.quanebex.visink.core.settings.AppAppearancePreferences

internal class AppAppearanceApplier(
    private val activity: MainActivity,
) : (AppAppearancePreferences) -> Unit {
    override fun invoke(appearance: AppAppearancePreferences) {
        activity.applyAppAppearance(appearance)
    }
}
