package com.quanebex.visink;

public final class R {
  public static final class string {
    private string() {
    }

    public static int player_media_info_default_track = 2131821269;

    public static int player_media_info_dynamic_range = 2131821270;

    public static int player_media_info_frame_rate = 2131821271;

    public static int player_media_info_now_playing = 2131821272;

    public static int player_media_info_other_versions = 2131821273;

    public static int player_media_info_resolution = 2131821274;

    public static int player_media_info_subtitle_track = 2131821275;

    public static int player_media_info_subtitles = 2131821276;

    public static int player_media_info_video = 2131821277;

    public static int player_next_up_countdown = 2131821278;

    public static int player_next_up_title = 2131821279;

    public static int player_nextup_action_back_to_episodes = 2131821280;

    public static int player_nextup_action_play_now = 2131821281;

    public static int player_nextup_context = 2131821282;

    public static int player_nextup_countdown_label = 2131821283;

    public static int player_nextup_fallback_badge = 2131821284;

    public static int player_nextup_preview_context = 2131821285;

    public static int player_panel_audio_empty = 2131821286;

    public static int player_panel_chapter_empty = 2131821287;

    public static int player_panel_episodes_empty = 2131821288;

    public static int player_panel_selected = 2131821289;

    public static int player_panel_subtitle_empty = 2131821290;

    public static int player_panel_subtitle_off_label = 2131821291;

    public static int player_panel_subtitle_off_sub = 2131821292;

    public static int player_preferences_apply_failed = 2131821293;

    public static int player_preferences_save_failed = 2131821294;

    public static int player_preview_skip_intro_pill = 2131821295;

    public static int player_scale_fill = 2131821296;

    public static int player_scale_fit = 2131821297;

    public static int player_scale_zoom = 2131821298;

    public static int player_seek_seconds = 2131821299;

    public static int player_settings_decode = 2131821300;

    public static int player_settings_decode_off = 2131821301;

    public static int player_settings_decode_on = 2131821302;

    public static int player_settings_line_switch = 2131821303;

    public static int player_settings_mark_intro = 2131821304;

    public static int player_settings_mark_outro = 2131821305;

    public static int player_settings_playback_speed = 2131821306;

    public static int player_settings_subtitle_size = 2131821307;

    public static int player_settings_subtitle_size_value = 2131821308;

    public static int player_skip_intro_pill = 2131821309;

    public static int player_skip_outro_pill = 2131821310;

    public static int player_status_audio_none = 2131821311;

    public static int player_status_audio_none_short = 2131821312;

    public static int player_status_audio_selected = 2131821313;

    public static int player_status_bitrate_changed = 2131821314;

    public static int player_status_buffering_slow = 2131821315;

    public static int player_status_chapter_last = 2131821316;

    public static int player_status_chapter_none = 2131821317;

    public static int player_status_chapter_none_short = 2131821318;

    public static int player_status_chapter_skipped = 2131821319;

    public static int player_status_error = 2131821320;

    public static int player_status_intro_skipped = 2131821321;

    public static int player_status_next_up_failed = 2131821322;

    public static int player_status_ready = 2131821323;

    public static int player_status_scale_changed = 2131821324;

    public static int player_status_seek_backward = 2131821325;

    public static int player_status_seek_fast_backward = 2131821326;

    public static int player_status_seek_fast_forward = 2131821327;

    public static int player_status_seek_forward = 2131821328;

    public static int player_status_subtitle_none = 2131821329;

    public static int player_status_subtitle_off = 2131821330;

    public static int player_status_subtitle_off_short = 2131821331;

    public static int player_status_subtitle_selected = 2131821332;

    public static int player_stream_direct = 2131821333;

    public static int player_stream_transcode = 2131821334;

    public static int player_subtitle_default = 2131821335;

    public static int primary_topnav_account = 2131821336;

    public static int search_action_login = 2131821337;

    public static int search_action_retry = 2131821338;

    public static int search_aggregate = 2131821339;

    public static int search_aggregate_off = 2131821340;

    public static int search_aggregate_on = 2131821341;

    public static int search_all_back = 2131821342;

