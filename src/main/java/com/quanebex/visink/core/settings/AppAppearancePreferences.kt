/*
 * Holds the chosen skin and text size; defaults are the classic skin and small text.
 */
package com.quanebex.visink.core.settings

data class AppAppearancePreferences(
    val skin: AppSkin = AppSkin.Classic,
    val textSize: InterfaceTextSize = InterfaceTextSize.Small,
)
