package com.quanebex.visink.ui.library

import android.annotation.SuppressLint
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.quanebex.visink.R
import com.quanebex.visink.core.library.LibraryBrowseSettings
import com.quanebex.visink.core.library.LibraryContentFilter
import com.quanebex.visink.core.library.LibraryFilter
import com.quanebex.visink.core.library.LibraryFlowState
import kotlinx.coroutines.launch

class LibraryCategoryActivity : AppCompatActivity() {

    private lateinit var sortBtn: TextView
    private lateinit var grid: LibraryCategoryGridView
    private lateinit var errorRetry: TextView
    private lateinit var libraryFlow: LibraryFlowState
    private lateinit var chipRow: ChipFlowLayout
    private lateinit var settings: LibraryBrowseSettings
    private val chipViews = mutableListOf<TextView>()
    private lateinit var chipDefs: List<ChipDef>
    private var usesLegacyFlow = false

    @SuppressLint("SetTextI18n")
    private fun configureProductionSortTrigger() {
        sortBtn.layoutParams =
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                resources.getDimensionPixelSize(R.dimen.libcat_chip_height),
            )
        sortBtn.background = ContextCompat.getDrawable(this, R.drawable.libcat_chip_background)
        sortBtn.setTextColor(ContextCompat.getColorStateList(this, R.color.libcat_chip_text_color))
        sortBtn.setPadding(
            resources.getDimensionPixelSize(R.dimen.libcat_chip_padding_h),
            0,
            resources.getDimensionPixelSize(R.dimen.libcat_chip_padding_h),
            0,
        )
        // 尺寸资源为 px，换算成 sp 后设置字号
        sortBtn.textSize = resources.getDimension(R.dimen.libcat_chip_text_size) /
            resources.displayMetrics.scaledDensity
        sortBtn.setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.ic_lib_sort_toolbar,
            0,
            R.drawable.ic_lib_chevron_down,
            0,
        )
        sortBtn.compoundDrawablePadding = resources.getDimensionPixelSize(R.dimen.libcat_sort_icon_gap)
        sortBtn.gravity = Gravity.CENTER
    }

    private fun wireEmptyActions() {
        errorRetry.setOnClickListener { retryLibraryFromStatus() }
    }

    private fun requestSelectedFilterChipFocus(filter: LibraryContentFilter) {
        // The grid returns to its first page before focus moves to the chip row.
        grid.resetToPageOrigin()
        // Posted so the lookup runs after the chip row's pending layout; if no view has that id,
        // the call is skipped.
        chipRow.post { chipRow.findViewById<View>(selectedFilterChipId(filter))?.requestFocus() }
    }

    private fun selectedFilterChipId(filter: LibraryContentFilter): Int = when (filter) {
        LibraryContentFilter.All -> R.id.libcat_chip_all
        LibraryContentFilter.Unwatched -> R.id.libcat_chip_unplayed
        LibraryContentFilter.Resumable -> R.id.libcat_chip_resumable
    }

    private fun retryLibraryFromStatus() {
        if (usesLegacyFlow) {
            // The legacy retry drops back to the All filter, redraws the chips to match, then
            // reloads from the first page.
            settings = settings.copy(filter = LibraryFilter.All)
            renderChips()
            loadPage(reset = true)
        } else {
            // Launched in lifecycleScope, so a retry in flight is cancelled when the activity is
            // destroyed.
            lifecycleScope.launch { libraryFlow.retry() }
        }
    }

    /**
     * List order is display order. Ids must stay unique because chips are found by id.
     */
    private fun buildChipDefs(): List<ChipDef> = listOf(
        ChipDef(getString(R.string.library_filter_all), LibraryFilter.All, false, R.id.libcat_chip_all),
        ChipDef(getString(R.string.library_filter_unplayed), LibraryFilter.Unplayed, false, R.id.libcat_chip_unplayed),
        ChipDef(getString(R.string.library_chip_continue), null, false, R.id.libcat_chip_continue),
        ChipDef(getString(R.string.library_chip_4k), null, false, R.id.libcat_chip_4k),
        ChipDef(getString(R.string.library_chip_hdr), null, false, R.id.libcat_chip_hdr),
        ChipDef(getString(R.string.library_chip_subtitles), null, false, R.id.libcat_chip_subtitle),
        ChipDef(getString(R.string.library_chip_filter), null, true, R.id.libcat_chip_filter_more),
    )

    @SuppressLint("SetTextI18n")
    private fun renderChips() {
        // Both are cleared together so chipViews always mirrors the row's children.
        chipRow.removeAllViews()
        chipViews.clear()
        for (def in chipDefs) {
            // Not attached here; the chip is added explicitly below, after it is configured.
            val chip = (LayoutInflater.from(this)
                .inflate(R.layout.item_libcat_chip, chipRow, false) as TextView)
            // The id comes from the definition so findViewById can locate the chip after each
            // rebuild.
            chip.id = def.rid
            chip.text = if (def.ghost) "  " + def.label else def.label
            // Only chips with a real filter can show as selected; chips with a null filter never
            // do.
            chip.isSelected = def.filter != null && def.filter == settings.filter
            if (def.ghost) {
                // 预留 chip：弱化背景并带加号图标
                chip.background = ContextCompat.getDrawable(this, R.drawable.library_chip_ghost_background)
                chip.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lib_plus, 0, 0, 0)
                chip.compoundDrawablePadding = resources.getDimensionPixelSize(R.dimen.libcat_chip_plus_gap)
            }
            chip.setOnClickListener {
                when {
                    // 有真实筛选的 chip：切换筛选并从首页重新加载
                    def.filter != null -> {
                        settings = settings.copy(filter = def.filter)
                        // The whole row is rebuilt so the selection state follows the new filter;
                        // a bare reload would leave the old chip marked.
                        renderChips()
                        loadPage(reset = true)
                    }
                    // 其余 chip 暂无筛选功能，仅提示
                    def.ghost -> toast(R.string.library_filter_pending_toast)
                    else -> toast(R.string.library_filter_pending_toast)
                }
            }
            chipRow.addView(chip)
            chipViews.add(chip)
        }
    }

}
