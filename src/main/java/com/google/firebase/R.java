package com.google.firebase;

public final class R {
  private R() {}

  public static final class attr {
    public static int alpha = 2130968622;

    public static int coordinatorLayoutStyle = 2130968907;

    public static int font = 2130969121;

    public static int fontProviderAuthority = 2130969123;

    public static int fontProviderCerts = 2130969124;

    public static int fontProviderFetchStrategy = 2130969126;

    public static int fontProviderFetchTimeout = 2130969127;

    public static int fontProviderPackage = 2130969128;

    public static int fontProviderQuery = 2130969129;

    public static int fontStyle = 2130969131;

    public static int fontVariationSettings = 2130969132;

    public static int fontWeight = 2130969133;

    public static int keylines = 2130969228;

    public static int layout_anchor = 2130969239;

    public static int layout_anchorGravity = 2130969240;

    public static int layout_behavior = 2130969241;

    public static int layout_dodgeInsetEdges = 2130969293;

    public static int layout_insetEdge = 2130969304;

    public static int layout_keyline = 2130969305;

    public static int statusBarBackground = 2130969633;

    public static int ttcIndex = 2130969830;

    private attr() {}
  }

  public static final class color {
    public static int notification_action_color_filter = 2131100439;

    public static int notification_icon_bg_color = 2131100440;

    public static int ripple_material_light = 2131100453;

    public static int secondary_text_default_material_light = 2131100455;

    private color() {}
  }

  public static final class dimen {
    public static int compat_button_inset_horizontal_material = 2131165270;

    public static int compat_button_inset_vertical_material = 2131165271;

    public static int compat_button_padding_horizontal_material = 2131165272;

    public static int compat_button_padding_vertical_material = 2131165273;

    public static int compat_control_corner_material = 2131165274;

    public static int compat_notification_large_icon_max_height = 2131165275;

    public static int compat_notification_large_icon_max_width = 2131165276;

    public static int notification_action_icon_size = 2131165937;

    public static int notification_action_text_size = 2131165938;

    public static int notification_big_circle_margin = 2131165939;

    public static int notification_content_margin_start = 2131165940;

    public static int notification_large_icon_height = 2131165941;

    public static int notification_large_icon_width = 2131165942;

    public static int notification_main_column_padding_top = 2131165943;

    public static int notification_media_narrow_margin = 2131165944;

    public static int notification_right_icon_size = 2131165945;

    public static int notification_right_side_padding_top = 2131165946;

    public static int notification_small_icon_background_padding = 2131165947;

    public static int notification_small_icon_size_as_large = 2131165948;

    public static int notification_subtext_size = 2131165949;

    public static int notification_top_pad = 2131165950;

    public static int notification_top_pad_large_text = 2131165951;

    private dimen() {}
  }

  public static final class drawable {
    public static int notification_action_background = 2131231141;

    public static int notification_bg = 2131231142;

    public static int notification_bg_low = 2131231143;

    public static int notification_bg_low_normal = 2131231144;

    public static int notification_bg_low_pressed = 2131231145;

    public static int notification_bg_normal = 2131231146;

    public static int notification_bg_normal_pressed = 2131231147;

    public static int notification_icon_background = 2131231148;

    public static int notification_template_icon_bg = 2131231150;

    public static int notification_template_icon_low_bg = 2131231151;

    public static int notification_tile_bg = 2131231152;

    public static int notify_panel_notification_icon_bg = 2131231153;

    private drawable() {}
  }

  public static final class id {
    public static int accessibility_action_clickable_span = 2131296274;

    public static int accessibility_custom_action_0 = 2131296275;

    public static int accessibility_custom_action_1 = 2131296276;

    public static int accessibility_custom_action_10 = 2131296277;

    public static int accessibility_custom_action_11 = 2131296278;

    public static int accessibility_custom_action_12 = 2131296279;

    public static int accessibility_custom_action_13 = 2131296280;

