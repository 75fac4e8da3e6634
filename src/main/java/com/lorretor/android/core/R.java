package com.lorretor.android.core;

public final class R {

	private R() {}

	public static final class attr {

		private attr() {}

		public static final int font = 0x7f0300d8;
		public static final int fontProviderAuthority = 0x7f0300db;
		public static final int fontProviderCerts = 0x7f0300dc;
		public static final int fontProviderFetchStrategy = 0x7f0300dd;
		public static final int fontProviderFetchTimeout = 0x7f0300de;
		public static final int fontProviderPackage = 0x7f0300df;
		public static final int fontProviderQuery = 0x7f0300e0;
		public static final int fontStyle = 0x7f0300e1;
		public static final int fontWeight = 0x7f0300e3;
	}

	public static final class bool {
		private bool() {}

		public static final int abc_action_bar_embed_tabs = 0x7f040000;
	}

	public static final class color {

		private color() {}

		public static final int notification_action_color_filter = 0x7f05009a;
		public static final int notification_icon_bg_color = 0x7f05009b;
		public static final int notification_material_background_media_default_color = 0x7f05009c;
		public static final int primary_text_default_material_dark = 0x7f0500b0;
		public static final int ripple_material_light = 0x7f0500bb;
		public static final int secondary_text_default_material_dark = 0x7f0500c2;
		public static final int secondary_text_default_material_light = 0x7f0500c3;
	}

	public static final class dimen {
		private dimen() {}

		public static final int compat_button_inset_horizontal_material = 0x7f06007d;
		public static final int compat_button_inset_vertical_material = 0x7f06007e;
		public static final int compat_button_padding_horizontal_material = 0x7f06007f;
		public static final int compat_button_padding_vertical_material = 0x7f060080;
		public static final int compat_control_corner_material = 0x7f060081;
		public static final int notification_action_icon_size = 0x7f0600a3;
		public static final int notification_action_text_size = 0x7f0600a4;
		public static final int notification_big_circle_margin = 0x7f0600a5;
		public static final int notification_content_margin_start = 0x7f0600a6;
		public static final int notification_large_icon_height = 0x7f0600a9;
		public static final int notification_large_icon_width = 0x7f0600aa;
		public static final int notification_main_column_padding_top = 0x7f0600ab;
		public static final int notification_media_narrow_margin = 0x7f0600ac;
		public static final int notification_right_icon_size = 0x7f0600ad;
		public static final int notification_right_side_padding_top = 0x7f0600ae;
		public static final int notification_small_icon_background_padding = 0x7f0600af;
		public static final int notification_small_icon_size_as_large = 0x7f0600b0;
		public static final int notification_subtext_size = 0x7f0600b1;
		public static final int notification_top_pad = 0x7f0600b2;
		public static final int notification_top_pad_large_text = 0x7f0600b3;
	}

	public static final class drawable {
		private drawable() {}

		public static final int notification_action_background = 0x7f0701ae;
		public static final int notification_bg = 0x7f0701af;
		public static final int notification_bg_low = 0x7f0701b0;
		public static final int notification_bg_low_normal = 0x7f0701b1;
		public static final int notification_bg_low_pressed = 0x7f0701b2;
		public static final int notification_bg_normal = 0x7f0701b3;
		public static final int notification_bg_normal_pressed = 0x7f0701b4;
		public static final int notification_icon_background = 0x7f0701b6;
		public static final int notification_template_icon_bg = 0x7f0701b7;
		public static final int notification_template_icon_low_bg = 0x7f0701b8;
		public static final int notification_tile_bg = 0x7f0701b9;
		public static final int notify_panel_notification_icon_bg = 0x7f0701ba;
	}

	public static final class id {

		private id() {}

		public static final int action0 = 0x7f08000b;
		public static final int action_container = 0x7f080014;
		public static final int action_divider = 0x7f080016;
		public static final int action_image = 0x7f080018;
		public static final int action_text = 0x7f08001f;
		public static final int actions = 0x7f080020;
		public static final int async = 0x7f080034;
		public static final int blocking = 0x7f080043;
		public static final int cancel_action = 0x7f080062;
		public static final int chronometer = 0x7f080084;
		public static final int end_padder = 0x7f0800ce;
		public static final int forever = 0x7f0800ea;
		public static final int icon = 0x7f080104;
		public static final int icon_group = 0x7f080105;
		public static final int info = 0x7f08010f;
		public static final int italic = 0x7f08011a;

		public static final int line1 = 0x7f08012c;
		public static final int line3 = 0x7f08012d;

