package com.quanebex.visink.ui.detail

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Lifecycle
import com.quanebex.visink.R
import com.quanebex.visink.core.detail.ItemDetailFocusTarget
import com.quanebex.visink.core.detail.ItemDetailKind
import com.quanebex.visink.core.detail.ItemDetailTrackKind
import com.quanebex.visink.core.detail.ItemDetailTrackSheet
import com.quanebex.visink.core.detail.ItemDetailUiState
import com.quanebex.visink.ui.typography.AppTypography

class ItemDetailActivity : AppCompatActivity() {
    private lateinit var root: FrameLayout
    private lateinit var version: TextView
    private lateinit var subtitle: TextView
    private lateinit var audio: TextView
    private lateinit var actionFocusHalo: ItemDetailFocusHaloView
    private var trackPopup: AppCompatDialog? = null
    private var trackPopupKind: ItemDetailTrackKind? = null
    private var dismissingTrackPopup = false
    private var trackPopupAttachRetryPending = false

    private fun syncTrackPopup(state: ItemDetailUiState) {
        val sheet = state.trackSheet
        if (sheet == null) {
            if (trackPopup?.isShowing == true) dismissTrackPopup(focusFor(trackPopupKind))
            return
        }
        val anchor = trackButton(sheet.kind)
        // The popup is only shown once the anchor button has a window token and the activity is at
        // least STARTED. Until then a single delayed retry is queued.
        if (!anchor.isAttachedToWindow || anchor.windowToken == null ||
            !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        ) {
            // The flag keeps repeated syncs from stacking several delayed retries. At most one is
            // pending at a time.
            if (!trackPopupAttachRetryPending) {
                trackPopupAttachRetryPending = true
                root.postDelayed({
                    trackPopupAttachRetryPending = false
                    if (!isFinishing && !isDestroyed) {
                        // The retry reads the current state rather than the captured one, so a
                        // sheet closed in the meantime is not reopened.
                        syncTrackPopup(viewModel.state.value)
                    }
                }, 50)
            }
            return
        }
        // An already visible popup of the same kind is kept as is. Any other kind goes through
        // showTrackPopup, which tears down the old one first.
        if (trackPopup?.isShowing == true && trackPopupKind == sheet.kind) return
        showTrackPopup(sheet)
    }

