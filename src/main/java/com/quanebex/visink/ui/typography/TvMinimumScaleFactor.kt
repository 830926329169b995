/*
 * Gives a TextView's minimum text scale factor. A Number stored under the typography tag key wins,
 * otherwise the view id is looked up in a fixed table, and otherwise the result is null, meaning
 * no minimum. Several ids share one constant, so related views, such as both ends of a subtitle
 * slider, shrink to the same limit.
 */
package com.quanebex.visink.ui.typography

import android.widget.TextView
import com.quanebex.visink.R

/**
 * 文字的最小缩放倍率：优先取视图标签，否则按视图 id 查表。
 */
object TvMinimumScaleFactor {
    const val SUBTITLE_SLIDER_ENDPOINT = 0.75f

    const val ACCOUNT_SIGNOUT = 0.7f

    const val LIBRARY_TITLE = 0.55f

    const val HOME_HERO_TITLE = 0.8f

    const val PROGRESS_TIME = 0.8f

    const val DETAIL_ACTION = 0.84f

    const val DETAIL_META = 0.82f

    const val DETAIL_ERROR = 0.82f

    const val PLAYER_PANEL_ROW = 0.82f

    const val DETAIL_MEDIA_VALUE = 0.78f

    /**
     * The table is built once, and ids missing from it give null.
     */
    private val factorsById: Map<Int, Float> = buildMap {
        put(R.id.libcat_title, LIBRARY_TITLE)
        put(R.id.home_title, HOME_HERO_TITLE)
        put(R.id.home_progress_start, PROGRESS_TIME)
        put(R.id.detail_action_primary, DETAIL_ACTION)
        put(R.id.detail_action_replay, DETAIL_ACTION)
        put(R.id.detail_meta, DETAIL_META)
        put(R.id.detail_progress_label, PROGRESS_TIME)
        put(R.id.item_detail_error_message, DETAIL_ERROR)
        put(R.id.item_detail_media_row_value, DETAIL_MEDIA_VALUE)
        put(R.id.player_panel_row_label, PLAYER_PANEL_ROW)
        put(R.id.player_panel_row_sub, PLAYER_PANEL_ROW)
        put(R.id.account_menu_signout_confirm, ACCOUNT_SIGNOUT)
        put(R.id.account_menu_signout_cancel, ACCOUNT_SIGNOUT)
        put(R.id.player_subtitle_scale_min, SUBTITLE_SLIDER_ENDPOINT)
        put(R.id.player_subtitle_scale_max, SUBTITLE_SLIDER_ENDPOINT)
        put(R.id.settings_subtitle_slider_min, SUBTITLE_SLIDER_ENDPOINT)
        put(R.id.settings_subtitle_slider_max, SUBTITLE_SLIDER_ENDPOINT)
    }

    /**
     * A tag that is not a Number, such as a String, is ignored and the id lookup is used instead.
     */
    fun of(textView: TextView): Float? = (textView.getTag(R.id.tag_app_typography_minimum_scale_factor) as? Number)?.toFloat()
        ?: forId(textView.id)

    fun forId(id: Int): Float? = factorsById[id]
}
