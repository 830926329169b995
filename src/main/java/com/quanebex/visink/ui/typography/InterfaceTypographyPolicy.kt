/*
 * Classifies interface views by resource name into sizing behaviours: text-box policy, art
 * surface, width mode, height growth, scale cap, ellipsis and single-line rules. Each public query
 * first strips everything up to the last slash, then checks fixed name sets. For content lines it
 * also checks suffix patterns and prefix-plus-tail patterns. The checks run in a fixed order, so
 * FROZEN_NAMES wins over content-line matching. growsHeight consults the frozen, art, chrome,
 * container and content rules in turn. Nothing changes after initialization.
 */
package com.quanebex.visink.ui.typography

/** 界面文字策略：按资源名白名单与前后缀匹配。 */
object InterfaceTypographyPolicy {
    /**
     * forName maps these names to FrozenDesignBox, and growsHeight never grows them.
     */
    private val FROZEN_NAMES = setOf(
        "home_title",
        "home_title_block",
        "home_description",
        "home_hero_column",
        "home_actions_row",
        "action_primary",
        "action_restart",
        "home_progress_group",
        "recent_card",
        "recent_card_primary",
        "recent_card_secondary",
        "search_input_container",
        "search_input_content",
        "search_recent_row",
        "home_primary_topnav",
        "settings_primary_topnav",
        "primary_topnav",
    )

    /** 允许省略号的画布槽位。 */
    private val CANVAS_SLOT_ELLIPSIS_NAMES = setOf(
        "home_title",
        "home_description",
    )

    /**
     * Read only by usesFontLineSpacing.
     */
    private val FONT_LINE_SPACING_NAMES = setOf(
        "home_title",
    )

    /** 随文字增高的容器。 */
    private val GROW_CONTAINER_NAMES = setOf(
        "settings_title_block",
        "settings_rail_general",
        "settings_rail_appearance",
        "settings_rail_playback",
        "settings_rail_about",
        "settings_rail_account",
        "libcat_title_row",
        "detail_section_similar_header",
        "search_scope_tabs",
    )

    /**
     * In growsHeight, a name that grows as a container or wraps its width also grows in height
     * only if it is listed here or starts with "settings_".
     */
    private val HEIGHT_GROW_WRAP_NAMES = setOf(
        "settings_title",
    )

    /**
     * These always grow in height unless they are frozen or art surfaces, because this check comes
     * before the container and wrap rules. For example, search_scope_name grows even though it
     * also wraps its width.
     */
    private val HEIGHT_GROW_CHROME_NAMES = setOf(
        "libcat_eyebrow",
        "search_scope_name",
        "search_scope_actor",
        "player_position_label",
        "player_download_speed",
        "player_remaining_label",
        "player_feature_backend_badge",
        "player_media_info_now_playing",
        "player_media_info_version_title",
        "player_media_info_version_detail",
        "account_menu_signout_body",
    )

    /**
     * Matched as substrings, and only in the last fallback of growsHeight. For example, a
     * "settings_" name containing "toggle" does not grow.
     */
    private val HEIGHT_GROW_BLOCKLIST = listOf(
        "topnav",
        "avatar",
        "clock",
        "backdrop",
        "toggle",
    )

    /**
     * textScaleCap gives these names a cap of 1, so their effective scale never exceeds 1.
     */
    private val RECENT_CARD_TEXT_NAMES = setOf(
        "recent_host",
        "recent_url",
        "recent_last_user",
        "recent_backup_count",
        "recent_time",
    )

    /**
     * Content lines listed here are exempt from keepsSingleLine.
     */
    private val MULTILINE_CONTENT_NAMES = setOf(
        "person_detail_biography",
        "detail_overview",
        "person_film_title",
        "player_nextup_synopsis",
        "player_error_message",
        "player_error_detail",
        "player_status",
    )

