package com.quanebex.visink;

/**
 * Generated resource-identifier class. Nested classes group resource ids for views,
 * tags, layouts, mipmaps, plurals and strings.
 */
public final class R {

    public static final class interpolator {

        public static int focus_ease = 2131492871;

        private interpolator() {}
    }

    public static final class id {

        public static int settings_about_update_overlay = 2131363100;
        public static int settings_about_update_percent = 2131363101;
        public static int settings_about_update_primary = 2131363102;
        public static int settings_about_update_progress = 2131363103;
        public static int settings_about_update_progress_block = 2131363104;
        public static int settings_about_update_row = 2131363105;
        public static int settings_about_update_secondary = 2131363106;
        public static int settings_about_update_summary = 2131363107;
        public static int settings_about_update_title = 2131363108;
        public static int settings_about_version = 2131363109;
        public static int settings_appearance_detail = 2131363110;
        public static int settings_appearance_detail_subtitle = 2131363111;
        public static int settings_appearance_detail_title = 2131363112;
        public static int settings_auto_next_label = 2131363113;
        public static int settings_auto_next_row = 2131363114;
        public static int settings_auto_next_summary = 2131363115;
        public static int settings_backdrop = 2131363116;
        public static int settings_bitrate_chip_20m = 2131363117;
        public static int settings_bitrate_chip_40m = 2131363118;
        public static int settings_bitrate_chip_80m = 2131363119;
        public static int settings_bitrate_chip_8m = 2131363120;
        public static int settings_bitrate_chip_original = 2131363121;
        public static int settings_bitrate_chips = 2131363122;
        public static int settings_bitrate_focus_halo = 2131363123;
        public static int settings_bitrate_label = 2131363124;
        public static int settings_bitrate_row = 2131363125;
        public static int settings_bitrate_subtitle = 2131363126;
        public static int settings_clear_cache_actions = 2131363127;
        public static int settings_clear_cache_cancel = 2131363128;
        public static int settings_clear_cache_confirm = 2131363129;
        public static int settings_clear_cache_focus_halo = 2131363130;
        public static int settings_clear_cache_message = 2131363131;
        public static int settings_clear_cache_modal = 2131363132;
        public static int settings_clear_cache_overlay = 2131363133;
        public static int settings_clear_cache_row = 2131363134;
        public static int settings_clear_cache_title = 2131363135;
        public static int settings_clear_cache_value = 2131363136;
        public static int settings_container = 2131363137;
        public static int settings_container_stub = 2131363138;
        public static int settings_detail = 2131363139;
        public static int settings_detail_subtitle = 2131363140;
        public static int settings_detail_title = 2131363141;
        public static int settings_direct_play_label = 2131363142;
        public static int settings_direct_play_row = 2131363143;
        public static int settings_direct_play_summary = 2131363144;
        public static int settings_episode_preview_focus_halo = 2131363145;
        public static int settings_episode_preview_row = 2131363146;
        public static int settings_episode_preview_thumb = 2131363147;
        public static int settings_episode_preview_toggle = 2131363148;
        public static int settings_external_player_label = 2131363149;
        public static int settings_external_player_row = 2131363150;
        public static int settings_external_player_summary = 2131363151;
        public static int settings_external_player_value = 2131363152;
        public static int settings_eyebrow = 2131363153;
        public static int settings_general_detail = 2131363154;
        public static int settings_general_detail_subtitle = 2131363155;
        public static int settings_general_detail_title = 2131363156;
        public static int settings_hardware_decode_label = 2131363157;
        public static int settings_hardware_decode_row = 2131363158;
        public static int settings_hardware_decode_summary = 2131363159;
        public static int settings_immersive_row = 2131363160;
        public static int settings_keep_awake_row = 2131363161;
        public static int settings_language_label = 2131363162;
        public static int settings_language_row = 2131363163;
        public static int settings_language_summary = 2131363164;
        public static int settings_language_value = 2131363165;
        public static int settings_playback_detail_subtitle = 2131363166;
        public static int settings_playback_detail_title = 2131363167;
        public static int settings_primary_topnav = 2131363168;
        public static int settings_rail = 2131363169;
        public static int settings_rail_about = 2131363170;
        public static int settings_rail_about_icon = 2131363171;
        public static int settings_rail_about_label = 2131363172;
        public static int settings_rail_about_summary = 2131363173;
        public static int settings_rail_account = 2131363174;
        public static int settings_rail_account_icon = 2131363175;
        public static int settings_rail_account_label = 2131363176;
        public static int settings_rail_account_summary = 2131363177;
        public static int settings_rail_appearance = 2131363178;
        public static int settings_rail_appearance_icon = 2131363179;
        public static int settings_rail_appearance_label = 2131363180;
        public static int settings_rail_appearance_summary = 2131363181;
        public static int settings_rail_general = 2131363182;
        public static int settings_rail_general_icon = 2131363183;
        public static int settings_rail_general_label = 2131363184;
        public static int settings_rail_general_summary = 2131363185;
        public static int settings_rail_network = 2131363186;
        public static int settings_rail_playback = 2131363187;
        public static int settings_rail_playback_icon = 2131363188;
        public static int settings_rail_playback_label = 2131363189;
        public static int settings_rail_playback_summary = 2131363190;
        public static int settings_rail_remote = 2131363191;
        public static int settings_rail_search = 2131363192;
        public static int settings_rail_servers = 2131363193;
        public static int settings_rail_servers_icon = 2131363194;
        public static int settings_rail_servers_label = 2131363195;
        public static int settings_rail_servers_summary = 2131363196;
        public static int settings_rail_subscription = 2131363197;
        public static int settings_rail_subscription_icon = 2131363198;
        public static int settings_rail_subscription_label = 2131363199;
        public static int settings_rail_subscription_summary = 2131363200;
        public static int settings_rail_subtitles = 2131363201;
        public static int settings_rail_sync = 2131363202;
        public static int settings_rail_sync_icon = 2131363203;
        public static int settings_rail_sync_label = 2131363204;
        public static int settings_rail_sync_summary = 2131363205;
        public static int settings_resume_label = 2131363206;
        public static int settings_resume_row = 2131363207;
        public static int settings_resume_summary = 2131363208;
        public static int settings_resume_toggle = 2131363209;
        public static int settings_resume_toggle_thumb = 2131363210;
        public static int settings_resume_value = 2131363211;
        public static int settings_rows = 2131363212;
        public static int settings_screen = 2131363213;
        public static int settings_search_aggregate_focus_halo = 2131363214;
        public static int settings_search_aggregate_row = 2131363215;
        public static int settings_search_aggregate_thumb = 2131363216;
        public static int settings_search_aggregate_toggle = 2131363217;
        public static int settings_search_detail = 2131363218;
        public static int settings_search_detail_subtitle = 2131363219;
        public static int settings_search_detail_title = 2131363220;
        public static int settings_seek_step_focus_halo = 2131363221;
        public static int settings_seek_step_row = 2131363222;
        public static int settings_seek_step_value = 2131363223;
        public static int settings_selection_option_0 = 2131363224;
        public static int settings_selection_option_1 = 2131363225;
        public static int settings_selection_option_2 = 2131363226;
        public static int settings_selection_option_3 = 2131363227;
        public static int settings_selection_option_4 = 2131363228;
        public static int settings_selection_option_5 = 2131363229;
        public static int settings_selection_option_6 = 2131363230;
        public static int settings_selection_option_7 = 2131363231;
        public static int settings_selection_option_8 = 2131363232;
        public static int settings_selection_options = 2131363233;
        public static int settings_selection_overlay = 2131363234;
        public static int settings_skin_focus_halo = 2131363235;
        public static int settings_skin_label = 2131363236;
        public static int settings_skin_row = 2131363237;
        public static int settings_skin_summary = 2131363238;
        public static int settings_skin_value = 2131363239;
        public static int settings_skip_intro_label = 2131363240;
        public static int settings_skip_intro_row = 2131363241;
        public static int settings_skip_intro_summary = 2131363242;
        public static int settings_skip_outro_label = 2131363243;
        public static int settings_skip_outro_row = 2131363244;
        public static int settings_skip_outro_summary = 2131363245;
        public static int settings_subscription_detail = 2131363246;
        public static int settings_subscription_detail_subtitle = 2131363247;
        public static int settings_subscription_detail_title = 2131363248;
        public static int settings_subscription_manage_row = 2131363249;
        public static int settings_subscription_message = 2131363250;
        public static int settings_subscription_price = 2131363251;
        public static int settings_subscription_purchase_focus_halo = 2131363252;
        public static int settings_subscription_purchase_row = 2131363253;
        public static int settings_subscription_restore_row = 2131363254;
        public static int settings_subscription_status = 2131363255;
        public static int settings_subtitle_size_focus_halo = 2131363256;
        public static int settings_subtitle_size_row = 2131363257;
        public static int settings_subtitle_size_value = 2131363258;
        public static int settings_subtitle_slider = 2131363259;
        public static int settings_subtitle_slider_control = 2131363260;
        public static int settings_subtitle_slider_max = 2131363261;
        public static int settings_subtitle_slider_min = 2131363262;
        public static int settings_subtitle_slider_overlay = 2131363263;
        public static int settings_subtitle_slider_track = 2131363264;
        public static int settings_subtitle_slider_value = 2131363265;
        public static int settings_text_size_row = 2131363266;
        public static int settings_text_size_value = 2131363267;
        public static int settings_title = 2131363268;
        public static int settings_title_block = 2131363269;
        public static int settings_toggle_auto_next = 2131363270;
        public static int settings_toggle_auto_next_thumb = 2131363271;
        public static int settings_toggle_direct_play = 2131363272;
        public static int settings_toggle_direct_play_thumb = 2131363273;
        public static int settings_toggle_hardware = 2131363274;
        public static int settings_toggle_hardware_thumb = 2131363275;
        public static int settings_toggle_immersive = 2131363276;
        public static int settings_toggle_immersive_thumb = 2131363277;
        public static int settings_toggle_keep_awake = 2131363278;
        public static int settings_toggle_keep_awake_thumb = 2131363279;
        public static int settings_toggle_skip_intro = 2131363280;
        public static int settings_toggle_skip_intro_thumb = 2131363281;
        public static int settings_toggle_skip_outro = 2131363282;
        public static int settings_toggle_skip_outro_thumb = 2131363283;

