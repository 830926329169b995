/*
 * Renders a top navigation row of Home, Search and Mine tabs, an avatar and a clock, and tracks
 * which top item D-pad focus should return to. bind rebuilds the policy and focus memory from the
 * page and sign-in state, then applies visibility, activated states and left/right focus
 * neighbours. Focus and key listeners, installed once in init, record the last focused top item. A
 * D-pad down press on an item records it as the content entry and asks the host to take focus.
 * requestReturnFocus later uses that memory to restore focus, and setImmersiveChrome hides the row
 * and blocks its focus.
 */
package com.quanebex.visink.ui.navigation

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.quanebex.visink.R
import com.quanebex.visink.core.navigation.PrimaryPage
import com.quanebex.visink.core.navigation.PrimaryTopFocusMemory
import com.quanebex.visink.core.navigation.PrimaryTopItem
import com.quanebex.visink.core.navigation.PrimaryTopNavigationPolicy
import com.quanebex.visink.core.provider.ProviderSessionIdentity
import com.quanebex.visink.ui.account.AccountMenuOverlayView
import com.quanebex.visink.ui.avatar.TopNavAvatarView
import com.quanebex.visink.ui.common.StatusClockView

/**
 * Owns the primary page-affordance row and its navigation targets.
 */
class PrimaryTopNavigationView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : ConstraintLayout(context, attrs, defStyleAttr) {
    /**
     * Only the first findAfterInflate call inflates, because later calls find children already
     * present; these initializers must stay above init, which uses the views.
     */
    private val tabs: View = findAfterInflate(R.id.primary_nav_items)
    private val home: TextView = findAfterInflate(R.id.primary_nav_home)
    private val search: TextView = findAfterInflate(R.id.primary_nav_search)
    private val mine: TextView = findAfterInflate(R.id.primary_nav_mine)
    private val clock: StatusClockView = findAfterInflate(R.id.primary_clock)
    val avatar: TopNavAvatarView = findAfterInflate(R.id.primary_avatar)

    /**
     * Starts as Home and signed in. The policy supplies activeItem, fallbackItem and focusOrder
     * for the rest of the class.
     */
    private var policy = PrimaryTopNavigationPolicy(PrimaryPage.Home, true)
    /**
     * Every bind replaces this, so focus and content entries recorded for the previous page are
     * discarded.
     */
    private var focusMemory = PrimaryTopFocusMemory(policy.fallbackItem)
    private var sessionIdentity: ProviderSessionIdentity? = null
    private var immersiveChrome: Boolean = false

    init {
        // Lets children draw outside their own bounds and this layout's padding.
        clipChildren = false
        clipToPadding = false
        bindControls()
        // Runs the full bind path once with no session identity so the initial visibility,
        // activation and focus neighbours match the default policy.
        bind(policy.page, policy.signedIn, null)
    }

    /**
     * Renames the property setter on the JVM, which would otherwise clash with the
     * setOnPrimarySelected function below.
     */
    @set:JvmName("assignOnPrimarySelected")
    var onPrimarySelected: ((PrimaryPage) -> Unit)? = null
    var onAvatarSelected: (() -> Unit)? = null

    /**
     * Returns true when the host handled the down-key entry into content.
     */
    @set:JvmName("assignOnContentEntryRequested")
    var onContentEntryRequested: ((PrimaryTopItem) -> Boolean)? = null

    fun setOnPrimarySelected(listener: (PrimaryPage) -> Unit) {
        onPrimarySelected = listener
    }

    fun setOnContentEntryRequested(listener: (PrimaryTopItem) -> Boolean) {
        onContentEntryRequested = listener
    }