    /** 内容文案行：可省略号，除多行内容外保持单行。 */
    private val CONTENT_LINE_NAMES = setOf(
        "home_meta",
        "home_progress_start",
        "recent_host",
        "recent_url",
        "recent_last_user",
        "recent_backup_count",
        "recent_time",
        "card_overlay_title",
        "card_title",
        "card_subtitle",
        "card_meta",
        "library_card_overlay_title",
        "libcat_overlay_title",
        "libcat_title",
        "search_art_title_text",
        "search_card_sub",
        "search_all_art_title",
        "search_all_card_meta",
        "mine_recent_title",
        "mine_recent_subtitle",
        "mine_person_name",
        "person_film_title",
        "person_detail_biography",
        "person_detail_filmography_summary",
        "cast_character",
        "cast_name",
        "cast_function",
        "detail_title",
        "detail_overview",
        "detail_meta",
        "detail_breadcrumb",
        "detail_progress_label",
        "player_title",
        "player_subtitle",
        "player_nextup_title",
        "player_nextup_preview_title",
        "player_nextup_synopsis",
        "player_media_info_title",
        "player_error_message",
        "player_error_detail",
        "player_status",
        "settings_subtitle_slider_min",
        "settings_subtitle_slider_max",
        "player_subtitle_scale_min",
        "player_subtitle_scale_max",
    )

    /**
     * Any name ending with one of these is a content line. For example, "home_card_title" matches.
     */
    private val CONTENT_LINE_SUFFIXES = listOf(
        "_overlay_title",
        "_card_title",
        "_card_subtitle",
        "_card_meta",
        "_card_sub",
        "_film_title",
        "_episode_title",
        "_art_title",
        "_art_title_text",
    )

    /**
     * A prefix counts only together with a tail from CONTENT_LINE_PREFIX_TAILS. For example,
     * "cast_role" matches, while "detail_action_primary" does not.
     */
    private val CONTENT_LINE_PREFIXES = listOf(
        "mine_",
        "cast_",
        "person_",
        "detail_",
        "player_nextup_",
    )

    /**
     * "person_detail_filmography_summary" ends in "_summary", which is not a tail here, so it
     * counts only because CONTENT_LINE_NAMES lists it.
     */
    private val CONTENT_LINE_PREFIX_TAILS = listOf(
        "_title",
        "_subtitle",
        "_name",
        "_meta",
        "_overview",
        "_breadcrumb",
        "_character",
        "_function",
        "_role",
    )

    /**
     * Frozen names are checked before content lines, and everything else falls to GrowChrome. For
     * example, "detail_title" gives GrowContentLine and "settings_title" gives GrowChrome.
     */
    fun forName(name: String): InterfaceTextBoxPolicy {
        val id = resourceName(name)
        if (id in FROZEN_NAMES) return InterfaceTextBoxPolicy.FrozenDesignBox
        if (isContentLineName(id)) return InterfaceTextBoxPolicy.GrowContentLine
        return InterfaceTextBoxPolicy.GrowChrome
    }

    /**
     * A name matches on an exact name, a suffix, or a contained part. For example,
     * "home_backdrop_scrim" matches through "backdrop".
     */
    fun isArtSurfaceName(name: String): Boolean {
        val id = resourceName(name)
        return id in ART_SURFACE_NAMES ||
            ART_SURFACE_SUFFIXES.any { id.endsWith(it) } ||
            ART_SURFACE_PARTS.any { id.contains(it) }
    }

    private val ART_SURFACE_NAMES = setOf(
        "card_art",
        "card_image",
        "home_logo",
        "home_hero_image",
        "item_detail_card_surface",
    )

    private val ART_SURFACE_SUFFIXES = listOf(
        "_image",
        "_art",
        "_poster",
        "_skeleton",
        "_halo",
        "_shade",
        "_progress",
    )

    private val ART_SURFACE_PARTS = listOf(
        "backdrop",
        "atmosphere",
    )

    /**
     * Read only by scalesWidth.
     */
    private val WIDTH_SCALE_NAMES = setOf(
        "player_panel_card",
        "player_playback_rate_panel",
    )

    /**
     * wrapsWidth also accepts any name starting with "item_detail_season_".
     */
    private val WIDTH_WRAP_NAMES = setOf(
        "settings_title",
        "search_scope_toggle",
        "search_scope_tabs",
        "search_scope_name",
        "search_scope_actor",
        "libcat_sort_btn",
        "brand_row",
        "primary_brand",
        "libcat_brand",
        "item_detail_clock",
        "person_detail_favorite",
        "person_detail_search",
        "person_detail_loading_favorite",
        "person_detail_loading_search",
        "mine_filter_all",
        "mine_filter_movie",
        "mine_filter_series",
        "mine_filter_episode",
    )