        public static int success_toast_detail = 2131363324;
        public static int success_toast_icon = 2131363325;
        public static int success_toast_panel = 2131363326;
        public static int success_toast_title = 2131363327;

        public static int tag_app_typography_applied_id = 2131363338;
        public static int tag_app_typography_applied_size = 2131363339;
        public static int tag_app_typography_attached = 2131363340;
        public static int tag_app_typography_base_size = 2131363341;
        public static int tag_app_typography_fit_listener = 2131363342;
        public static int tag_app_typography_fit_runnable = 2131363343;
        public static int tag_app_typography_generation = 2131363344;
        public static int tag_app_typography_key = 2131363345;
        public static int tag_app_typography_minimum_base_size = 2131363346;
        public static int tag_app_typography_minimum_scale_factor = 2131363347;
        public static int tag_app_typography_resource_name = 2131363348;
        public static int tag_app_typography_target_size = 2131363349;
        public static int tag_avatar_binding_state = 2131363350;
        public static int tag_avatar_pending_work = 2131363351;
        public static int tag_frozen_multiline_max_lines = 2131363352;
        public static int tag_home_hero_logo_url = 2131363353;
        public static int tag_interface_layout_snapshot = 2131363354;
        public static int tag_item_detail_logo_url = 2131363355;
        public static int tag_player_subtitle_scale_percent = 2131363359;
        public static int tag_top_nav_avatar_highlighted = 2131363362;

