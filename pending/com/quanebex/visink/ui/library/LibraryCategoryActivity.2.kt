package com.quanebex.visink.ui.library

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.quanebex.visink.MainActivity
import com.quanebex.visink.R
import com.quanebex.visink.core.library.LibraryFlowState
import com.quanebex.visink.core.provider.ProviderSessionIdentity
import com.quanebex.visink.ui.HomeAtmosphereBaseView
import com.quanebex.visink.ui.HomeAtmosphereTintView
import com.quanebex.visink.ui.account.AccountMenuOverlayView
import com.quanebex.visink.ui.avatar.TopNavAvatarView
import com.quanebex.visink.ui.common.StatusClockView
import com.quanebex.visink.ui.mine.MineActivity
import com.quanebex.visink.ui.navigation.AndroidRootNavigator
import com.quanebex.visink.ui.search.SearchActivity
import kotlinx.coroutines.launch

class LibraryCategoryActivity : AppCompatActivity() {

    private lateinit var sessionIdentity: ProviderSessionIdentity

    private lateinit var rootView: View
    private lateinit var titleView: TextView
    private lateinit var countView: TextView
    private lateinit var chipRow: ChipFlowLayout
    private lateinit var grid: LibraryCategoryGridView
    private lateinit var loading: LibraryLoadingSkeletonView
    private lateinit var emptyContainer: LinearLayout
    private lateinit var emptyMsg: TextView
    private lateinit var errorContainer: LinearLayout
    private lateinit var errorMsg: TextView
    private lateinit var errorRetry: TextView
    private lateinit var clockView: StatusClockView
    private lateinit var avatarView: TopNavAvatarView
    private lateinit var navHome: TextView
    private lateinit var navSearch: TextView
    private lateinit var navMine: TextView
    private lateinit var sortBtn: TextView

    private lateinit var overlayContainer: View
    private lateinit var overlayPanel: View
    private lateinit var overlayIcon: ImageView
    private lateinit var overlayTitle: TextView
    private lateinit var overlaySubtitle: TextView
    private lateinit var overlayDivider: View
    private lateinit var overlayOptions: LinearLayout
    private var overlayFocusRestore: View? = null

    private lateinit var atmosphereContainer: View
    private lateinit var atmosphereBase: HomeAtmosphereBaseView
    private lateinit var atmosphereBroad: ImageView
    private lateinit var atmosphereDetail: ImageView
    private lateinit var atmosphereTint: HomeAtmosphereTintView
    private lateinit var ambientBackground: View

    private val accountSettingsLauncher: ActivityResultLauncher<Intent>

    private var usesLegacyFlow = false
    private lateinit var libraryFlow: LibraryFlowState
    private lateinit var pageChromeViews: List<View>

    private fun bindViews() {
        rootView = findViewById(R.id.libcat_root)
        ambientBackground = findViewById(R.id.libcat_ambient_background)
        atmosphereContainer = findViewById(R.id.libcat_atmosphere)
        atmosphereBase = findViewById(R.id.libcat_atmosphere_base)
        atmosphereBroad = findViewById(R.id.libcat_atmosphere_broad)
        atmosphereDetail = findViewById(R.id.libcat_atmosphere_detail)
        atmosphereTint = findViewById(R.id.libcat_atmosphere_tint)
        titleView = findViewById(R.id.libcat_title)
        countView = findViewById(R.id.libcat_count)
        chipRow = findViewById(R.id.libcat_chip_row)
        chipRow.horizontalGap = resources.getDimensionPixelSize(R.dimen.libcat_chip_gap)
        chipRow.verticalGap = resources.getDimensionPixelSize(R.dimen.libcat_chip_row_gap)
        // This listener reads grid and overlayContainer, which are bound further down. It only
        // runs after a layout pass, by which point bindViews has finished. Chips wrap onto a
        // varying number of rows, so the grid's top padding tracks the chip row's bottom edge plus
        // a fixed gap.
        chipRow.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            val gridTop = chipRow.bottom +
                resources.getDimensionPixelSize(R.dimen.libcat_grid_chip_gap)
            // setPadding requests another layout, which fires this listener again. Comparing first
            // stops that from looping.
            if (grid.paddingTop != gridTop) {
                grid.setPadding(grid.paddingLeft, gridTop, grid.paddingRight, grid.paddingBottom)
                // Shifting the padding moves the posters, so the focused one is recentred once
                // layout settles.
                grid.recenterFocusedPosterAfterLayout()
            }
            // The isInitialized check guards the reference to a view bound after this listener is
            // added. An open overlay is repositioned against the new layout.
            if (::overlayContainer.isInitialized && overlayContainer.visibility == View.VISIBLE) positionOverlayPanel()
        }
        grid = findViewById(R.id.libcat_grid)
        loading = findViewById(R.id.libcat_loading_surface)
        emptyContainer = findViewById(R.id.libcat_empty_container)
        emptyMsg = findViewById(R.id.libcat_empty_msg)
        errorContainer = findViewById(R.id.libcat_error_container)
        errorMsg = findViewById(R.id.libcat_error_msg)
        errorRetry = findViewById(R.id.libcat_error_retry)
        clockView = findViewById(R.id.libcat_top_time)
        avatarView = findViewById(R.id.libcat_avatar)
        navHome = findViewById(R.id.libcat_nav_home)
        navSearch = findViewById(R.id.libcat_nav_search)
        navMine = findViewById(R.id.libcat_nav_mine)
        sortBtn = findViewById(R.id.libcat_sort_btn)
        pageChromeViews = listOf(
            findViewById(R.id.libcat_topnav),
            findViewById(R.id.libcat_eyebrow),
            findViewById(R.id.libcat_title_row),
            chipRow,
        )