    public static int accessibility_custom_action_14 = 2131296281;

    public static int accessibility_custom_action_15 = 2131296282;

    public static int accessibility_custom_action_16 = 2131296283;

    public static int accessibility_custom_action_17 = 2131296284;

    public static int accessibility_custom_action_18 = 2131296285;

    public static int accessibility_custom_action_19 = 2131296286;

    public static int accessibility_custom_action_2 = 2131296287;

    public static int accessibility_custom_action_20 = 2131296288;

    public static int accessibility_custom_action_21 = 2131296289;

    public static int accessibility_custom_action_22 = 2131296290;

    public static int accessibility_custom_action_23 = 2131296291;

    public static int accessibility_custom_action_24 = 2131296292;

    public static int accessibility_custom_action_25 = 2131296293;

    public static int accessibility_custom_action_26 = 2131296294;

    public static int accessibility_custom_action_27 = 2131296295;

    public static int accessibility_custom_action_28 = 2131296296;

    public static int accessibility_custom_action_29 = 2131296297;

    public static int accessibility_custom_action_3 = 2131296298;

    public static int accessibility_custom_action_30 = 2131296299;

    public static int accessibility_custom_action_31 = 2131296300;

    public static int accessibility_custom_action_4 = 2131296301;

    public static int accessibility_custom_action_5 = 2131296302;

    public static int accessibility_custom_action_6 = 2131296303;

    public static int accessibility_custom_action_7 = 2131296304;

    public static int accessibility_custom_action_8 = 2131296305;

    public static int accessibility_custom_action_9 = 2131296306;

    public static int action_container = 2131296318;

    public static int action_divider = 2131296320;

    public static int action_image = 2131296322;

    public static int action_text = 2131296330;

    public static int actions = 2131296331;

    public static int async = 2131296359;

    public static int blocking = 2131296371;

    public static int bottom = 2131296374;

    public static int chronometer = 2131296425;

    public static int dialog_button = 2131296467;

    public static int end = 2131296500;

    public static int forever = 2131296551;

    public static int icon = 2131296578;

    public static int icon_group = 2131296579;

    public static int info = 2131296643;

    public static int italic = 2131296647;

    public static int left = 2131296659;

    public static int line1 = 2131296663;

    public static int line3 = 2131296664;

    public static int none = 2131296774;

    public static int normal = 2131296775;

    public static int notification_background = 2131296777;

    public static int notification_main_column = 2131296778;

    public static int notification_main_column_container = 2131296779;

    public static int right = 2131296833;

    public static int right_icon = 2131296835;

    public static int right_side = 2131296836;

    public static int start = 2131296941;

    public static int tag_accessibility_actions = 2131296978;

    public static int tag_accessibility_clickable_spans = 2131296979;

    public static int tag_accessibility_heading = 2131296980;

    public static int tag_accessibility_pane_title = 2131296981;

    public static int tag_screen_reader_focusable = 2131296986;

    public static int tag_transition_group = 2131296989;

    public static int tag_unhandled_key_event_manager = 2131296990;

    public static int tag_unhandled_key_listeners = 2131296991;

    public static int text = 2131296993;

    public static int text2 = 2131296994;

    public static int time = 2131297009;

    public static int title = 2131297010;

    public static int top = 2131297015;

    private id() {}
  }

  public static final class integer {
    public static int google_play_services_version = 2131361800;

    public static int status_bar_notification_info_maxnum = 2131361859;

    private integer() {}
  }

  public static final class layout {
    public static int custom_dialog = 2131492924;

    public static int notification_action = 2131493037;

    public static int notification_action_tombstone = 2131493038;

    public static int notification_template_custom_big = 2131493039;

    public static int notification_template_icon_group = 2131493040;

    public static int notification_template_part_chronometer = 2131493041;

    public static int notification_template_part_time = 2131493042;

    private layout() {}
  }

  public static final class raw {
    public static int firebase_common_keep = 2131820566;

