package androidx.core;

public final class R {
    private R() {
    }

    public static final class styleable {
        public static final int ColorStateListItem_alpha = 2;
        public static final int ColorStateListItem_android_alpha = 1;
        public static final int ColorStateListItem_android_color = 0;
        public static final int[] ColorStateListItem = {16843173, 16843551, 2130903080};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130903278, 2130903286, 2130903287, 2130903288, 2130903595};
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] FontFamily = {2130903280, 2130903281, 2130903282, 2130903283, 2130903284, 2130903285};
        public static final int GradientColorItem_android_color = 0;
        public static final int GradientColorItem_android_offset = 1;
        public static final int[] GradientColorItem = {16843173, 16844052};
        public static final int GradientColor_android_centerColor = 7;
        public static final int GradientColor_android_centerX = 3;
        public static final int GradientColor_android_centerY = 4;
        public static final int GradientColor_android_endColor = 1;
        public static final int GradientColor_android_endX = 10;
        public static final int GradientColor_android_endY = 11;
        public static final int GradientColor_android_gradientRadius = 5;
        public static final int GradientColor_android_startColor = 0;
        public static final int GradientColor_android_startX = 8;
        public static final int GradientColor_android_startY = 9;
        public static final int GradientColor_android_tileMode = 6;
        public static final int GradientColor_android_type = 2;
        public static final int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};

        private styleable() {
        }
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131755302;
        public static final int TextAppearance_Compat_Notification_Info = 2131755303;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131755305;
        public static final int TextAppearance_Compat_Notification_Time = 2131755308;
        public static final int TextAppearance_Compat_Notification_Title = 2131755310;
        public static final int Widget_Compat_NotificationActionContainer = 2131755477;
        public static final int Widget_Compat_NotificationActionText = 2131755478;

        private style() {
        }
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131689596;

        private string() {
        }
    }

    public static final class layout {
        public static final int notification_action = 2131427397;
        public static final int notification_action_tombstone = 2131427398;
        public static final int notification_template_custom_big = 2131427405;
        public static final int notification_template_icon_group = 2131427406;
        public static final int notification_template_part_chronometer = 2131427410;
        public static final int notification_template_part_time = 2131427411;

        private layout() {
        }
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131296271;

        private integer() {
        }
    }

    public static final class id {
        public static final int action_container = 2131230734;
        public static final int action_divider = 2131230737;
        public static final int action_image = 2131230738;
        public static final int action_text = 2131230744;
        public static final int actions = 2131230745;
        public static final int async = 2131230754;
        public static final int blocking = 2131230760;
        public static final int chronometer = 2131230817;
        public static final int forever = 2131230870;
        public static final int icon = 2131230878;
        public static final int icon_group = 2131230879;
        public static final int info = 2131230884;
        public static final int italic = 2131230890;
        public static final int line1 = 2131230899;
        public static final int line3 = 2131230900;
        public static final int normal = 2131230927;
        public static final int notification_background = 2131230929;
        public static final int notification_main_column = 2131230930;
        public static final int notification_main_column_container = 2131230931;
        public static final int right_icon = 2131230960;
        public static final int right_side = 2131230961;
        public static final int tag_transition_group = 2131231020;
        public static final int tag_unhandled_key_event_manager = 2131231021;
        public static final int tag_unhandled_key_listeners = 2131231022;
        public static final int text = 2131231023;
        public static final int text2 = 2131231024;
        public static final int time = 2131231035;
        public static final int title = 2131231037;

        private id() {
        }
    }

    public static final class drawable {
        public static final int notification_action_background = 2131165399;
        public static final int notification_bg = 2131165400;
        public static final int notification_bg_low = 2131165401;
        public static final int notification_bg_low_normal = 2131165402;
        public static final int notification_bg_low_pressed = 2131165403;
        public static final int notification_bg_normal = 2131165404;
        public static final int notification_bg_normal_pressed = 2131165405;
        public static final int notification_icon_background = 2131165406;
        public static final int notification_template_icon_bg = 2131165407;
        public static final int notification_template_icon_low_bg = 2131165408;
        public static final int notification_tile_bg = 2131165409;
        public static final int notify_panel_notification_icon_bg = 2131165410;

        private drawable() {
        }
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131099746;
        public static final int compat_button_inset_vertical_material = 2131099747;
        public static final int compat_button_padding_horizontal_material = 2131099748;
        public static final int compat_button_padding_vertical_material = 2131099749;
        public static final int compat_control_corner_material = 2131099750;
        public static final int compat_notification_large_icon_max_height = 2131099751;
        public static final int compat_notification_large_icon_max_width = 2131099752;
        public static final int notification_action_icon_size = 2131099876;
        public static final int notification_action_text_size = 2131099877;
        public static final int notification_big_circle_margin = 2131099878;
        public static final int notification_content_margin_start = 2131099879;
        public static final int notification_large_icon_height = 2131099880;
        public static final int notification_large_icon_width = 2131099881;
        public static final int notification_main_column_padding_top = 2131099882;
        public static final int notification_media_narrow_margin = 2131099883;
        public static final int notification_right_icon_size = 2131099884;
        public static final int notification_right_side_padding_top = 2131099885;
        public static final int notification_small_icon_background_padding = 2131099886;
        public static final int notification_small_icon_size_as_large = 2131099887;
        public static final int notification_subtext_size = 2131099888;
        public static final int notification_top_pad = 2131099889;
        public static final int notification_top_pad_large_text = 2131099890;

        private dimen() {
        }
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131034315;
        public static final int notification_icon_bg_color = 2131034316;
        public static final int ripple_material_light = 2131034332;
        public static final int secondary_text_default_material_light = 2131034334;

        private color() {
        }
    }

    public static final class attr {
        public static final int alpha = 2130903080;
        public static final int font = 2130903278;
        public static final int fontProviderAuthority = 2130903280;
        public static final int fontProviderCerts = 2130903281;
        public static final int fontProviderFetchStrategy = 2130903282;
        public static final int fontProviderFetchTimeout = 2130903283;
        public static final int fontProviderPackage = 2130903284;
        public static final int fontProviderQuery = 2130903285;
        public static final int fontStyle = 2130903286;
        public static final int fontVariationSettings = 2130903287;
        public static final int fontWeight = 2130903288;
        public static final int ttcIndex = 2130903595;

        private attr() {
        }
    }
}