        public static int transient_success_overlay = 2131363394;

        public static int username_caret = 2131363411;
        public static int username_caret_spacer = 2131363412;
        public static int username_field = 2131363413;
        public static int username_text = 2131363414;

        public static int welcome_backdrop = 2131363426;
        public static int welcome_brand_title = 2131363427;
        public static int welcome_cta = 2131363428;
        public static int welcome_cta_halo = 2131363429;
        public static int welcome_cta_icon = 2131363430;
        public static int welcome_cta_label = 2131363431;
        public static int welcome_cta_shell = 2131363432;
        public static int welcome_root = 2131363433;
        public static int welcome_status_clock = 2131363434;

        private id() {}
    }

    public static final class layout {

        public static int activity_item_detail = 2131558428;
        public static int activity_login = 2131558429;
        public static int activity_main = 2131558430;
        public static int activity_mine = 2131558431;
        public static int activity_person_detail = 2131558432;
        public static int activity_player = 2131558433;
        public static int activity_search = 2131558434;
        public static int activity_search_all = 2131558435;
        public static int activity_welcome = 2131558436;

        public static int include_home_row = 2131558465;
        public static int item_cast = 2131558466;
        public static int item_detail_episode_card = 2131558467;
        public static int item_detail_media_info_panel = 2131558468;
        public static int item_detail_media_info_row = 2131558469;
        public static int item_home_card = 2131558470;
        public static int item_home_portrait_card = 2131558471;
        public static int item_home_shelf_card = 2131558472;
        public static int item_libcat_card = 2131558473;
        public static int item_libcat_chip = 2131558474;
        public static int item_library_card = 2131558475;
        public static int item_mine_continue = 2131558476;
        public static int item_mine_continue_skeleton = 2131558477;
        public static int item_mine_person = 2131558478;
        public static int item_mine_person_skeleton = 2131558479;
        public static int item_mine_recent = 2131558480;
        public static int item_mine_recent_skeleton = 2131558481;
        public static int item_person_film_card = 2131558482;
        public static int item_player_media_info_spec = 2131558483;
        public static int item_player_media_info_version = 2131558484;
        public static int item_player_panel_empty = 2131558485;
        public static int item_player_panel_row = 2131558486;
        public static int item_player_subtitle_scale = 2131558487;
        public static int item_search_all_card = 2131558488;
        public static int item_search_all_tab = 2131558489;
        public static int item_search_card = 2131558490;
        public static int item_search_skeleton_card = 2131558491;