    public static int search_all_back_format = 2131821343;

    public static int search_all_empty_sub = 2131821344;

    public static int search_all_empty_title = 2131821345;

    public static int search_all_filter_all = 2131821346;

    public static int search_all_latency = 2131821347;

    public static int search_all_limit_hint = 2131821348;

    public static int search_all_meta = 2131821349;

    public static int search_all_meta_latency = 2131821350;

    public static int search_all_scope_all = 2131821351;

    public static int search_all_scope_server = 2131821352;

    public static int search_all_switch_hint = 2131821353;

    public static int search_all_tab_empty = 2131821354;

    public static int search_all_tab_empty_sub = 2131821355;

    public static int search_all_title = 2131821356;

    public static int search_brand_name = 2131821357;

    public static int search_count_format = 2131821358;

    public static int search_empty = 2131821359;

    public static int search_eyebrow = 2131821360;

    public static int search_hint = 2131821361;

    public static int search_hint_actor = 2131821362;

    public static int search_hint_name = 2131821363;

    public static int search_hits = 2131821364;

    public static int search_ime_hint = 2131821365;

    public static int search_loading_short = 2131821366;

    public static int search_media = 2131821367;

    public static int search_partial_failure = 2131821369;

    public static int search_recent_label = 2131821370;

    public static int search_recent_prefix_format = 2131821371;

    public static int search_recommended = 2131821372;

    public static int search_recommended_sub = 2131821373;

    public static int search_results = 2131821374;

    public static int search_scope_actor = 2131821375;

    public static int search_scope_name = 2131821376;

    public static int search_section_count = 2131821377;

    public static int search_see_all_command = 2131821378;

    public static int search_see_all_command_arrow = 2131821379;

    public static int search_see_all_command_expand = 2131821380;

    public static int search_see_all_command_ok = 2131821381;

    public static int search_see_all_command_press = 2131821382;

    public static int search_see_all_sub = 2131821383;

    public static int search_see_all_title = 2131821384;

    public static int search_server_badge_unknown = 2131821385;

    public static int search_status_auth = 2131821386;

    public static int search_status_auth_sub = 2131821387;

    public static int search_status_failed = 2131821388;

    public static int search_status_failed_sub = 2131821389;

    public static int search_status_no_results = 2131821390;

    public static int search_status_no_results_sub = 2131821391;

    public static int search_status_no_servers = 2131821392;

    public static int search_status_no_servers_sub = 2131821393;

    public static int search_status_partial = 2131821394;

    public static int search_status_partial_sub = 2131821395;

    public static int search_switch_server_cancel = 2131821396;

    public static int search_switch_server_confirm = 2131821397;

    public static int search_switch_server_failed = 2131821398;

    public static int search_switch_server_message = 2131821399;

    public static int search_switch_server_missing_password = 2131821400;

    public static int search_switch_server_title = 2131821401;

    public static int search_switch_server_unavailable = 2131821402;

    public static int section_content_empty = 2131821406;

    public static int section_latest = 2131821407;

    public static int section_latest_empty = 2131821408;

    public static int section_libraries = 2131821409;

    public static int section_libraries_empty = 2131821410;

    public static int section_recently_updated = 2131821411;

    public static int section_resume = 2131821412;

    public static int section_resume_empty = 2131821413;

    public static int server_management_subtitle = 2131821414;

    public static int server_management_title = 2131821415;

    public static int settings_about_description = 2131821416;

    public static int settings_about_notices_description = 2131821417;

    public static int settings_about_notices_title = 2131821418;

    public static int settings_about_summary = 2131821419;

    public static int settings_about_third_party_label = 2131821420;

    public static int settings_about_third_party_summary = 2131821421;

    public static int settings_about_title = 2131821422;

    public static int settings_about_update_available_message = 2131821423;

    public static int settings_about_update_available_title = 2131821424;

    public static int settings_about_update_cancel = 2131821425;

    public static int settings_about_update_checking_message = 2131821426;

    public static int settings_about_update_checking_title = 2131821427;

    public static int settings_about_update_confirm = 2131821428;

    public static int settings_about_update_downloading_percent = 2131821429;