    /**
     * Read only by fillsParentWidth.
     */
    private val WIDTH_FILL_NAMES = setOf(
        "detail_meta",
    )

    fun scalesWidth(name: String): Boolean = resourceName(name) in WIDTH_SCALE_NAMES

    fun wrapsWidth(name: String): Boolean {
        val id = resourceName(name)
        return id in WIDTH_WRAP_NAMES || id.startsWith("item_detail_season_")
    }

    fun fillsParentWidth(name: String): Boolean = resourceName(name) in WIDTH_FILL_NAMES

    fun isFrozenSlot(name: String): Boolean = resourceName(name) in FROZEN_NAMES

    /**
     * Also matches any "settings_" name ending in "_row", such as "settings_language_row".
     */
    fun growsContainer(name: String): Boolean {
        val id = resourceName(name)
        return id in GROW_CONTAINER_NAMES || (id.startsWith("settings_") && id.endsWith("_row"))
    }

    fun growsHeight(name: String): Boolean {
        val id = resourceName(name)
        // This guard comes first, so a frozen or art name never grows even if a later rule lists
        // it.
        if (isFrozenSlot(id) || isArtSurfaceName(id)) return false
        if (id in HEIGHT_GROW_CHROME_NAMES) return true
        // For example, "search_scope_tabs" is a container that does not grow, while
        // "settings_rail_general" grows.
        if (growsContainer(id) || wrapsWidth(id)) return id in HEIGHT_GROW_WRAP_NAMES || id.startsWith("settings_")
        if (isContentLineName(id)) return true
        if (id == "section_title" || id.endsWith("_section_title")) return true
        // Remaining "settings_" names grow unless they contain a blocklisted part. Every other
        // name does not grow.
        return id.startsWith("settings_") && HEIGHT_GROW_BLOCKLIST.none { block -> id.contains(block) }
    }

    /** 全局缩放经钳制后，再受 [textScaleCap] 限制。 */
    fun effectiveScale(name: String, appScale: Float): Float {
        // The scale is clamped first and the cap is applied after. For example, an app scale of
        // 1.4 gives 1 for "recent_time" and 1.4 for names without a cap.
        val shared = InterfaceLayoutMetrics.clampScale(appScale)
        val cap = textScaleCap(name) ?: return shared
        return minOf(shared, cap)
    }

    /** 最近卡片文字的缩放上限；其余名称无上限。 */
    fun textScaleCap(name: String): Float? {
        val id = resourceName(name)
        return when {
            id in RECENT_CARD_TEXT_NAMES -> InterfaceLayoutMetrics.CANVAS_SLOT_TEXT_SCALE
            else -> null
        }
    }

    fun allowsEllipsis(name: String): Boolean {
        val id = resourceName(name)
        // home_title and home_description are not content lines, so this set alone gives them
        // ellipsis.
        if (id in CANVAS_SLOT_ELLIPSIS_NAMES) return true
        return isContentLineName(id)
    }

    fun keepsSingleLine(name: String): Boolean {
        val id = resourceName(name)
        // The multiline check comes first. For example, "detail_overview" is a content line but is
        // not kept to one line.
        if (id in MULTILINE_CONTENT_NAMES) return false
        return isContentLineName(id)
    }

    fun usesFontLineSpacing(name: String): Boolean = resourceName(name) in FONT_LINE_SPACING_NAMES

    /**
     * Expects a name that resourceName has already stripped.
     */
    private fun isContentLineName(name: String): Boolean {
        if (name in CONTENT_LINE_NAMES) return true
        if (CONTENT_LINE_SUFFIXES.any { suffix -> name.endsWith(suffix) }) return true
        return CONTENT_LINE_PREFIXES.any { prefix ->
            name.startsWith(prefix) && CONTENT_LINE_PREFIX_TAILS.any { tail -> name.endsWith(tail) }
        }
    }

    private fun resourceName(raw: String): String = raw.substringAfterLast('/')
}