        public static int screen_library_category = 2131558567;
        public static int view_account_menu_audit = 2131558575;
        public static int view_confirm_action_overlay = 2131558576;
        public static int view_home_screen = 2131558577;
        public static int view_login_recent_add = 2131558578;
        public static int view_login_recent_card = 2131558579;
        public static int view_player_control_bar = 2131558580;
        public static int view_player_media_info_overlay = 2131558581;
        public static int view_player_media_info_spec_panel = 2131558582;
        public static int view_player_next_up = 2131558583;
        public static int view_player_side_panel = 2131558584;
        public static int view_player_top_bar = 2131558585;
        public static int view_primary_top_navigation = 2131558586;
        public static int view_settings_about_notices_overlay = 2131558587;
        public static int view_settings_about_panel = 2131558588;
        public static int view_settings_about_update_overlay = 2131558589;
        public static int view_settings_appearance_panel = 2131558590;
        public static int view_settings_clear_cache_overlay = 2131558591;
        public static int view_settings_screen = 2131558592;
        public static int view_transient_success_overlay = 2131558593;
        public static int view_visink_portrait_card = 2131558594;
        public static int view_visink_portrait_meta_row = 2131558595;
        public static int view_visink_tech_badge = 2131558596;

        private layout() {}
    }

    public static final class mipmap {

        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;

        private mipmap() {}
    }

    public static final class plurals {

        public static int account_menu_servers_saved_count = 2131755008;

        public static int login_backup_available_backups = 2131755011;

        private plurals() {}
    }

    public static final class string {

