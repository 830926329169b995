package com.quanebex.visink.ui.library

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import coil.util.CoilUtils
import com.quanebex.visink.R
import com.quanebex.visink.core.artwork.ArtworkResource
import com.quanebex.visink.core.library.LibraryFlowState
import com.quanebex.visink.ui.HomeAtmosphereBaseView
import com.quanebex.visink.ui.HomeAtmosphereTintView
import com.quanebex.visink.ui.artwork.AtmosphereScenes
import com.quanebex.visink.ui.artwork.loadBakedAtmosphere
import com.quanebex.visink.ui.avatar.TopNavAvatarView

class LibraryCategoryActivity : AppCompatActivity() {

    private lateinit var navHome: TextView
    private lateinit var navSearch: TextView
    private lateinit var navMine: TextView
    private lateinit var avatarView: TopNavAvatarView
    private lateinit var sortBtn: TextView
    private lateinit var chipRow: ChipFlowLayout
    private lateinit var grid: LibraryCategoryGridView
    private lateinit var libraryFlow: LibraryFlowState
    private var usesLegacyFlow = false
    private lateinit var overlayPanel: View
    private lateinit var overlayIcon: ImageView
    private lateinit var overlayTitle: TextView
    private lateinit var overlaySubtitle: TextView
    private lateinit var overlayDivider: View
    private lateinit var overlayOptions: LinearLayout
    private lateinit var atmosphereBase: HomeAtmosphereBaseView
    private lateinit var atmosphereBroad: ImageView
    private lateinit var atmosphereDetail: ImageView
    private lateinit var atmosphereTint: HomeAtmosphereTintView
    private lateinit var atmosphereContainer: View
    private lateinit var ambientBackground: View
    private var renderedAtmosphereArtwork: ArtworkResource? = null

    private fun configureDesignSortPoseOverlay() {
        val width = resources.getDimensionPixelSize(R.dimen.libcat_overlay_width)
        // The layout params are reassigned only when the width differs, which avoids a layout pass
        // on every call.
        if (overlayPanel.layoutParams.width != width) {
            overlayPanel.layoutParams = overlayPanel.layoutParams.apply { this.width = width }
        }
        val padding = resources.getDimensionPixelSize(R.dimen.libcat_overlay_padding)
        overlayPanel.setPadding(padding, padding, padding, padding)
        // Sort/pose mode hides the header views, leaving only the option rows.
        overlayIcon.visibility = View.GONE
        overlayTitle.visibility = View.GONE
        overlaySubtitle.visibility = View.GONE
        overlayDivider.visibility = View.GONE
    }

