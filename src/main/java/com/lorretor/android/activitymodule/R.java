package com.lorretor.android.activitymodule;

public final class R {
    private R() {
    }

    public static final class bool {
        private bool() {
        }

        public static final int abc_action_bar_embed_tabs = 2130968576;
    }

    public static final class layout {
        private layout() {
        }

        public static final int rootlayer = 2131427442;
        public static final int toc = 2131427447;
        public static final int notification_action = 2131427423;
        public static final int notification_action_tombstone = 2131427424;
        public static final int notification_media_action = 2131427425;
        public static final int notification_media_cancel_action = 2131427426;
        public static final int notification_template_big_media = 2131427427;
        public static final int notification_template_big_media_narrow = 2131427429;
        public static final int notification_template_lines_media = 2131427433;
        public static final int notification_template_media = 2131427434;
        public static final int notification_template_part_chronometer = 2131427436;
        public static final int notification_template_part_time = 2131427437;
        public static final int notification_template_icon_group = 2131427432;
        public static final int notification_template_big_media_custom = 2131427428;
        public static final int notification_template_big_media_narrow_custom = 2131427430;
        public static final int notification_template_media_custom = 2131427435;
        public static final int notification_template_custom_big = 2131427431;
    }

    public static final class style {
        private style() {
        }

        public static final int Widget_Compat_NotificationActionContainer = 2131689871;
        public static final int Widget_Compat_NotificationActionText = 2131689872;
        public static final int TextAppearance_Compat_Notification = 2131689739;
        public static final int TextAppearance_Compat_Notification_Title = 2131689747;
        public static final int TextAppearance_Compat_Notification_Info = 2131689740;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131689741;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131689742;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131689743;
        public static final int TextAppearance_Compat_Notification_Media = 2131689744;
        public static final int TextAppearance_Compat_Notification_Time = 2131689745;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131689746;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131689748;
        public static final int no_height_match = 2131689899;
        public static final int no_height_wrap = 2131689900;
        public static final int no_width_match = 2131689901;
        public static final int no_width_wrap = 2131689902;
        public static final int match = 2131689884;
        public static final int wrap = 2131689905;
        public static final int match_height = 2131689885;
        public static final int match_width = 2131689888;
    }

    public static final class color {
        private color() {
        }

        public static final int notification_action_color_filter = 2131034266;
        public static final int notification_icon_bg_color = 2131034267;
        public static final int ripple_material_light = 2131034299;
        public static final int secondary_text_default_material_light = 2131034307;
        public static final int secondary_text_default_material_dark = 2131034306;
        public static final int primary_text_default_material_dark = 2131034288;
        public static final int notification_material_background_media_default_color = 2131034268;
    }

    public static final class dimen {
        private dimen() {
        }

        public static final int compat_button_inset_horizontal_material = 2131099773;
        public static final int compat_button_inset_vertical_material = 2131099774;
        public static final int compat_button_padding_horizontal_material = 2131099775;
        public static final int compat_button_padding_vertical_material = 2131099776;
        public static final int compat_control_corner_material = 2131099777;
        public static final int notification_action_icon_size = 2131099811;
        public static final int notification_action_text_size = 2131099812;
        public static final int notification_big_circle_margin = 2131099813;
        public static final int notification_content_margin_start = 2131099814;
        public static final int notification_large_icon_height = 2131099817;
        public static final int notification_large_icon_width = 2131099818;
        public static final int notification_main_column_padding_top = 2131099819;
        public static final int notification_media_narrow_margin = 2131099820;
        public static final int notification_right_icon_size = 2131099821;
        public static final int notification_right_side_padding_top = 2131099822;
        public static final int notification_small_icon_background_padding = 2131099823;
        public static final int notification_small_icon_size_as_large = 2131099824;
        public static final int notification_subtext_size = 2131099825;
        public static final int notification_top_pad = 2131099826;
        public static final int notification_top_pad_large_text = 2131099827;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int notification_action_background = 2131165614;
        public static final int notification_bg = 2131165615;
        public static final int notification_bg_low = 2131165616;
        public static final int notification_bg_low_normal = 2131165617;
        public static final int notification_bg_low_pressed = 2131165618;
        public static final int notification_bg_normal = 2131165619;
        public static final int notification_bg_normal_pressed = 2131165620;
        public static final int notification_icon_background = 2131165622;
        public static final int notification_template_icon_bg = 2131165623;
        public static final int notification_template_icon_low_bg = 2131165624;
        public static final int notification_tile_bg = 2131165625;
        public static final int notify_panel_notification_icon_bg = 2131165626;
    }

    public static final class id {
        private id() {
        }

        public static final int ContentView = 2131230723;
        public static final int action0 = 2131230731;
        public static final int action_container = 2131230740;
        public static final int action_divider = 2131230742;
        public static final int action_image = 2131230744;
        public static final int action_text = 2131230751;
        public static final int actions = 2131230752;
        public static final int async = 2131230772;
        public static final int blocking = 2131230787;
        public static final int cancel_action = 2131230818;
        public static final int chronometer = 2131230852;
        public static final int end_padder = 2131230926;
        public static final int forever = 2131230954;
        public static final int icon = 2131230980;
        public static final int icon_group = 2131230981;
        public static final int info = 2131230991;
        public static final int italic = 2131231002;
        public static final int leftPane = 2131231017;
        public static final int line1 = 2131231020;
        public static final int line3 = 2131231021;
        public static final int media_actions = 2131231052;
        public static final int normal = 2131231103;
        public static final int notification_background = 2131231110;
        public static final int notification_main_column = 2131231111;
        public static final int notification_main_column_container = 2131231112;
        public static final int right_icon = 2131231196;
        public static final int right_side = 2131231197;
        public static final int status_bar_latest_event_content = 2131231268;
        public static final int text = 2131231299;
        public static final int text2 = 2131231301;
        public static final int time = 2131231313;
        public static final int title = 2131231324;
    }

    public static final class integer {
        private integer() {
        }

        public static final int cancel_button_image_alpha = 2131296258;
        public static final int status_bar_notification_info_maxnum = 2131296268;
    }

    public static final class anim {
        private anim() {
        }

        public static final int none = 2130771978;
        public static final int slide_in_down = 2130771982;
        public static final int slide_in_left = 2130771983;
        public static final int slide_in_right = 2130771984;
        public static final int slide_out_down = 2130771985;
        public static final int slide_out_left = 2130771986;
        public static final int slide_out_right = 2130771987;
    }

    public static final class string {
        private string() {
        }

        public static final int core_device_size = 2131624146;
        public static final int status_bar_notification_info_overflow = 2131624426;
    }

    public static final class styleable {
        private styleable() {
        }

        public static final int[] FontFamily = {2130903259, 2130903260, 2130903261, 2130903262, 2130903263, 2130903264};
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] FontFamilyFont = {android.R.attr.font, android.R.attr.fontWeight, android.R.attr.fontStyle, 2130903256, 2130903265, 2130903267};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
    }

    public static final class attr {
        private attr() {
        }

        public static final int font = 2130903256;
        public static final int fontProviderAuthority = 2130903259;
        public static final int fontProviderCerts = 2130903260;
        public static final int fontProviderFetchStrategy = 2130903261;
        public static final int fontProviderFetchTimeout = 2130903262;
        public static final int fontProviderPackage = 2130903263;
        public static final int fontProviderQuery = 2130903264;
        public static final int fontStyle = 2130903265;
        public static final int fontWeight = 2130903267;
    }
}
