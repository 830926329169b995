package com.quanebex.visink.ui.detail

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.annotation.DimenRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.quanebex.visink.core.detail.ItemDetailKind
import com.quanebex.visink.core.detail.ItemDetailMediaSource

class ItemDetailActivity : AppCompatActivity() {

    /**
     * Data class equality compares all five fields, with the source list compared element by
     * element.
     */
    private data class MediaInfoRenderKey(
        val kind: ItemDetailKind,
        val sources: List<ItemDetailMediaSource>,
        val selectedSourceId: String?,
        val selectedAudioStreamIndex: Int?,
        val selectedSubtitleStreamIndex: Int?,
    )

    private fun fontLineHeight(textSizeRes: Int, fontRes: Int): Int {
        val paint = Paint()
        paint.typeface = ResourcesCompat.getFont(this, fontRes)
        paint.textSize = resources.getDimension(textSizeRes)
        val metrics = paint.fontMetricsInt
        /**
         * Top/bottom can reach beyond ascent/descent for tall glyphs, so the larger span is kept;
         * the floor of 1 keeps the height positive even when a font reports zero metrics.
         */
        return maxOf(metrics.bottom - metrics.top, metrics.descent - metrics.ascent).coerceAtLeast(1)
    }

    private fun applyStripRowHeight(row: RecyclerView, grownRow: Int) {
        val lp = row.layoutParams
        // Assigning layoutParams requests a new layout, so it is only reassigned when the height
        // actually changes.
        if (lp.height != grownRow) {
            lp.height = grownRow
            row.layoutParams = lp
        }
        if (row.minimumHeight != grownRow) {
            row.minimumHeight = grownRow
        }
        // The height is pinned above, so adapter changes cannot resize the row.
        row.setHasFixedSize(true)
    }

    private fun dimen(@DimenRes id: Int): Int = resources.getDimensionPixelSize(id)

    companion object {
        const val EXTRA_ITEM_ID = "item_detail_item_id"
        const val EXTRA_ITEM_TYPE = "item_detail_kind"

        // The kind travels as a plain string, so readers of EXTRA_ITEM_TYPE must match "series"
        // and "movie" exactly.
        fun seriesIntent(context: Context, itemId: String): Intent =
            Intent(context, ItemDetailActivity::class.java)
                .putExtra(EXTRA_ITEM_ID, itemId)
                .putExtra(EXTRA_ITEM_TYPE, "series")

        fun movieIntent(context: Context, itemId: String): Intent =
            Intent(context, ItemDetailActivity::class.java)
                .putExtra(EXTRA_ITEM_ID, itemId)
                .putExtra(EXTRA_ITEM_TYPE, "movie")
    }

    // Walks up the view tree until the parent is found or the chain ends.
    private fun View.isDescendantOf(parent: ViewGroup): Boolean {
        // The walk starts at this view, so a view counts as its own descendant.
        var current: View? = this
        while (current != null) {
            if (current === parent) return true
            current = current.parent as? View
        }
        return false
    }

    private fun Int.isConfirmKey(): Boolean =
        this == KeyEvent.KEYCODE_DPAD_CENTER
            || this == KeyEvent.KEYCODE_ENTER
            || this == KeyEvent.KEYCODE_NUMPAD_ENTER
}
