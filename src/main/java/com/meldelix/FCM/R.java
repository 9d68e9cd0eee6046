package com.meldelix.FCM;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static int font = 2130969097;

    public static int fontProviderAuthority = 2130969099;

    public static int fontProviderCerts = 2130969100;

    public static int fontProviderFetchStrategy = 2130969101;

    public static int fontProviderFetchTimeout = 2130969102;

    public static int fontProviderPackage = 2130969103;

    public static int fontProviderQuery = 2130969104;

    public static int fontStyle = 2130969106;

    public static int fontWeight = 2130969108;
  }

  public static final class bool {
    private bool() {}

    public static int abc_action_bar_embed_tabs = 2131034112;
  }

  public static final class color {
    private color() {}

    public static int notification_action_color_filter = 2131100371;

    public static int notification_icon_bg_color = 2131100372;

    public static int notification_material_background_media_default_color = 2131100373;

    public static int primary_text_default_material_dark = 2131100378;

    public static int ripple_material_light = 2131100384;

    public static int secondary_text_default_material_dark = 2131100385;

    public static int secondary_text_default_material_light = 2131100386;
  }

  public static final class dimen {
    private dimen() {}

    public static int compat_button_inset_horizontal_material = 2131165338;

    public static int compat_button_inset_vertical_material = 2131165339;

    public static int compat_button_padding_horizontal_material = 2131165340;

    public static int compat_button_padding_vertical_material = 2131165341;

    public static int compat_control_corner_material = 2131165342;

    public static int notification_action_icon_size = 2131165892;

    public static int notification_action_text_size = 2131165893;

    public static int notification_big_circle_margin = 2131165894;

    public static int notification_content_margin_start = 2131165895;

    public static int notification_large_icon_height = 2131165896;

    public static int notification_large_icon_width = 2131165897;

    public static int notification_main_column_padding_top = 2131165898;

    public static int notification_media_narrow_margin = 2131165899;

    public static int notification_right_icon_size = 2131165900;

    public static int notification_right_side_padding_top = 2131165901;

    public static int notification_small_icon_background_padding = 2131165902;

    public static int notification_small_icon_size_as_large = 2131165903;

    public static int notification_subtext_size = 2131165904;

    public static int notification_top_pad = 2131165905;

    public static int notification_top_pad_large_text = 2131165906;
  }

  public static final class drawable {
    private drawable() {}

    public static int notification_action_background = 2131231343;

    public static int notification_bg = 2131231344;

    public static int notification_bg_low = 2131231345;

    public static int notification_bg_low_normal = 2131231346;

    public static int notification_bg_low_pressed = 2131231347;

    public static int notification_bg_normal = 2131231348;

    public static int notification_bg_normal_pressed = 2131231349;

    public static int notification_icon_background = 2131231351;

    public static int notification_template_icon_bg = 2131231352;

    public static int notification_template_icon_low_bg = 2131231353;

    public static int notification_tile_bg = 2131231354;

    public static int notify_panel_notification_icon_bg = 2131231355;
  }

  public static final class id {
    private id() {}

    public static int action0 = 2131361844;

    public static int action_container = 2131361855;

    public static int action_divider = 2131361857;

    public static int action_image = 2131361858;

    public static int action_text = 2131361865;

    public static int actions = 2131361866;

    public static int async = 2131361948;

    public static int blocking = 2131361963;

    public static int cancel_action = 2131361983;

    public static int chronometer = 2131362001;

    public static int end_padder = 2131362091;

    public static int forever = 2131362164;

    public static int icon = 2131362244;

    public static int icon_group = 2131362245;

    public static int info = 2131362255;

    public static int italic = 2131362264;

    public static int line1 = 2131362276;

    public static int line3 = 2131362277;

    public static int media_actions = 2131362493;

    public static int normal = 2131362553;

    public static int notification_background = 2131362556;

    public static int notification_main_column = 2131362563;

    public static int notification_main_column_container = 2131362564;

    public static int right_icon = 2131362620;

    public static int right_side = 2131362621;

    public static int status_bar_latest_event_content = 2131362689;

    public static int text = 2131362716;

    public static int text2 = 2131362717;

    public static int time = 2131362734;

    public static int title = 2131362738;
  }

  public static final class integer {
    private integer() {}

    public static int cancel_button_image_alpha = 2131427335;

    public static int google_play_services_version = 2131427347;

    public static int status_bar_notification_info_maxnum = 2131427396;
  }

  public static final class layout {
    private layout() {}

    public static int notification_action = 2131558617;

    public static int notification_action_tombstone = 2131558618;

    public static int notification_media_action = 2131558621;

    public static int notification_media_cancel_action = 2131558622;

    public static int notification_template_big_media = 2131558623;

    public static int notification_template_big_media_custom = 2131558624;

    public static int notification_template_big_media_narrow = 2131558625;

    public static int notification_template_big_media_narrow_custom = 2131558626;

    public static int notification_template_custom_big = 2131558627;

    public static int notification_template_icon_group = 2131558628;

    public static int notification_template_lines_media = 2131558629;

    public static int notification_template_media = 2131558630;

    public static int notification_template_media_custom = 2131558631;

    public static int notification_template_part_chronometer = 2131558632;

    public static int notification_template_part_time = 2131558633;
  }

  public static final class string {
    private string() {}

    public static int common_google_play_services_unknown_issue = 2131886231;

    public static int firebase_database_url = 2131886328;

    public static int gcm_defaultSenderId = 2131886333;

    public static int google_api_key = 2131886335;

    public static int google_app_id = 2131886336;

    public static int google_crash_reporting_api_key = 2131886337;

    public static int google_storage_bucket = 2131886338;

    public static int project_id = 2131886482;

    public static int status_bar_notification_info_overflow = 2131886503;
  }

  public static final class style {
    private style() {}

    public static int TextAppearance_Compat_Notification = 2131952127;

    public static int TextAppearance_Compat_Notification_Info = 2131952128;

    public static int TextAppearance_Compat_Notification_Info_Media = 2131952129;

    public static int TextAppearance_Compat_Notification_Line2 = 2131952130;

    public static int TextAppearance_Compat_Notification_Line2_Media = 2131952131;

    public static int TextAppearance_Compat_Notification_Media = 2131952132;

    public static int TextAppearance_Compat_Notification_Time = 2131952133;

    public static int TextAppearance_Compat_Notification_Time_Media = 2131952134;

    public static int TextAppearance_Compat_Notification_Title = 2131952135;

    public static int TextAppearance_Compat_Notification_Title_Media = 2131952136;

    public static int Widget_Compat_NotificationActionContainer = 2131952486;

    public static int Widget_Compat_NotificationActionText = 2131952487;
  }

  public static final class styleable {
    private styleable() {}

    public static int[] FontFamily = {
      2130969099,
      2130969100,
      2130969101,
      2130969102,
      2130969103,
      2130969104,
      2130969105
    };

    public static int FontFamily_fontProviderAuthority = 0;

    public static int FontFamily_fontProviderCerts = 1;

    public static int FontFamily_fontProviderFetchStrategy = 2;

    public static int FontFamily_fontProviderFetchTimeout = 3;

    public static int FontFamily_fontProviderPackage = 4;

    public static int FontFamily_fontProviderQuery = 5;

    public static int FontFamily_fontProviderSystemFontFamily = 6;

    public static int[] FontFamilyFont = {
      16844082,
      16844083,
      16844095,
      16844143,
      16844144,
      2130969097,
      2130969106,
      2130969107,
      2130969108,
      2130969790
    };

    public static int FontFamilyFont_android_font = 0;

    public static int FontFamilyFont_android_fontStyle = 2;

    public static int FontFamilyFont_android_fontVariationSettings = 4;

    public static int FontFamilyFont_android_fontWeight = 1;

    public static int FontFamilyFont_android_ttcIndex = 3;

    public static int FontFamilyFont_font = 5;

    public static int FontFamilyFont_fontStyle = 6;

    public static int FontFamilyFont_fontVariationSettings = 7;

    public static int FontFamilyFont_fontWeight = 8;

    public static int FontFamilyFont_ttcIndex = 9;
  }
}
