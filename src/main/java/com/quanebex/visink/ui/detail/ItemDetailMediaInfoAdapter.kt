/*
 * Shows media-info panels in a RecyclerView: each card has an uppercase eyebrow, a check mark when
 * the panel is selected, and label/value rows. Each card takes its view id from focusIds by list
 * position and its upward focus target from upFocusId. Because bind writes these position-based
 * and shared values, every bound item is rebound whenever the list or upFocusId changes. A click
 * passes the panel to onSelect, and gaining focus passes the position to onFocus.
 */
package com.quanebex.visink.ui.detail

import android.animation.AnimatorInflater
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.quanebex.visink.R

class ItemDetailMediaInfoAdapter(
    private val focusIds: IntArray,
    private val onSelect: (ItemDetailMediaInfoPanel) -> Unit,
    private val onFocus: (Int) -> Unit,
    private val descriptionPrefix: String = "itemDetail.mediaInfo",
    private val focusAnimatorRes: Int = 0,
    private val panelPaddingTopRes: Int = 0,
    private val panelPaddingBottomRes: Int = 0,
    private val eyebrowTextScaleX: Float = 1f
) : ListAdapter<ItemDetailMediaInfoPanel, ItemDetailMediaInfoAdapter.ViewHolder>(Diff) {

    /**
     * Starts as View.NO_ID, which leaves upward focus to the platform's default search until
     * setUpFocusId is called.
     */
    private var upFocusId: Int = View.NO_ID

    init {
        setHasStableIds(true)
    }

    /**
     * Returns early when the value is unchanged; otherwise it rebinds every position, because each
     * holder copies upFocusId only inside bind.
     */
    fun setUpFocusId(value: Int) {
        if (upFocusId == value) return
        upFocusId = value
        notifyItemRangeChanged(0, itemCount)
    }

    override fun onCurrentListChanged(
        previousList: MutableList<ItemDetailMediaInfoPanel>,
        currentList: MutableList<ItemDetailMediaInfoPanel>
    ) {
        // Position-dependent state is applied in bind, so moved items are rebound as well.
        notifyItemRangeChanged(0, itemCount)
    }

    /**
     * The stable id comes from the hash of the panel's id, which is the same key Diff uses to
     * decide that two items are the same.
     */
    override fun getItemId(position: Int): Long = getItem(position).id.hashCode().toLong()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_detail_media_info_panel, parent, false)
        // Zero means no resource was given for each optional resource argument, since 0 is never a
        // valid resource id.
        if (focusAnimatorRes != 0) {
            view.stateListAnimator = AnimatorInflater.loadStateListAnimator(parent.context, focusAnimatorRes)
        }
        // Only the sides that were given are replaced, and start and end keep the layout's
        // padding. For example, if only the top resource is set, the bottom keeps its layout
        // value.
        if (panelPaddingTopRes != 0 || panelPaddingBottomRes != 0) {
            val paddingStart = view.paddingStart
            val paddingTop = if (panelPaddingTopRes != 0) {
                parent.resources.getDimensionPixelSize(panelPaddingTopRes)
            } else {
                view.paddingTop
            }
            val paddingEnd = view.paddingEnd
            val paddingBottom = if (panelPaddingBottomRes != 0) {
                parent.resources.getDimensionPixelSize(panelPaddingBottomRes)
            } else {
                view.paddingBottom
            }
            view.setPaddingRelative(paddingStart, paddingTop, paddingEnd, paddingBottom)
        }
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Positions past the end of focusIds get a newly generated id on each bind, so those views
        // do not keep the same id from one bind to the next.
        holder.bind(getItem(position), focusIds.getOrNull(position) ?: View.generateViewId(), position)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val eyebrow: TextView = itemView.findViewById(R.id.item_detail_media_panel_eyebrow)
        private val check: ImageView = itemView.findViewById(R.id.item_detail_media_panel_check)
        private val rows: LinearLayout = itemView.findViewById(R.id.item_detail_media_panel_rows)

        fun bind(panel: ItemDetailMediaInfoPanel, focusId: Int, position: Int) {
            itemView.id = focusId
            itemView.nextFocusUpId = upFocusId
            // For example, the default prefix at position 2 gives "itemDetail.mediaInfo.2".
            itemView.contentDescription = "$descriptionPrefix.$position"
            eyebrow.text = panel.eyebrow.uppercase()
            eyebrow.textScaleX = eyebrowTextScaleX
            check.visibility = if (panel.selected) View.VISIBLE else View.GONE
            // Holders are recycled, so the old rows are cleared before the current panel's rows
            // are inflated.
            rows.removeAllViews()
            panel.rows.forEachIndexed { index, row ->
                val rowView = LayoutInflater.from(itemView.context).inflate(R.layout.item_detail_media_info_row, rows, false)
                rowView.findViewById<TextView>(R.id.item_detail_media_row_label).text = row.label
                rowView.findViewById<TextView>(R.id.item_detail_media_row_value).text = row.value
                // Each row except the last shows a divider. With three rows, lastIndex is 2, so
                // rows 0 and 1 show dividers.
                rowView.findViewById<View>(R.id.item_detail_media_row_divider).visibility =
                    if (index < panel.rows.lastIndex) View.VISIBLE else View.GONE
                rows.addView(rowView)
            }
            itemView.setOnClickListener { onSelect(panel) }
            // The listener keeps the position from bind time, and the full rebind on each list
            // change keeps that value current.
            itemView.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    onFocus(position)
                }
            }
        }
    }

    /**
     * Items count as the same when their ids match, and their contents count as the same when the
     * panel's equals returns true.
     */
    private object Diff : DiffUtil.ItemCallback<ItemDetailMediaInfoPanel>() {
        override fun areItemsTheSame(oldItem: ItemDetailMediaInfoPanel, newItem: ItemDetailMediaInfoPanel): Boolean =
            oldItem.id == newItem.id

        override fun areContentsTheSame(oldItem: ItemDetailMediaInfoPanel, newItem: ItemDetailMediaInfoPanel): Boolean =
            oldItem == newItem
    }
}