		public static final int media_actions = 0x7f08014c;
		public static final int normal = 0x7f08017f;
		public static final int notification_background = 0x7f080186;
		public static final int notification_main_column = 0x7f080187;
		public static final int notification_main_column_container = 0x7f080188;
		public static final int right_icon = 0x7f0801dc;
		public static final int right_side = 0x7f0801dd;
		public static final int status_bar_latest_event_content = 0x7f080224;
		public static final int text = 0x7f080243;
		public static final int text2 = 0x7f080245;
		public static final int time = 0x7f080251;
		public static final int title = 0x7f08025c;
	}
	
	public static final class integer {
		private integer() {}

		public static final int cancel_button_image_alpha = 0x7f090002;
		public static final int status_bar_notification_info_maxnum = 0x7f09000c;
	}

	public static final class layout {
		private layout() {}

		public static final int notification_action = 0x7f0b005f;
		public static final int notification_action_tombstone = 0x7f0b0060;
		public static final int notification_media_action = 0x7f0b0061;
		public static final int notification_media_cancel_action = 0x7f0b0062;
		public static final int notification_template_big_media = 0x7f0b0063;
		public static final int notification_template_big_media_custom = 0x7f0b0064;
		public static final int notification_template_big_media_narrow = 0x7f0b0065;
		public static final int notification_template_big_media_narrow_custom = 0x7f0b0066;
		public static final int notification_template_custom_big = 0x7f0b0067;
		public static final int notification_template_icon_group = 0x7f0b0068;
		public static final int notification_template_lines_media = 0x7f0b0069;
		public static final int notification_template_media = 0x7f0b006a;
		public static final int notification_template_media_custom = 0x7f0b006b;
		public static final int notification_template_part_chronometer = 0x7f0b006c;
		public static final int notification_template_part_time = 0x7f0b006d;
	}


	public static final class string {
		private string() {}

		public static final int core_device_size;
		public static final int status_bar_notification_info_overflow = 0x7f0e01ea;

		static {
			core_device_size = 0x7f0e00d2;
		}
	}

	public static final class style {
		private style() {}

		public static final int TextAppearance_Compat_Notification = 0x7f0f010b;
		public static final int TextAppearance_Compat_Notification_Info = 0x7f0f010c;
		public static final int TextAppearance_Compat_Notification_Info_Media = 0x7f0f010d;
		public static final int TextAppearance_Compat_Notification_Line2 = 0x7f0f010e;
		public static final int TextAppearance_Compat_Notification_Line2_Media = 0x7f0f010f;
		public static final int TextAppearance_Compat_Notification_Media = 0x7f0f0110;
		public static final int TextAppearance_Compat_Notification_Time = 0x7f0f0111;
		public static final int TextAppearance_Compat_Notification_Time_Media = 0x7f0f0112;
		public static final int TextAppearance_Compat_Notification_Title = 0x7f0f0113;
		public static final int TextAppearance_Compat_Notification_Title_Media = 0x7f0f0114;
		public static final int Widget_Compat_NotificationActionContainer = 0x7f0f018f;
		public static final int Widget_Compat_NotificationActionText = 0x7f0f0190;
		public static final int match = 0x7f0f019c;
		public static final int match_height = 0x7f0f019d;
		public static final int match_width = 0x7f0f01a0;
		public static final int no_height_match = 0x7f0f01ab;
		public static final int no_height_wrap = 0x7f0f01ac;
		public static final int no_width_match = 0x7f0f01ad;
		public static final int no_width_wrap = 0x7f0f01ae;

		public static final int wrap = 0x7f0f01b1;
	}

	public static final class styleable {
		private styleable() {}

		public static final int[] FontFamily = {
			0x7f0300db, 0x7f0300dc, 0x7f0300dd, 0x7f0300de,
			0x7f0300df, 0x7f0300e0
		};
		public static final int[] FontFamilyFont = {
			0x01010532, 0x01010533, 0x0101053f, 0x7f0300d8,
			0x7f0300e1, 0x7f0300e3
		};
		public static final int FontFamilyFont_android_font = 0;
		public static final int FontFamilyFont_android_fontStyle = 2;
		public static final int FontFamilyFont_android_fontWeight = 1;
		public static final int FontFamilyFont_font = 3;
		public static final int FontFamilyFont_fontStyle = 4;
		public static final int FontFamilyFont_fontWeight = 5;
		public static final int FontFamily_fontProviderAuthority = 0;
		public static final int FontFamily_fontProviderCerts = 1;
		public static final int FontFamily_fontProviderFetchStrategy = 2;
		public static final int FontFamily_fontProviderFetchTimeout = 3;
		public static final int FontFamily_fontProviderPackage = 4;
		public static final int FontFamily_fontProviderQuery = 5;
	}
}