    private fun addDesignSortPoseOptions(): ChipFlowLayout {
        val row = ChipFlowLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            horizontalGap = resources.getDimensionPixelSize(R.dimen.libcat_chip_gap)
            verticalGap = resources.getDimensionPixelSize(R.dimen.libcat_chip_gap)
            clipChildren = false
            clipToPadding = false
        }
        overlayOptions.addView(row)
        return row
    }

    private fun addOverlayDismissAction(): TextView {
        // The close option gets its own row, with a top margin that separates it from the content
        // above.
        val row = ChipFlowLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = resources.getDimensionPixelSize(R.dimen.libcat_overlay_empty_close_gap)
            }
            horizontalGap = resources.getDimensionPixelSize(R.dimen.libcat_chip_gap)
            verticalGap = resources.getDimensionPixelSize(R.dimen.libcat_chip_gap)
            clipChildren = false
            clipToPadding = false
        }
        overlayOptions.addView(row)
        return addOverlayOption(row, getString(R.string.libcat_overlay_close), selected = false) {
            closeOverlayAndRestoreFocus()
        }
    }

    private fun addOverlaySection(title: String): ChipFlowLayout {
        val heading = TextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setPadding(
                resources.getDimensionPixelSize(R.dimen.libcat_overlay_section_title_gap),
                0,
                0,
                0
            )
            typeface = ResourcesCompat.getFont(this@LibraryCategoryActivity, R.font.inter_medium)
            setTextColor(ContextCompat.getColor(this@LibraryCategoryActivity, R.color.fg_3))
            // getDimension returns pixels but textSize expects sp, so dividing by scaledDensity
            // avoids scaling twice. For example, a 14sp dimen at scaledDensity 2 reads as 28px and
            // sets back to 14sp.
            textSize = resources.getDimension(R.dimen.libcat_overlay_section_title_size) /
                resources.displayMetrics.scaledDensity
            includeFontPadding = false
            text = title
        }
        val row = ChipFlowLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = resources.getDimensionPixelSize(R.dimen.libcat_overlay_section_after_gap)
            }
            horizontalGap = resources.getDimensionPixelSize(R.dimen.libcat_chip_gap)
            verticalGap = resources.getDimensionPixelSize(R.dimen.libcat_chip_gap)
            clipChildren = false
            clipToPadding = false
        }
        // The heading is added before its row so that it renders above the chips.
        overlayOptions.addView(heading)
        overlayOptions.addView(row)
        return row
    }

    private fun addOverlayStatus(message: String) {
        overlayOptions.addView(
            TextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    bottomMargin = resources.getDimensionPixelSize(R.dimen.libcat_overlay_section_after_gap)
                }
                typeface = ResourcesCompat.getFont(this@LibraryCategoryActivity, R.font.inter_medium)
                setTextColor(ContextCompat.getColor(this@LibraryCategoryActivity, R.color.fg_2))
                textSize = resources.getDimension(R.dimen.libcat_chip_text_size) /
                    resources.displayMetrics.scaledDensity
                includeFontPadding = false
                text = message
            }
        )
    }

    private fun addOverlayOption(
        parent: ChipFlowLayout,
        label: String,
        selected: Boolean,
        compact: Boolean = false,
        onClick: () -> Unit
    ): TextView {
        val heightRes = if (compact) R.dimen.libcat_design_menu_height else R.dimen.libcat_chip_height
        val paddingRes = if (compact) R.dimen.libcat_design_menu_padding_h else R.dimen.libcat_sort_padding_h
        val textSizeRes = if (compact) R.dimen.libcat_design_menu_text_size else R.dimen.libcat_sort_text_size
        return TextView(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                resources.getDimensionPixelSize(heightRes)
            )
            minHeight = resources.getDimensionPixelSize(heightRes)
            setPadding(
                resources.getDimensionPixelSize(paddingRes),
                0,
                resources.getDimensionPixelSize(paddingRes),
                0
            )
            gravity = Gravity.CENTER_VERTICAL
            text = label
            textSize = resources.getDimension(textSizeRes) / resources.displayMetrics.scaledDensity
            typeface = ResourcesCompat.getFont(this@LibraryCategoryActivity, R.font.inter_medium)
            setTextColor(ContextCompat.getColorStateList(this@LibraryCategoryActivity, R.color.libcat_chip_text_color))
            background = ContextCompat.getDrawable(this@LibraryCategoryActivity, R.drawable.libcat_chip_background)
            isSelected = selected
            isFocusable = true
            // Not focusable in touch mode, so a tap clicks at once instead of first taking focus.
            isFocusableInTouchMode = false
            // The label is embedded as is, so two options with the same label share a description.
            contentDescription = "library.overlay.$label"
            setOnClickListener { onClick() }
            // The check mark's tint follows focus; `selected` is captured when the option is
            // built, so the option must be rebuilt if the selection changes.
            setOnFocusChangeListener { _, focused ->
                updateOverlayOptionCheck(this, selected, focused)
            }
            updateOverlayOptionCheck(this, selected, hasFocus())
            parent.addView(this)
        }
    }

    private fun updateOverlayOptionCheck(view: TextView, selected: Boolean, focused: Boolean) {
        val checkDrawable = if (selected) {
            // mutate() gives this view its own drawable state, so the tint does not spread to
            // other users of the same icon.
            ContextCompat.getDrawable(this, R.drawable.ic_check)?.mutate()?.also { drawable ->
                DrawableCompat.setTint(
                    drawable,
                    ContextCompat.getColor(
                        this,
                        if (focused) R.color.focus_fg else R.color.fg_1
                    )
                )
            }
        } else null
        view.setCompoundDrawablesWithIntrinsicBounds(checkDrawable, null, null, null)
        // The gap is removed when there is no icon, so unselected labels keep their normal
        // padding.
        view.compoundDrawablePadding = if (checkDrawable == null) {
            0
        } else {
            resources.getDimensionPixelSize(R.dimen.libcat_sort_icon_gap)
        }
    }

    /**
     * This does nothing in the legacy flow, or when no overlay is open, so it is safe to call
     * repeatedly.
     */
    private fun closeOverlayAndRestoreFocus() {
        if (!usesLegacyFlow) {
            if (libraryFlow.uiState.value.overlay != null) {
                libraryFlow.closeOverlay()
            }
        }
    }

    /**
     * Blocking descendants stops D-pad focus from moving from the overlay into the chips or grid.
     * The nav views, avatar and sort button are disabled separately because they are not inside
     * those groups.
     */
    private fun setBaseLibraryFocusEnabled(enabled: Boolean) {
        val focus = if (enabled) {
            ViewGroup.FOCUS_AFTER_DESCENDANTS
        } else {
            ViewGroup.FOCUS_BLOCK_DESCENDANTS
        }
        chipRow.descendantFocusability = focus
        grid.descendantFocusability = focus
        listOf(navHome, navSearch, navMine, avatarView, sortBtn).forEach {
            it.isEnabled = enabled
            it.isFocusable = enabled
        }
    }

    /**
     * Blank URLs count as no artwork, so a blank URL and null compare equal and neither triggers a
     * reload. Passing the artwork already shown returns early and keeps the current images.
     */
    private fun renderLibraryAtmosphere(artwork: ArtworkResource?) {
        val target = artwork?.takeIf { it.url.isNotBlank() }
        if (renderedAtmosphereArtwork == target) return
        renderedAtmosphereArtwork = target
        // Pending Coil requests are disposed first, so a load finishing late cannot repaint an
        // image after the fallback background is shown.
        if (target == null) {
            CoilUtils.dispose(atmosphereBroad)
            CoilUtils.dispose(atmosphereDetail)
            atmosphereBroad.setImageDrawable(null)
            atmosphereDetail.setImageDrawable(null)
            atmosphereContainer.visibility = View.GONE
            ambientBackground.visibility = View.VISIBLE
            return
        }
        ambientBackground.visibility = View.GONE
        atmosphereContainer.visibility = View.VISIBLE
        // The detail layer stays hidden until the broad image loads successfully; the transform
        // reset undoes any alpha, scale or filter left from earlier use.
        atmosphereBase.setArtworkMode(true)
        atmosphereTint.setArtworkMode(true)
        atmosphereDetail.visibility = View.GONE
        atmosphereBroad.apply {
            alpha = 1f
            scaleX = 1f
            scaleY = 1f
            colorFilter = null
        }
        atmosphereDetail.setImageDrawable(null)
        // Placeholder and error are both transparent, so a failed load leaves only the base and
        // tint layers visible.
        atmosphereBroad.loadBakedAtmosphere(target.url, AtmosphereScenes.library, 350) {
            placeholder(android.R.color.transparent)
            error(android.R.color.transparent)
            listener(
                onSuccess = { _, _ ->
                    // Ignore results for artwork that has since been replaced.
                    if (renderedAtmosphereArtwork == target) {
                        atmosphereDetail.visibility = View.VISIBLE
                    }
                }
            )
        }
    }
}