    public static int settings_about_update_downloading_title = 2131821430;

    public static int settings_about_update_failed_check = 2131821431;

    public static int settings_about_update_failed_download = 2131821432;

    public static int settings_about_update_failed_install = 2131821433;

    public static int settings_about_update_failed_package = 2131821434;

    public static int settings_about_update_failed_title = 2131821435;

    public static int settings_about_update_installing_message = 2131821436;

    public static int settings_about_update_installing_title = 2131821437;

    public static int settings_about_update_label = 2131821438;

    public static int settings_about_update_latest_message = 2131821439;

    public static int settings_about_update_latest_title = 2131821440;

    public static int settings_about_update_permission_action = 2131821441;

    public static int settings_about_update_permission_message = 2131821442;

    public static int settings_about_update_permission_title = 2131821443;

    public static int settings_about_update_summary = 2131821444;

    public static int settings_appearance_detail_subtitle = 2131821445;

    public static int settings_appearance_save_failed = 2131821446;

    public static int settings_appearance_summary = 2131821447;

    public static int settings_auto_next_label = 2131821448;

    public static int settings_auto_next_summary = 2131821449;

    public static int settings_bitrate_12m = 2131821450;

    public static int settings_bitrate_20m = 2131821451;

    public static int settings_bitrate_40m = 2131821452;

    public static int settings_bitrate_4m = 2131821453;

    public static int settings_bitrate_80m = 2131821454;

    public static int settings_bitrate_8m = 2131821455;

    public static int settings_bitrate_label = 2131821456;

    public static int settings_bitrate_original = 2131821457;

    public static int settings_bitrate_subtitle = 2131821458;

    public static int settings_category_about = 2131821459;

    public static int settings_category_account = 2131821460;

    public static int settings_category_appearance = 2131821461;

    public static int settings_category_general = 2131821462;

    public static int settings_category_network = 2131821463;

    public static int settings_category_playback = 2131821464;

    public static int settings_category_remote = 2131821465;

    public static int settings_category_search = 2131821466;

    public static int settings_category_servers = 2131821467;

    public static int settings_category_subscription = 2131821468;

    public static int settings_category_subtitles = 2131821469;

    public static int settings_category_sync = 2131821470;

    public static int settings_chevron = 2131821471;

    public static int settings_clear_cache_cancel = 2131821472;

    public static int settings_clear_cache_confirm = 2131821473;

    public static int settings_clear_cache_confirm_message = 2131821474;

    public static int settings_clear_cache_confirm_title = 2131821475;

    public static int settings_clear_cache_done = 2131821476;

    public static int settings_clear_cache_failed = 2131821477;

    public static int settings_clear_cache_label = 2131821478;

    public static int settings_clear_cache_summary = 2131821479;

    public static int settings_direct_play_label = 2131821480;

    public static int settings_direct_play_summary = 2131821481;

    public static int settings_episode_preview_label = 2131821482;

    public static int settings_episode_preview_summary = 2131821483;

    public static int settings_external_player_label = 2131821484;

    public static int settings_external_player_off = 2131821485;

    public static int settings_external_player_summary = 2131821486;

    public static int settings_eyebrow = 2131821487;

    public static int settings_general_detail_subtitle = 2131821488;

    public static int settings_general_summary = 2131821489;

    public static int settings_hardware_decode_label = 2131821490;

    public static int settings_hardware_decode_summary = 2131821491;

    public static int settings_icon_about = 2131821492;

    public static int settings_icon_account = 2131821493;

    public static int settings_icon_appearance = 2131821494;

    public static int settings_icon_general = 2131821495;

    public static int settings_icon_network = 2131821496;

    public static int settings_icon_playback = 2131821497;

    public static int settings_icon_remote = 2131821498;

    public static int settings_icon_search = 2131821499;

    public static int settings_icon_servers = 2131821500;

    public static int settings_icon_subtitles = 2131821501;

    public static int settings_icon_sync = 2131821502;

    public static int settings_immersive_carousel_label = 2131821503;

    public static int settings_immersive_carousel_summary = 2131821504;

    public static int settings_item_about = 2131821505;

