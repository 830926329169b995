/*
 * Shows the top navigation avatar, either for a session identity or for an explicit drawable, in a
 * normal or highlighted variant. Focus or an open menu counts as highlighted. syncAppearance calls
 * ServerAvatarViewBinder only when the highlight state differs from lastHighlighted, so clearing
 * lastHighlighted forces a redraw. bind and bindResource each clear the other's source.
 */
package com.quanebex.visink.ui.avatar

import android.animation.AnimatorInflater
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatTextView
import com.quanebex.visink.R
import com.quanebex.visink.core.provider.ProviderSessionIdentity

class TopNavAvatarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : AppCompatTextView(context, attrs, defStyleAttr) {
    private var sessionIdentity: ProviderSessionIdentity? = null
    private var resourceOverride: Int? = null
    private var menuPresented = false
    /**
     * Null means the current source has not been drawn yet, so the next sync rebinds whatever the
     * highlight state is.
     */
    private var lastHighlighted: Boolean? = null

    init {
        isFocusable = true
        isClickable = true
        gravity = Gravity.CENTER
        includeFontPadding = false
        if (Build.VERSION.SDK_INT >= 26) {
            defaultFocusHighlightEnabled = false
        }
        setLayerType(View.LAYER_TYPE_HARDWARE, null)
        stateListAnimator = AnimatorInflater.loadStateListAnimator(context, R.animator.home_focus_scale)
        // A description set from layout attributes is kept, and the default applies only when none
        // was given.
        if (contentDescription.isNullOrBlank()) {
            contentDescription = context.getString(R.string.primary_topnav_account)
        }
    }

    val isHighlighted: Boolean get() = hasFocus() || menuPresented

    fun bind(sessionIdentity: ProviderSessionIdentity?) {
        // Calling again with the same identity and no override keeps lastHighlighted. Only a real
        // change of highlight then redraws.
        val shouldResetAppearance = this.sessionIdentity != sessionIdentity || resourceOverride != null
        this.sessionIdentity = sessionIdentity
        if (shouldResetAppearance) {
            resourceOverride = null
            lastHighlighted = null
        }
        syncAppearance()
    }

    fun bindResource(@DrawableRes avatarRes: Int) {
        // This also resets when switching away from an identity, even if the resource id stays the
        // same.
        if (resourceOverride != avatarRes || sessionIdentity != null) {
            sessionIdentity = null
            resourceOverride = avatarRes
            lastHighlighted = null
        }
        syncAppearance()
    }

    fun setMenuPresented(presented: Boolean) {
        if (menuPresented == presented) return
        menuPresented = presented
        syncAppearance()
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        syncAppearance()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // An attached view that was never bound still draws the avatar for a null identity.
        if (lastHighlighted == null) syncAppearance()
    }

    private fun syncAppearance() {
        val highlighted = isHighlighted
        if (lastHighlighted == highlighted) return
        lastHighlighted = highlighted
        // A resource override takes priority, and the return skips the identity binding.
        resourceOverride?.let { ServerAvatarViewBinder.bindTopNavAvatarResource(this, it, highlighted); return }
        ServerAvatarViewBinder.bindTopNavAvatar(this, sessionIdentity, highlighted)
    }
}