    /**
     * Rebinds visual focus affordances without rebuilding navigation handlers.
     */
    fun bind(page: PrimaryPage, signedIn: Boolean, sessionIdentity: ProviderSessionIdentity?) {
        // The policy must be set before applyChromeState and updateDirectionalFocus, because both
        // read policy.signedIn.
        policy = PrimaryTopNavigationPolicy(page, signedIn)
        focusMemory = PrimaryTopFocusMemory(policy.fallbackItem)
        this.sessionIdentity = sessionIdentity
        applyChromeState()

        // At most one tab is activated. If activeItem is Avatar, no tab is.
        home.isActivated = policy.activeItem == PrimaryTopItem.Home
        search.isActivated = policy.activeItem == PrimaryTopItem.Search
        mine.isActivated = policy.activeItem == PrimaryTopItem.Mine
        updateDirectionalFocus()
        avatar.bind(sessionIdentity)
    }

    fun bindAvatarResource(avatarRes: Int) {
        avatar.bindResource(avatarRes)
    }

    /**
     * Focuses the remembered return target when it is visible and focusable.
     */
    fun requestReturnFocus(): Boolean {
        // The && chain short-circuits, so a hidden or unfocusable target returns false without any
        // focus request.
        val target = viewFor(focusMemory.getReturnTarget())
        return target.visibility == VISIBLE &&
            target.isFocusable &&
            requestNavigationFocus(target)
    }

    fun requestFocus(item: PrimaryTopItem): Boolean {
        val target = viewFor(item)
        return target.visibility == VISIBLE && target.isFocusable && requestNavigationFocus(target)
    }

    fun recordContentEntry(item: PrimaryTopItem) {
        // Items outside the policy's focus order are ignored. The D-pad down listener records
        // without this check.
        if (item in policy.focusOrder) focusMemory.recordContentEntry(item)
    }

    fun setClockOverride(text: String?) {
        clock.setOverrideText(text)
    }

    /**
     * Returns the view that represents the given top item.
     */
    fun itemView(item: PrimaryTopItem): View = viewFor(item)

    /**
     * Checks Home, Search, Mine, then Avatar. Returns the first whose view or a descendant holds
     * focus, or null if none does.
     */
    fun focusedItem(): PrimaryTopItem? = policyViews().firstOrNull { (_, view) ->
        view.hasFocus()
    }?.first

    /**
     * Hides the tabs and avatar and blocks descendant focus while immersive chrome is enabled.
     */
    fun setImmersiveChrome(enabled: Boolean) {
        // Repeated calls with the same value skip reapplying state.
        if (immersiveChrome == enabled) return
        immersiveChrome = enabled
        applyChromeState()
    }

    /**
     * Installs the account menu and makes avatar selection present it.
     */
    fun attachAccountMenu(
        activity: AppCompatActivity,
        sessionIdentityProvider: () -> ProviderSessionIdentity?,
        onSettings: () -> Unit,
        onConfirmSignOut: (clearExistingAccounts: Boolean) -> Unit,
        onOpen: (() -> Unit)? = null,
        onDismissed: (() -> Unit)? = null,
    ): AccountMenuOverlayView {
        val menu = AccountMenuOverlayView.install(
            activity = activity,
            anchor = avatar,
            sessionIdentityProvider = sessionIdentityProvider,
            onSettings = onSettings,
            onConfirmSignOut = onConfirmSignOut,
            onOpen = onOpen,
            onDismissed = onDismissed,
            useHostSnapshotBlur = false,
        )
        // Replaces any avatar handler set earlier, so avatar clicks present this menu anchored on
        // the avatar.
        onAvatarSelected = { menu.present(avatar) }
        return menu
    }