    private raw() {}
  }

  public static final class string {
    public static int common_google_play_services_unknown_issue = 2131886236;

    public static int status_bar_notification_info_overflow = 2131886665;

    private string() {}
  }

  public static final class style {
    public static int TextAppearance_Compat_Notification = 2131952058;

    public static int TextAppearance_Compat_Notification_Info = 2131952059;

    public static int TextAppearance_Compat_Notification_Line2 = 2131952060;

    public static int TextAppearance_Compat_Notification_Time = 2131952061;

    public static int TextAppearance_Compat_Notification_Title = 2131952062;

    public static int Widget_Compat_NotificationActionContainer = 2131952418;

    public static int Widget_Compat_NotificationActionText = 2131952419;

    public static int Widget_Support_CoordinatorLayout = 2131952718;

    private style() {}
  }

  public static final class styleable {
    public static int ColorStateListItem_alpha = 3;

    public static int ColorStateListItem_android_alpha = 1;

    public static int ColorStateListItem_android_color = 0;

    public static int ColorStateListItem_android_lStar = 2;

    public static int ColorStateListItem_lStar = 4;

    public static int CoordinatorLayout_Layout_android_layout_gravity = 0;

    public static int CoordinatorLayout_Layout_layout_anchor = 1;

    public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;

    public static int CoordinatorLayout_Layout_layout_behavior = 3;

    public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;

    public static int CoordinatorLayout_Layout_layout_insetEdge = 5;

    public static int CoordinatorLayout_Layout_layout_keyline = 6;

    public static int CoordinatorLayout_keylines = 0;

    public static int CoordinatorLayout_statusBarBackground = 1;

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

    public static int FontFamily_fontProviderAuthority = 0;

    public static int FontFamily_fontProviderCerts = 1;

    public static int FontFamily_fontProviderFallbackQuery = 2;

    public static int FontFamily_fontProviderFetchStrategy = 3;

    public static int FontFamily_fontProviderFetchTimeout = 4;

    public static int FontFamily_fontProviderPackage = 5;

    public static int FontFamily_fontProviderQuery = 6;

    public static int FontFamily_fontProviderSystemFontFamily = 7;

    public static int GradientColorItem_android_color = 0;

    public static int GradientColorItem_android_offset = 1;

    public static int GradientColor_android_centerColor = 7;

    public static int GradientColor_android_centerX = 3;

    public static int GradientColor_android_centerY = 4;

    public static int GradientColor_android_endColor = 1;

    public static int GradientColor_android_endX = 10;

    public static int GradientColor_android_endY = 11;

    public static int GradientColor_android_gradientRadius = 5;

    public static int GradientColor_android_startColor = 0;

    public static int GradientColor_android_startX = 8;

    public static int GradientColor_android_startY = 9;

    public static int GradientColor_android_tileMode = 6;

    public static int GradientColor_android_type = 2;

    public static int[] ColorStateListItem = new int[] {
        16843173, 16843551, 16844359, 2130968622, 2130969229
    };

    public static int[] CoordinatorLayout = new int[] {
        2130969228, 2130969633
    };

    public static int[] CoordinatorLayout_Layout = new int[] {
        16842931, 2130969239, 2130969240, 2130969241, 2130969293, 2130969304, 
        2130969305
    };

    public static int[] FontFamily = new int[] {
        2130969123, 2130969124, 2130969125, 2130969126, 2130969127, 2130969128, 
        2130969129, 2130969130
    };

    public static int[] FontFamilyFont = new int[] {
        16844082, 16844083, 16844095, 16844143, 16844144, 2130969121, 2130969131, 
        2130969132, 2130969133, 2130969830
    };

    public static int[] GradientColor = new int[] {
        16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 
        16843275, 16844048, 16844049, 16844050, 16844051
    };

    public static int[] GradientColorItem = new int[] {
        16843173, 16844052
    };

    private styleable() {}
  }
}