        public static int account_line_backup_name = 2131820571;
        public static int account_line_backup_named = 2131820572;
        public static int account_line_backup_short = 2131820573;
        public static int account_line_name_suffix = 2131820574;
        public static int account_line_primary_name = 2131820575;
        public static int account_line_public_ip = 2131820576;
        public static int account_menu_add_server = 2131820577;
        public static int account_menu_add_server_hint = 2131820578;
        public static int account_menu_back = 2131820579;
        public static int account_menu_back_cancel = 2131820580;
        public static int account_menu_back_footer = 2131820581;
        public static int account_menu_cancel = 2131820582;
        public static int account_menu_clear_recent = 2131820583;
        public static int account_menu_clear_recent_hint = 2131820584;
        public static int account_menu_confirm_signout = 2131820585;
        public static int account_menu_current = 2131820586;
        public static int account_menu_edit = 2131820587;
        public static int account_menu_line_backup_ddns = 2131820588;
        public static int account_menu_line_backup_ip = 2131820589;
        public static int account_menu_line_kind_backup = 2131820590;
        public static int account_menu_line_kind_primary = 2131820591;
        public static int account_menu_line_primary = 2131820592;
        public static int account_menu_line_timeout = 2131820593;
        public static int account_menu_line_title = 2131820594;
        public static int account_menu_online_hint = 2131820595;
        public static int account_menu_servers_subtitle = 2131820596;
        public static int account_menu_servers_title = 2131820597;
        public static int account_menu_settings = 2131820598;
        public static int account_menu_settings_hint = 2131820599;
        public static int account_menu_signout = 2131820600;
        public static int account_menu_signout_body = 2131820601;
        public static int account_menu_signout_title = 2131820602;
        public static int account_menu_switch_server = 2131820603;
        public static int account_menu_switch_server_hint = 2131820604;
        public static int account_menu_switching = 2131820605;
        public static int account_menu_visual_only_toast = 2131820606;

        public static int account_switch_success_line = 2131820607;
        public static int account_switch_success_server = 2131820608;

        public static int action_back = 2131820609;
        public static int action_back_home = 2131820610;
        public static int action_back_login = 2131820611;
        public static int action_close = 2131820612;
        public static int action_details = 2131820613;
        public static int action_favorite = 2131820614;
        public static int action_filter = 2131820615;
        public static int action_load_more = 2131820616;
        public static int action_primary_continue = 2131820617;
        public static int action_primary_open = 2131820618;
        public static int action_refresh = 2131820619;
        public static int action_sign_out = 2131820620;
        public static int action_sort = 2131820621;
        public static int action_unfavorite = 2131820622;

        public static int app_language_english = 2131820624;
        public static int app_language_french = 2131820625;
        public static int app_language_german = 2131820626;
        public static int app_language_japanese = 2131820627;
        public static int app_language_korean = 2131820628;
        public static int app_language_simplified_chinese = 2131820629;
        public static int app_language_spanish = 2131820630;
        public static int app_language_system = 2131820631;
        public static int app_language_traditional_chinese = 2131820632;
        public static int app_name = 2131820633;

        public static int common_unknown = 2131820654;
        public static int content_badge_library = 2131820655;
        public static int content_badge_person = 2131820656;
        public static int content_badge_search = 2131820657;
        public static int content_badge_settings = 2131820658;
        public static int content_search_remote_hint = 2131820659;

        public static int detail_action_play = 2131820661;
        public static int detail_no_overview = 2131820662;
        public static int detail_runtime_hours_minutes = 2131820663;
        public static int detail_runtime_minutes_short = 2131820664;
        public static int detail_section_cast = 2131820665;
        public static int detail_section_similar = 2131820666;
        public static int detail_status_playback_failed = 2131820667;

        public static int hero_badge_default = 2131820742;
        public static int home_action_info_glyph = 2131820744;
        public static int home_action_restart = 2131820745;
        public static int home_card_episode_format = 2131820746;
        public static int home_carousel_next = 2131820747;
        public static int home_carousel_previous = 2131820748;
        public static int home_eyebrow_latest = 2131820749;
        public static int home_eyebrow_libraries = 2131820750;
        public static int home_eyebrow_resume = 2131820751;
        public static int home_hero_description_latest = 2131820752;
        public static int home_hero_description_library = 2131820753;
        public static int home_hero_description_resume = 2131820754;
        public static int home_message_default = 2131820755;
        public static int home_meta_quality_default = 2131820756;
        public static int home_meta_remaining_minutes = 2131820757;
        public static int home_meta_type_episode = 2131820758;
        public static int home_meta_type_movie = 2131820759;
        public static int home_meta_type_season = 2131820760;
        public static int home_meta_type_series = 2131820761;
    }

}