        overlayContainer = findViewById(R.id.libcat_overlay_container)
        overlayPanel = findViewById(R.id.libcat_dropdown_panel)
        overlayIcon = findViewById(R.id.libcat_overlay_icon)
        overlayTitle = findViewById(R.id.libcat_overlay_title)
        overlaySubtitle = findViewById(R.id.libcat_overlay_subtitle)
        overlayDivider = findViewById(R.id.libcat_overlay_divider)
        overlayOptions = findViewById(R.id.libcat_overlay_options)

        // Only ACTION_UP of Back closes the overlay. In the legacy flow, and for every other key,
        // false lets the event continue to default handling.
        overlayContainer.setOnKeyListener { _, keyCode, event ->
            if (!usesLegacyFlow && keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                closeOverlayAndRestoreFocus()
                true
            } else {
                false
            }
        }
    }

    private fun installAccountMenu() {
        // sessionIdentity is passed as a lambda, so the menu reads the current value when it needs
        // it rather than at install time.
        AccountMenuOverlayView.install(
            this,
            avatarView,
            { sessionIdentity },
            { accountSettingsLauncher.launch(MainActivity.createSettingsIntent(this)) },
            ::signOut,
        )
    }

    private fun signOut(clearRecentServers: Boolean) {
        // The sign-out navigation runs only after clearSession has completed. Both are cancelled
        // if the activity's lifecycle ends first.
        lifecycleScope.launch {
            getRuntime().defaultComposition.runtimeServices.clearSession(clearRecentServers)
            AndroidRootNavigator.signedOut(this@LibraryCategoryActivity)
        }
    }

    private fun wireTopnavClicks() {
        navHome.setOnClickListener {
            startActivity(MainActivity.createHomeIntent(this, true))
            // Each top-nav switch finishes this screen so it does not stay on the back stack.
            finish()
        }
        navSearch.setOnClickListener {
            startActivity(
                SearchActivity.intent(this, true)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
            )
            finish()
        }
        navMine.setOnClickListener {
            startActivity(MineActivity.intent(this, true))
            finish()
        }
    }

    private fun wireSortBtn() {
        // The legacy flow has no sort overlay, so the button only shows a toast.
        if (usesLegacyFlow) {
            sortBtn.setOnClickListener { toast(R.string.library_sort_pending_toast) }
            return
        }
        sortBtn.setOnClickListener {
            // Focus returns to the sort button when the overlay closes.
            overlayFocusRestore = sortBtn
            libraryFlow.openSortOverlay()
        }
    }

    private fun moveSortTriggerIntoToolbar() {
        (sortBtn.parent as? ViewGroup)?.removeView(sortBtn)
        configureProductionSortTrigger()
        // D-pad up from the sort button moves focus to the Home tab.
        sortBtn.nextFocusUpId = R.id.libcat_nav_home
    }

}