    private fun bindControls() {
        home.setOnClickListener { select(PrimaryPage.Home) }
        search.setOnClickListener { select(PrimaryPage.Search) }
        mine.setOnClickListener { select(PrimaryPage.Mine) }
        avatar.setOnClickListener { onAvatarSelected?.invoke() }

        // Listeners go on all four items, avatar included, and are never rebuilt by bind.
        policyViews().forEach { (item, view) ->
            view.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) focusMemory.recordTopFocus(item)
            }
            view.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    // The entry is recorded even if the host later declines.
                    focusMemory.recordContentEntry(item)
                    // The key is consumed only when a host callback exists and returns true.
                    // Otherwise false lets default focus search move down.
                    onContentEntryRequested?.invoke(item) == true
                } else {
                    false
                }
            }
        }
    }

    private fun select(page: PrimaryPage) {
        val item = when (page) {
            PrimaryPage.Home -> PrimaryTopItem.Home
            PrimaryPage.Search -> PrimaryTopItem.Search
            PrimaryPage.Mine -> PrimaryTopItem.Mine
            // Settings has no top tab, so nothing is recorded and the host is not notified.
            PrimaryPage.Settings -> return
        }
        focusMemory.recordTopFocus(item)
        onPrimarySelected?.invoke(page)
    }

    private fun updateDirectionalFocus() {
        // When signed out, only the avatar's neighbours change, both pointing to itself, so left
        // and right presses stay on it. The hidden tabs keep their earlier ids.
        if (!policy.signedIn) {
            avatar.nextFocusLeftId = R.id.primary_avatar
            avatar.nextFocusRightId = R.id.primary_avatar
            return
        }

        // Home pointing left to itself and the avatar pointing right to itself stop focus at both
        // ends of the row.
        home.nextFocusLeftId = R.id.primary_nav_home
        home.nextFocusRightId = R.id.primary_nav_search
        search.nextFocusLeftId = R.id.primary_nav_home
        search.nextFocusRightId = R.id.primary_nav_mine
        mine.nextFocusLeftId = R.id.primary_nav_search
        mine.nextFocusRightId = R.id.primary_avatar
        avatar.nextFocusLeftId = R.id.primary_nav_mine
        avatar.nextFocusRightId = R.id.primary_avatar
    }

    /**
     * Applies visibility and focusability for the current policy and immersive state.
     */
    private fun applyChromeState() {
        // Tabs show only when signed in and not immersive. The avatar hides only in immersive
        // mode.
        tabs.visibility = if (policy.signedIn && !immersiveChrome) VISIBLE else GONE
        avatar.visibility = if (immersiveChrome) GONE else VISIBLE
        // FOCUS_BLOCK_DESCENDANTS stops children taking focus even while they are focusable. The
        // per-view flags below also stop clicks.
        descendantFocusability = if (immersiveChrome) FOCUS_BLOCK_DESCENDANTS else FOCUS_AFTER_DESCENDANTS
        policyViews().forEach { (_, view) ->
            view.isFocusable = !immersiveChrome
            view.isClickable = !immersiveChrome
        }
    }

    private fun policyViews(): List<Pair<PrimaryTopItem, TextView>> = listOf(
        PrimaryTopItem.Home to home,
        PrimaryTopItem.Search to search,
        PrimaryTopItem.Mine to mine,
        PrimaryTopItem.Avatar to avatar,
    )

    private fun viewFor(item: PrimaryTopItem): TextView = when (item) {
        PrimaryTopItem.Home -> home
        PrimaryTopItem.Search -> search
        PrimaryTopItem.Mine -> mine
        PrimaryTopItem.Avatar -> avatar
    }

    /**
     * In touch mode a plain requestFocus can fail for views not focusable in touch mode.
     * requestFocusFromTouch leaves touch mode first.
     */
    private fun requestNavigationFocus(view: View): Boolean =
        if (view.isInTouchMode) view.requestFocusFromTouch() else view.requestFocus()

    private fun <T : View> findAfterInflate(id: Int): T {
        // childCount is zero only before the first inflation, so the layout attaches to this view
        // exactly once.
        if (childCount == 0) {
            LayoutInflater.from(context).inflate(R.layout.view_primary_top_navigation, this, true)
        }
        return findViewById(id)
    }

    companion object {
        const val EXTRA_CLOCK_OVERRIDE = "primary_topnav_clock_override"
    }
}
