package com.quanebex.visink

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.quanebex.visink.core.navigation.PrimaryPage
import com.quanebex.visink.core.settings.AppAppearancePreferences
import com.quanebex.visink.ui.common.AppSkinRuntime
import com.quanebex.visink.ui.typography.AppTypography

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    internal fun applyAppAppearance(appearance: AppAppearancePreferences) {
        AppSkinRuntime.apply(appearance.skin)
        AppTypography.setInterfaceScale(appearance.textSize.scaleFactor)
        AppTypography.applyTo(window.decorView)
    }

    companion object {
        const val EXTRA_FOCUS_TOP_NAVIGATION = "focus_top_navigation"
        const val EXTRA_SETTINGS_MODE = "settings_mode"
        const val EXTRA_SELECTED_PRIMARY_PAGE = "selected_primary_page"

        fun createHomeIntent(context: Context, focusTopNavigation: Boolean = false): Intent =
            Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(EXTRA_FOCUS_TOP_NAVIGATION, focusTopNavigation)

        /** Opens a fresh MainActivity in settings mode; it works with no session. */
        fun createSettingsIntent(context: Context): Intent =
            Intent(context, MainActivity::class.java).putExtra(EXTRA_SETTINGS_MODE, true)

        /** The page picked in the settings top navigation, read from the settings result. */
        fun selectedPrimaryPage(data: Intent?): PrimaryPage? {
            val name = data?.getStringExtra(EXTRA_SELECTED_PRIMARY_PAGE) ?: return null
            return PrimaryPage.entries.firstOrNull { it.name == name }
        }
    }
}
