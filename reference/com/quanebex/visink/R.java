package com.quanebex.visink;

/*
 * Generated resource index class R. This file holds the animation, animator and attribute
 * resource identifiers; the other resource groups are declared elsewhere in the class.
 */
public final class R {
  private R() {}

  public static final class anim {
    private anim() {}
    public static int activity_fade_in_soft = 0x7f01000c;
    public static int activity_fade_out_soft = 0x7f01000d;
  }

  public static final class animator {
    private animator() {}
    public static int focus_elevation_login_backup_option = 0x7f020003;
    public static int focus_elevation_login_card = 0x7f020004;
    public static int focus_elevation_login_error_action = 0x7f020005;
    public static int focus_scale = 0x7f020006;
    public static int focus_scale_card = 0x7f020007;
    public static int focus_scale_login = 0x7f020008;
    public static int focus_scale_login_card = 0x7f020009;
    public static int focus_scale_login_settings = 0x7f02000a;
    public static int focus_scale_welcome = 0x7f02000b;
    public static int home_card_focus_scale = 0x7f020012;
    public static int home_carousel_arrow_focus_scale = 0x7f020013;
    public static int home_focus_scale = 0x7f020014;
    public static int home_portrait_card_focus_scale = 0x7f020015;
    public static int item_detail_card_focus_scale = 0x7f020016;
    public static int item_detail_focus_scale = 0x7f020017;
    public static int item_detail_media_info_focus_scale = 0x7f020018;
    public static int libcat_focus_scale_card = 0x7f020019;
    public static int person_detail_action_focus = 0x7f020033;
    public static int person_detail_card_focus = 0x7f020034;
    public static int person_detail_filter_focus = 0x7f020035;
    public static int player_nextup_focus_scale = 0x7f020036;
    public static int search_all_card_focus_scale = 0x7f020037;
    public static int search_all_tab_focus_scale = 0x7f020038;
    public static int search_card_focus_scale = 0x7f020039;
    public static int settings_about_focus_elevation = 0x7f02003a;
    public static int visink_portrait_card_focus = 0x7f02003b;
  }

  public static final class attr {
    private attr() {}
    public static int brandGap = 0x7f040090;
    public static int brandLogoSize = 0x7f040091;
    public static int brandLogoViewId = 0x7f040092;
    public static int brandText = 0x7f040093;
    public static int brandTextBaselineOffset = 0x7f040094;
    public static int brandTextColor = 0x7f040095;
    public static int brandTextScaleX = 0x7f040096;
    public static int brandTextSize = 0x7f040097;
    public static int brandTextViewId = 0x7f040098;
    public static int portraitSurface = 0x7f0403a2;
    public static int skeletonCornerRadius = 0x7f04040c;
  }
}
