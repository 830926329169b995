package com.quanebex.visink.ui.detail

import android.content.Intent
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.RecyclerView
import com.quanebex.visink.MainActivity
import com.quanebex.visink.R
import com.quanebex.visink.core.detail.ItemDetailKind
import com.quanebex.visink.core.detail.ItemDetailText
import com.quanebex.visink.core.detail.ItemDetailUiState
import com.quanebex.visink.core.detail.ItemDetailVisualState
import com.quanebex.visink.core.provider.ProviderSessionIdentity
import com.quanebex.visink.ui.account.AccountMenuOverlayView
import com.quanebex.visink.ui.avatar.TopNavAvatarView
import com.quanebex.visink.ui.navigation.AndroidRootNavigator
import com.quanebex.visink.ui.typography.AppTypography
import kotlinx.coroutines.launch

class ItemDetailActivity : AppCompatActivity() {
    private lateinit var sessionIdentity: ProviderSessionIdentity
    /**
     * Registered as a field initializer because launchers must be registered before the activity
     * reaches STARTED. The result is ignored.
     */
    private val settingsLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }
    private var accountOverlay: AccountMenuOverlayView? = null
    private var pinnedHeroAction: View? = null
    private var initialFocusApplied = false
    private lateinit var avatar: TopNavAvatarView
    private lateinit var breadcrumb: TextView
    private lateinit var castSection: View
    private lateinit var detailScroll: ItemDetailScrollView
    private lateinit var episodeRangeScroll: HorizontalScrollView
    private lateinit var episodeRow: RecyclerView
    private lateinit var hero: View
    private lateinit var heroSkeleton: View
    private lateinit var mediaInfoSection: View
    private lateinit var meta: TextView
    private lateinit var overview: TextView
    private lateinit var progressRow: View
    private lateinit var seasonSection: View
    private lateinit var similarSection: View
    private lateinit var status: TextView
    private lateinit var title: TextView

    private fun setupAccountOverlay() {
        accountOverlay = AccountMenuOverlayView.install(
            activity = this,
            avatarButton = avatar,
            sessionIdentityProvider = { sessionIdentity },
            onOpenSettings = { settingsLauncher.launch(MainActivity.createSettingsIntent(this)) },
            callbacks = ::signOut,
            showSwitchServer = false,
        )
        avatar.setOnClickListener { viewModel.selectAvatar() }
        // Only ACTION_DOWN of a confirm key selects the avatar and is consumed. Every other key
        // returns false so focus navigation still works.
        avatar.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode.isConfirmKey()) {
                viewModel.selectAvatar()
                true
            } else {
                false
            }
        }
    }

    internal fun signOut(clearRecentServers: Boolean) {
        // Navigation waits until clearSession returns. If the activity is destroyed first, the
        // coroutine is cancelled and no navigation happens.
        lifecycleScope.launch {
            runtime.defaultComposition.runtimeServices.clearSession(clearRecentServers)
            AndroidRootNavigator.signedOut(this@ItemDetailActivity)
        }
    }

    private fun observeState() {
        lifecycleScope.launch {
            // Collection stops below STARTED and restarts on each start, so a returning activity
            // renders again.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.uiState.collect { render(it) }
            }
        }
    }

    internal fun render(state: ItemDetailUiState) {
        // Capture the focused hero action before any rebinding, so it can be restored afterwards.
        // A pinned action wins over current focus, and focus elsewhere is not preserved.
        val preservedHeroAction = pinnedHeroAction ?: currentFocus?.takeIf { it in heroActions() }
        val item = state.item
        val showSkeleton = ItemDetailLoadingPresentation.showHeroSkeleton(state.visualState)
        heroSkeleton.visibility = if (showSkeleton) View.VISIBLE else View.GONE
        renderSectionsSkeleton(ItemDetailLoadingPresentation.showSectionsSkeleton(state.visualState))
        renderErrorBanner(state)
        // A blank URL counts as no backdrop, so both binders receive null.
        val backdropUrl = item?.backdropArtwork?.url?.takeIf { it.isNotBlank() }
        bindAtmosphereIfNeeded(backdropUrl)
        bindBackdropIfNeeded(backdropUrl)
        if (item != null) {
            prefetchPlaybackForItem(state)
            title.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(
                    when (state.kind) {
                        ItemDetailKind.Series -> R.dimen.item_detail_title_text_size_series
                        else -> R.dimen.item_detail_title_text_size_movie
                    },
                ),
            )
            // Reassigning layoutParams, rather than only mutating them, makes the view request a
            // new layout with the new width.
            overview.layoutParams = overview.layoutParams.apply {
                width = dimen(
                    when (state.kind) {
                        ItemDetailKind.Series -> R.dimen.item_detail_overview_width_series
                        else -> R.dimen.item_detail_overview_width_movie
                    },
                )
            }
            breadcrumb.text = when (state.kind) {
                ItemDetailKind.Series -> getString(R.string.item_detail_breadcrumb_series, item.title)
                else -> getString(R.string.item_detail_breadcrumb_movie, item.title)
            }
            renderTitle(item.title, item.logoArtwork)
            AppTypography.applyTo(title)
            meta.text = buildMeta(state)
            overview.text = ItemDetailText.normalizedOverview(item.overview)
                ?: getString(R.string.detail_no_overview)
            renderProgress(state)
            renderActions(state)
            renderSeasons(state)
            renderPeople(state)
            renderSimilar(state)
            renderMediaInfo(state)
            wireDownFocus(state)
        } else if (state.visualState in ERROR_STATES) {
            breadcrumb.text = getString(R.string.item_detail_breadcrumb_error)
            renderTitle(errorTitle(state.visualState), null)
            meta.text = ""
            overview.text = errorMessage(state.visualState)
            progressRow.visibility = View.GONE
            renderErrorActions(state)
            // Hide every section so content from an earlier successful render cannot stay visible.
            seasonSection.visibility = View.GONE
            episodeRangeScroll.visibility = View.GONE
            episodeRow.visibility = View.GONE
            castSection.visibility = View.GONE
            similarSection.visibility = View.GONE
            mediaInfoSection.visibility = View.GONE
        }
        // With neither an item nor an error, as during a plain load, the hero stays hidden.
        hero.visibility = if (item != null || state.visualState in ERROR_STATES) View.VISIBLE else View.GONE
        status.visibility = if (state.fieldError.isNullOrBlank()) View.GONE else View.VISIBLE
        status.text = state.fieldError.orEmpty()
        syncTrackPopup(state)
        restoreHeroActionFocus(preservedHeroAction)
        // This is true at most once per activity, on the first render that has an item after Idle
        // and ColdLoading.
        val firstLoadedRender = !initialFocusApplied &&
            item != null &&
            state.visualState != ItemDetailVisualState.Idle &&
            state.visualState != ItemDetailVisualState.ColdLoading
        if (firstLoadedRender) {
            initialFocusApplied = true
            // When no fixture focus is taken, primary focus is requested and the rest-viewport
            // handling below is skipped for this render.
            if (requestVisualFixtureInitialFocus() == null) {
                requestInitialPrimaryFocus()
                return
            }
        } else if (detailScroll.restViewportLocked) {
            // While the resting viewport is locked, keep the page at the top with focus in the hero.
            if (!detailScroll.isPageScrollRunning) {
                if (detailScroll.scrollY != 0) detailScroll.scrollPageTo(0)
                val focused = currentFocus
                // Focus on a traversable hero action, or anywhere inside the hero frame, is left
                // alone. Only focus outside the hero is moved back.
                if (focused != null && focused in traversableHeroActions()) return
                if (focused != null &&
                    focused.isDescendantOf(findViewById<ViewGroup>(R.id.item_detail_hero_frame))
                ) {
                    return
                }
                restoreHeroRestFocus()
            }
        }
    }

    companion object {
        private val ERROR_STATES = setOf(
            ItemDetailVisualState.ErrorAuth,
            ItemDetailVisualState.ErrorNotFound,
            ItemDetailVisualState.ErrorNetwork,
        )
    }
}