    public static int settings_item_account = 2131821506;

    public static int settings_item_bitrate = 2131821507;

    public static int settings_item_connect = 2131821508;

    public static int settings_item_servers = 2131821509;

    public static int settings_keep_awake_label = 2131821510;

    public static int settings_keep_awake_summary = 2131821511;

    public static int settings_language_label = 2131821512;

    public static int settings_language_picker_title = 2131821513;

    public static int settings_language_save_failed = 2131821514;

    public static int settings_language_subtitle = 2131821515;

    public static int settings_network_summary = 2131821516;

    public static int settings_page_short_title = 2131821517;

    public static int settings_playback_detail_subtitle = 2131821518;

    public static int settings_playback_summary = 2131821519;

    public static int settings_remote_summary = 2131821520;

    public static int settings_resume_disabled = 2131821521;

    public static int settings_resume_enabled = 2131821522;

    public static int settings_resume_label = 2131821523;

    public static int settings_resume_summary = 2131821524;

    public static int settings_search_aggregate_label = 2131821525;

    public static int settings_search_aggregate_summary = 2131821526;

    public static int settings_search_all_servers = 2131821527;

    public static int settings_search_current_server = 2131821528;

    public static int settings_search_detail_subtitle = 2131821529;

    public static int settings_search_summary = 2131821530;

    public static int settings_seek_step_label = 2131821531;

    public static int settings_seek_step_summary = 2131821532;

    public static int settings_seek_step_value = 2131821533;

    public static int settings_servers_summary = 2131821534;

    public static int settings_skin_classic = 2131821535;

    public static int settings_skin_ink_dark = 2131821536;

    public static int settings_skin_label = 2131821537;

    public static int settings_skin_summary = 2131821538;

    public static int settings_skip_intro_label = 2131821539;

    public static int settings_skip_intro_summary = 2131821540;

    public static int settings_skip_outro_label = 2131821541;

    public static int settings_skip_outro_summary = 2131821542;

    public static int settings_subscription_detail_subtitle = 2131821543;

    public static int settings_subscription_manage_label = 2131821544;

    public static int settings_subscription_manage_summary = 2131821545;

    public static int settings_subscription_purchase_label = 2131821546;

    public static int settings_subscription_purchase_summary = 2131821547;

    public static int settings_subscription_restore_label = 2131821548;

    public static int settings_subscription_restore_summary = 2131821549;

    public static int settings_subscription_status_active = 2131821550;

    public static int settings_subscription_status_expired = 2131821551;

    public static int settings_subscription_status_grace = 2131821552;

    public static int settings_subscription_status_label = 2131821553;

    public static int settings_subscription_status_loading = 2131821554;

    public static int settings_subscription_status_not_configured = 2131821555;

    public static int settings_subscription_status_retry = 2131821556;

    public static int settings_subscription_status_revoked = 2131821557;

    public static int settings_subscription_status_unavailable = 2131821558;

    public static int settings_subscription_summary = 2131821559;

    public static int settings_subscription_working = 2131821560;

    public static int settings_subtitle = 2131821561;

    public static int settings_subtitle_size_label = 2131821562;

    public static int settings_subtitle_size_summary = 2131821563;

    public static int settings_subtitle_size_value = 2131821564;

    public static int settings_subtitle_slider_max = 2131821565;

    public static int settings_subtitle_slider_min = 2131821566;

    public static int settings_subtitles_summary = 2131821567;

    public static int settings_sync_summary = 2131821568;

    public static int settings_text_size_label = 2131821569;

    public static int settings_text_size_large = 2131821570;

    public static int settings_text_size_medium = 2131821571;

    public static int settings_text_size_small = 2131821572;

    public static int settings_text_size_summary = 2131821573;

    public static int settings_title = 2131821574;

    public static int subscription_access_description = 2131821578;

    public static int subscription_action_open_settings = 2131821579;

    public static int subscription_gate_checking = 2131821580;

    public static int subscription_gate_expired = 2131821581;

    public static int subscription_gate_revoked = 2131821582;

    public static int subscription_gate_title = 2131821583;