    private fun showTrackPopup(sheet: ItemDetailTrackSheet) {
        // Passing null closes any previous popup without moving focus, since focus is placed on a
        // row below.
        dismissTrackPopup(null)
        val anchor = trackButton(sheet.kind)
        val panelWidth = dimen(R.dimen.item_detail_track_panel_width)
        val maxPanelHeight = dimen(R.dimen.item_detail_track_max_height)
        val mediaSemibold = ResourcesCompat.getFont(this, R.font.inter_semibold)
        val panel = LinearLayout(this).apply {
            id = R.id.item_detail_track_panel
            orientation = LinearLayout.VERTICAL
            setPadding(0, 0, 0, dimen(R.dimen.item_detail_track_panel_inset))
            isFocusable = true
            isFocusableInTouchMode = true
        }
        val trackPopupHeader = LinearLayout(this).apply {
            id = R.id.item_detail_track_panel_header
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dimen(R.dimen.item_detail_track_header_height),
            )
            gravity = Gravity.CENTER_VERTICAL
            orientation = LinearLayout.HORIZONTAL
            setPadding(dp(7), 0, dp(7), 0)
            isFocusable = false
        }
        val trackHeaderIcon = ImageView(this).apply {
            id = R.id.item_detail_track_panel_icon
            layoutParams = LinearLayout.LayoutParams(dp(17), dp(17))
            background = getDrawable(R.drawable.item_detail_track_header_icon_background)
            setPadding(dp(4), dp(4), dp(4), dp(4))
            setImageResource(when (sheet.kind) {
                ItemDetailTrackKind.Version -> R.drawable.ic_item_detail_version
                ItemDetailTrackKind.Subtitle -> R.drawable.ic_item_detail_subtitle
                ItemDetailTrackKind.Audio -> R.drawable.ic_item_detail_audio
            })
            imageTintList = AppCompatResources.getColorStateList(this@ItemDetailActivity, R.color.item_detail_fg2)
        }
        val trackHeaderTexts = LinearLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f,
            ).apply { marginStart = dp(6) }
            orientation = LinearLayout.VERTICAL
        }
        val trackHeaderLabel = TextView(this).apply {
            id = R.id.item_detail_track_panel_label
            includeFontPadding = false
            ellipsize = TextUtils.TruncateAt.END
            maxLines = 1
            typeface = mediaSemibold
            setTextColor(getColor(R.color.item_detail_fg3))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 5.5f)
            text = trackKindLabel(sheet.kind)
        }
        trackHeaderTexts.addView(trackHeaderLabel)
        val trackHeaderValue = TextView(this).apply {
            id = R.id.item_detail_track_panel_value
            includeFontPadding = false
            typeface = mediaSemibold
            ellipsize = TextUtils.TruncateAt.END
            maxLines = 1
            setTextColor(getColor(R.color.item_detail_fg1))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 7.5f)
            // With no selected option the header value stays empty.
            val selectedOption = sheet.options.firstOrNull { it.selected }
            text = selectedOption?.title ?: ""
        }
        trackHeaderTexts.addView(trackHeaderValue)
        trackPopupHeader.addView(trackHeaderIcon)
        trackPopupHeader.addView(trackHeaderTexts)
        panel.addView(trackPopupHeader)
        val panelInset = dimen(R.dimen.item_detail_track_panel_inset)
        panel.addView(Space(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dimen(R.dimen.item_detail_track_panel_inset),
            )
        })
        var selectedRow: View? = null
        sheet.options.forEachIndexed { index, option ->
            val row = FrameLayout(this).apply {
                // Rows beyond the size of TRACK_OPTION_IDS get View.NO_ID.
                id = TRACK_OPTION_IDS.getOrElse(index) { View.NO_ID }
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dimen(R.dimen.item_detail_track_row_height),
                ).apply {
                    marginStart = panelInset
                    marginEnd = panelInset
                    if (index > 0) topMargin = dimen(R.dimen.item_detail_track_row_gap)
                }
                isFocusable = true
                isClickable = true
                isSelected = option.selected
                // Blank parts are dropped, so a title "English" with a blank subtitle reads just
                // "English".
                contentDescription = listOf(option.title, option.subtitle)
                    .filter { it.isNotBlank() }
                    .joinToString("\n")
                setOnClickListener { viewModel.selectTrackOption(option.id) }
                clipChildren = false
            }
            val rowContent = LinearLayout(this).apply {
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dimen(R.dimen.item_detail_track_row_surface_height),
                ).apply {
                    topMargin = dimen(R.dimen.item_detail_track_row_surface_top)
                }
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(7), 0, dp(7), 0)
                background = getDrawable(R.drawable.item_detail_track_row_background)
                // Child views mirror the row's focused and selected state, so their state-list
                // backgrounds and colours follow the row.
                isDuplicateParentStateEnabled = true
                isSelected = option.selected
            }
            val rowTexts = LinearLayout(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f,
                )
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_VERTICAL
                isDuplicateParentStateEnabled = true
            }
            val titleView = TextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                )
                includeFontPadding = false
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                typeface = mediaSemibold
                setTextColor(AppCompatResources.getColorStateList(
                    this@ItemDetailActivity,
                    R.color.item_detail_track_row_text,
                ))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 7f)
                text = option.title
                isDuplicateParentStateEnabled = true
            }
            rowTexts.addView(titleView)
            val subtitleView = TextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = dp(2) }
                includeFontPadding = false
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                typeface = mediaSemibold
                setTextColor(AppCompatResources.getColorStateList(
                    this@ItemDetailActivity,
                    R.color.item_detail_track_row_subtitle_text,
                ))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 5.5f)
                // A blank subtitle still holds one invisible space, so every row keeps the same
                // two-line height.
                text = option.subtitle.ifBlank { " " }
                alpha = if (option.subtitle.isBlank()) 0f else 1f
                isDuplicateParentStateEnabled = true
            }
            rowTexts.addView(subtitleView)
            rowContent.addView(rowTexts)
            val checkView = TextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(dp(6), ViewGroup.LayoutParams.MATCH_PARENT).apply {
                    marginStart = dp(6)
                }
                includeFontPadding = false
                gravity = Gravity.CENTER
                typeface = mediaSemibold
                setTextColor(AppCompatResources.getColorStateList(
                    this@ItemDetailActivity,
                    R.color.item_detail_track_row_text,
                ))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 6f)
                text = "✓"
                // The check mark is always laid out and only hidden by alpha, so title widths
                // match across rows.
                alpha = if (option.selected) 1f else 0f
                isDuplicateParentStateEnabled = true
            }
            rowContent.addView(checkView)
            row.addView(rowContent)
            if (option.selected) selectedRow = row
            panel.addView(row)
        }
        AppTypography.applyTo(panel)
        // Back or Escape while the panel has focus closes the sheet in the view model and moves
        // focus to the target it returns.
        panel.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && (
                    keyCode == KeyEvent.KEYCODE_BACK ||
                        keyCode == KeyEvent.KEYCODE_ESCAPE
                    )
            ) {
                dismissTrackPopup(viewModel.closeTrackSheet())
                true
            } else false
        }
        // The panel is measured at its exact width with the height capped at the maximum. The
        // result sizes the dialog window before it is shown.
        panel.measure(
            View.MeasureSpec.makeMeasureSpec(panelWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(maxPanelHeight, View.MeasureSpec.AT_MOST),
        )
        val panelHeight = panel.measuredHeight

        val frost = ItemDetailTrackGlassPanel(this)
        frost.setFrost(
            if (kind == ItemDetailKind.Series) {
                R.drawable.item_detail_track_panel_background_series
            } else {
                R.drawable.item_detail_track_panel_background_movie
            },
        )
        frost.attachContent(panel)

        // How far the panel is shifted left of the anchor button.
        val panelStartOverlap = dp(67) -
            if (kind == ItemDetailKind.Movie) dp(1) else 0
        actionFocusHalo.hide()
        listOf(version, subtitle, audio).forEach { it.isSelected = it === anchor }
        trackPopupKind = sheet.kind
        val dialog = AppCompatDialog(this, R.style.Theme_VisInk_TrackPanel)
        dialog.setCancelable(true)
        // Only the back key cancels the dialog. Touches outside the panel leave it open.
        dialog.setCanceledOnTouchOutside(false)
        // This runs on every dismissal. If the popup was not closed through dismissTrackPopup and
        // the view model still holds a sheet (for example after a cancel), the sheet is closed
        // there too so state and UI agree.
        dialog.setOnDismissListener {
            frost.unbindHostWindow()
            if (!dismissingTrackPopup && viewModel.state.value.trackSheet != null) {
                requestFocusTarget(viewModel.closeTrackSheet())
            }
            trackPopup = null
            trackPopupKind = null
            listOf(version, subtitle, audio).forEach { it.isSelected = false }
        }
        dialog.setContentView(frost, ViewGroup.LayoutParams(panelWidth, panelHeight))
        // Creating the dialog first lets the window attributes set in positionTrackDialog apply
        // before show.
        dialog.create()
        positionTrackDialog(dialog, anchor, panelWidth, panelHeight, -panelStartOverlap)
        trackPopup = dialog
        dialog.show()
        // The glass panel is bound to the dialog window only after show, and it is unbound in the
        // dismiss listener.
        dialog.window?.let(frost::bindHostWindow)

        (selectedRow ?: panel.getChildAt(2))?.let { focus ->
            focus.requestFocus()
            // The second request after posting covers the case where the dialog window has not
            // taken focus yet when the first one runs.
            focus.post { focus.requestFocus() }
        }
    }

    private fun positionTrackDialog(
        dialog: AppCompatDialog,
        anchor: View,
        panelWidth: Int,
        panelHeight: Int,
        panelStartOverlap: Int,
    ) {
        val anchorLocation = IntArray(2)
        anchor.getLocationOnScreen(anchorLocation)
        // Without a window the dialog is left at its default position.
        val window = dialog.window ?: return
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.setLayout(panelWidth, panelHeight)
        window.setGravity(Gravity.TOP or Gravity.START)
        val attributes = window.attributes
        // Place the panel just above the anchor button.
        attributes.x = anchorLocation[0] + panelStartOverlap
        // Example: anchor top at 500px, panel height 200px, dp(6) = 6px gives y = 294, a 6dp gap
        // above the button.
        attributes.y = anchorLocation[1] - panelHeight - dp(6)
        attributes.width = panelWidth
        attributes.height = panelHeight
        attributes.dimAmount = 0f
        // The dim amount and the FLAG_DIM_BEHIND flag are both cleared so the screen behind stays
        // undimmed.
        attributes.flags = attributes.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND.inv()
        window.attributes = attributes
        // Re-apply the size after the attributes have been set.
        window.setLayout(panelWidth, panelHeight)
    }

    private fun trackKindLabel(kind: ItemDetailTrackKind) = getString(
        when (kind) {
            ItemDetailTrackKind.Version -> R.string.item_detail_version
            ItemDetailTrackKind.Subtitle -> R.string.item_detail_subtitle
            ItemDetailTrackKind.Audio -> R.string.item_detail_audio
        },
    )

    private fun dismissTrackPopup(target: ItemDetailFocusTarget?) {
        // Cleanup below runs even when no popup is showing. The flag lets the dismiss listener
        // tell this path from a user cancel.
        trackPopup?.takeIf { it.isShowing }?.let {
            dismissingTrackPopup = true
            it.dismiss()
            dismissingTrackPopup = false
        }
        trackPopup = null
        trackPopupKind = null
        listOf(version, subtitle, audio).forEach { it.isSelected = false }
        requestFocusTarget(target)
    }

}