    public static int subscription_gate_unavailable = 2131821584;

    public static int welcome_action_enter = 2131821585;

    public static int welcome_action_login = 2131821586;

    public static int welcome_brand_name = 2131821587;

    public static int welcome_hero_title = 2131821588;
  }

  public static final class style {
    private style() {
    }

    public static int HomeCompactButton = 2131886402;

    public static int HomeIconButton = 2131886403;

    public static int HomeNavItem = 2131886404;

    public static int HomePrimaryButton = 2131886405;

    public static int HomeSecondaryButton = 2131886406;

    public static int ItemDetailEpisodeRangeChip = 2131886407;

    public static int ItemDetailSeasonChip = 2131886408;

    public static int ItemDetailSkeletonAvatar = 2131886409;

    public static int LibraryChip = 2131886410;

    public static int LibraryGhostChip = 2131886411;

    public static int LoginBackupAction = 2131886412;

    public static int LoginBackupDeleteAction = 2131886413;

    public static int LoginChip = 2131886414;

    public static int LoginErrorRecoveryAction = 2131886415;

    public static int LoginEyebrow = 2131886416;

    public static int LoginPrimaryButton = 2131886417;

    public static int LoginSecondaryButton = 2131886418;

    public static int MineFilterChip = 2131886439;

    public static int PlayerFeatureButton = 2131886454;

    public static int PlayerPlayButton = 2131886455;

    public static int PlayerTransportButton = 2131886456;

    public static int PrimaryTopNavigationItem = 2131886457;

    public static int SettingsChip = 2131886475;

    public static int SettingsRailArrow = 2131886476;

    public static int SettingsRailFullRow = 2131886477;

    public static int SettingsRailIcon = 2131886478;

    public static int SettingsRailLabel = 2131886479;

    public static int SettingsRailSimpleRow = 2131886480;

    public static int SettingsRailSummary = 2131886481;

    public static int SettingsRailTextColumn = 2131886482;

    public static int SettingsRowLabel = 2131886483;

    public static int SettingsRowSummary = 2131886484;

    public static int SettingsRowTextColumn = 2131886485;

    public static int SettingsRowValue = 2131886486;

    public static int SettingsToggleRow = 2131886487;

    public static int SettingsToggleThumb = 2131886488;

    public static int SettingsToggleTrack = 2131886489;

    public static int SettingsValueRow = 2131886490;

    public static int Theme_VisInk = 2131886783;

    public static int Theme_VisInk_TrackPanel = 2131886784;

    public static int Theme_VisInk_Welcome = 2131886785;

    public static int VisInkButton = 2131886900;

    public static int VisInkCompactButton = 2131886901;

    public static int VisInkFieldButton = 2131886902;

    public static int VisInkHomeNavItem = 2131886903;

    public static int VisInkInput = 2131886904;

    public static int VisInkInputLabel = 2131886905;

    public static int VisInkSecondaryButton = 2131886906;
  }

  public static final class xml {
    private xml() {
    }

    public static int backup_rules = 2132017152;

    public static int data_extraction_rules = 2132017153;

    public static int locales_config = 2132017154;
  }

  public static final class styleable {
    private styleable() {
    }

    public static int[] BrandLockupView = {2130968720, 2130968721, 2130968722, 2130968723, 2130968724, 2130968725,
        2130968726, 2130968727, 2130968728};

    public static int BrandLockupView_brandGap;

    public static int BrandLockupView_brandLogoSize = 1;

    public static int BrandLockupView_brandLogoViewId = 2;

    public static int BrandLockupView_brandText = 3;

    public static int BrandLockupView_brandTextBaselineOffset = 4;

    public static int BrandLockupView_brandTextColor = 5;

    public static int BrandLockupView_brandTextScaleX = 6;

    public static int BrandLockupView_brandTextSize = 7;

    public static int BrandLockupView_brandTextViewId = 8;

    public static int[] HomeSkeletonView = {2130969612};

    public static int HomeSkeletonView_skeletonCornerRadius;

    public static int[] VisInkPortraitCardView = {2130969506};

    public static int VisInkPortraitCardView_portraitSurface;
  }
}
