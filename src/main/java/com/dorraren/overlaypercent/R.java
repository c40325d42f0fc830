package com.dorraren.overlaypercent;

public final class R {
    public static final class array {
        public static final int alignmentOptions = 2131165184;
        public static final int alignmentValues = 2131165185;
        public static final int fontStyleOptions = 2131165186;
        public static final int fontStyleValues = 2131165187;
    }
    public static final class attr {
        public static final int alphaChannelText = 2130771971;
        public static final int alphaChannelVisible = 2130771970;
        public static final int checkAll = 2130771974;
        public static final int colorPickerBorderColor = 2130771973;
        public static final int colorPickerSliderColor = 2130771972;
        public static final int disableDependentsState = 2130771988;
        public static final int separator = 2130771975;
        public static final int showDialogTitle = 2130771968;
        public static final int showSelectedColorInList = 2130771969;
        public static final int summaryOff = 2130771985;
        public static final int summaryOn = 2130771984;
        public static final int switchMinWidth = 2130771982;
        public static final int switchPadding = 2130771983;
        public static final int switchPreferenceStyle = 2130771990;
        public static final int switchStyle = 2130771989;
        public static final int switchTextAppearance = 2130771981;
        public static final int switchTextOff = 2130771987;
        public static final int switchTextOn = 2130771986;
        public static final int textOff = 2130771979;
        public static final int textOn = 2130771978;
        public static final int thumb = 2130771976;
        public static final int thumbTextPadding = 2130771980;
        public static final int track = 2130771977;
    }
    public static final class bool {
        public static final int isTablet = 2131230720;
    }
    public static final class color {
        public static final int background_holo_light = 2131296256;
        public static final int bright_foreground_holo_dark = 2131296257;
        public static final int dim_foreground_disabled_holo_dark = 2131296258;
        public static final int dim_foreground_holo_dark = 2131296259;
    }
    public static final class dimen {
        public static final int colorGridSize = 2131361792;
        public static final int textview_height = 2131361793;
        public static final int textview_width = 2131361794;
    }
    public static final class drawable {
        public static final int arrow_left_float = 2130837504;
        public static final int arrow_right_float = 2130837505;
        public static final int ic_launcher = 2130837506;
        public static final int ic_locale_notification = 2130837507;
        public static final int switch_bg_disabled_holo_dark = 2130837508;
        public static final int switch_bg_disabled_holo_light = 2130837509;
        public static final int switch_bg_focused_holo_dark = 2130837510;
        public static final int switch_bg_focused_holo_light = 2130837511;
        public static final int switch_bg_holo_dark = 2130837512;
        public static final int switch_bg_holo_light = 2130837513;
        public static final int switch_thumb_activated_holo_dark = 2130837514;
        public static final int switch_thumb_activated_holo_light = 2130837515;
        public static final int switch_thumb_disabled_holo_dark = 2130837516;
        public static final int switch_thumb_disabled_holo_light = 2130837517;
        public static final int switch_thumb_holo_dark = 2130837518;
        public static final int switch_thumb_holo_light = 2130837519;
        public static final int switch_thumb_holo_light_v2 = 2130837520;
        public static final int switch_thumb_pressed_holo_dark = 2130837521;
        public static final int switch_thumb_pressed_holo_light = 2130837522;
        public static final int transparent_one = 2130837523;
    }
    public static final class id {
        public static final int arrowDown = 2131427342;
        public static final int arrowLeft = 2131427336;
        public static final int arrowRight = 2131427341;
        public static final int arrowUp = 2131427335;
        public static final int color_panel_new = 2131427328;
        public static final int color_panel_old = 2131427329;
        public static final int color_picker_view = 2131427330;
        public static final int dialog_color_picker_extra_layout_landscape = 2131427331;
        public static final int editNumberContainerId = 2131427332;
        public static final int editNumberId = 2131427333;
        public static final int horizontalTextView = 2131427337;
        public static final int horizontalView = 2131427338;
        public static final int layout1 = 2131427343;
        public static final int preference_preview_color_panel = 2131427334;
        public static final int verticalTextView = 2131427339;
        public static final int verticalView = 2131427340;
    }
    public static final class integer {
        public static final int COLOR_BLACK = 2131492864;
        public static final int COLOR_GREEN = 2131492865;
    }
    public static final class layout {
        public static final int customizer = 2130968576;
        public static final int dialog_color_picker = 2130968577;
        public static final int preference_preview_layout = 2130968578;
    }
    public static final class mipmap {
        public static final int ic_launcher = 2130903040;
    }
    public static final class raw {
        public static final int charger_connect = 2131099648;
        public static final int charger_disconnect = 2131099649;
    }
    public static final class string {
        public static final int accessibility_service_description = 2131558400;
        public static final int accessibility_service_jb_mr2_description = 2131558401;
        public static final int alignment_center = 2131558402;
        public static final int alignment_label = 2131558403;
        public static final int alignment_left = 2131558404;
        public static final int alignment_right = 2131558405;
        public static final int app_name = 2131558406;
        public static final int color_dialog_title = 2131558407;
        public static final int customizer_name = 2131558408;
        public static final int default_align_type = 2131558409;
        public static final int default_lockscreen_align_type = 2131558410;
        public static final int default_lockscreen_offset = 2131558411;
        public static final int device_motorola_warning_text = 2131558412;
        public static final int device_motorola_warning_title = 2131558413;
        public static final int device_samsung_warning_text = 2131558414;
        public static final int device_samsung_warning_title = 2131558415;
        public static final int dialog_color_picker = 2131558416;
        public static final int donated_string = 2131558417;
        public static final int font_bold = 2131558418;
        public static final int font_bold_italic = 2131558419;
        public static final int font_italic = 2131558420;
        public static final int font_normal = 2131558421;
        public static final int font_size_label = 2131558422;
        public static final int horizontal_lockscreen_offset_label = 2131558423;
        public static final int horizontal_text_view = 2131558424;
        public static final int inapp_already_donated = 2131558425;
        public static final int inapp_error = 2131558426;
        public static final int inapp_play_unreachable = 2131558427;
        public static final int inapp_problem_connecting_play = 2131558428;
        public static final int locale_change_notification_text = 2131558429;
        public static final int locale_change_notification_title = 2131558430;
        public static final int locale_change_notifiction_sub_text = 2131558431;
        public static final int locale_fix_notification_text = 2131558432;
        public static final int lockscreen_offset_label = 2131558433;
        public static final int notification_service_name = 2131558434;
        public static final int post_donated_string = 2131558435;
        public static final int pre_donated_request = 2131558436;
        public static final int pre_donated_string = 2131558437;
        public static final int pref_about_click = 2131558438;
        public static final int pref_about_click_summary = 2131558439;
        public static final int pref_alignment = 2131558440;
        public static final int pref_alt_overlay = 2131558441;
        public static final int pref_alt_overlay_summary = 2131558442;
        public static final int pref_battery_critical_percentage = 2131558443;
        public static final int pref_battery_critical_percentage_summary = 2131558444;
        public static final int pref_battery_high_percentage = 2131558445;
        public static final int pref_battery_high_percentage_summary = 2131558446;
        public static final int pref_battery_low_percentage = 2131558447;
        public static final int pref_battery_low_percentage_summary = 2131558448;
        public static final int pref_blink_while_charging = 2131558449;
        public static final int pref_blink_while_charging_summary = 2131558450;
        public static final int pref_boot_start = 2131558451;
        public static final int pref_boot_start_summary = 2131558452;
        public static final int pref_cat_about = 2131558453;
        public static final int pref_cat_advanced = 2131558454;
        public static final int pref_cat_alarms = 2131558455;
        public static final int pref_cat_customize = 2131558456;
        public static final int pref_cat_main = 2131558457;
        public static final int pref_charging_sound = 2131558458;
        public static final int pref_charging_sound_summary = 2131558459;
        public static final int pref_critical_battery_color = 2131558460;
        public static final int pref_critical_battery_outline_color = 2131558461;
        public static final int pref_customizer = 2131558462;
        public static final int pref_customizer_summary = 2131558463;
        public static final int pref_def_battery_outline_color = 2131558464;
        public static final int pref_def_percentage_color = 2131558465;
        public static final int pref_def_percentage_color_summary = 2131558466;
        public static final int pref_def_percentage_outline_color = 2131558467;
        public static final int pref_enable_accessibility = 2131558468;
        public static final int pref_enable_accessibility_summary = 2131558469;
        public static final int pref_enable_notification = 2131558470;
        public static final int pref_enable_notification_summary = 2131558471;
        public static final int pref_enable_single_hour_clock = 2131558472;
        public static final int pref_enable_single_hour_clock_summary = 2131558473;
        public static final int pref_font_size = 2131558474;
        public static final int pref_font_style = 2131558475;
        public static final int pref_font_style_critical = 2131558476;
        public static final int pref_font_style_default = 2131558477;
        public static final int pref_font_style_high = 2131558478;
        public static final int pref_font_style_low = 2131558479;
        public static final int pref_foreground_service = 2131558480;
        public static final int pref_foreground_service_summary = 2131558481;
        public static final int pref_has_outline = 2131558482;
        public static final int pref_has_outline_summary = 2131558483;
        public static final int pref_hide_on_lockscreen = 2131558484;
        public static final int pref_hide_on_lockscreen_summary = 2131558485;
        public static final int pref_hide_when_fully_charged = 2131558486;
        public static final int pref_hide_when_fully_charged_summary = 2131558487;
        public static final int pref_hide_while_lockscreen_and_charging = 2131558488;
        public static final int pref_hide_while_lockscreen_and_charging_summary = 2131558489;
        public static final int pref_high_battery_color = 2131558490;
        public static final int pref_high_battery_outline_color = 2131558491;
        public static final int pref_hour_digit_offset = 2131558492;
        public static final int pref_hour_digit_offset_summary = 2131558493;
        public static final int pref_ignore_ampm_offset = 2131558494;
        public static final int pref_ignore_ampm_offset_summary = 2131558495;
        public static final int pref_ignore_lockscreen_ampm_offset = 2131558496;
        public static final int pref_ignore_lockscreen_ampm_offset_summary = 2131558497;
        public static final int pref_lockscreen_alignment = 2131558498;
        public static final int pref_lockscreen_horizontal_offset = 2131558499;
        public static final int pref_lockscreen_vertical_offset = 2131558500;
        public static final int pref_low_battery_color = 2131558501;
        public static final int pref_low_battery_outline_color = 2131558502;
        public static final int pref_moto_hack = 2131558503;
        public static final int pref_moto_hack_summary = 2131558504;
        public static final int pref_outline_width = 2131558505;
        public static final int pref_outline_width_summary = 2131558506;
        public static final int pref_premium_preferences = 2131558507;
        public static final int pref_premium_preferences_summary = 2131558508;
        public static final int pref_reset = 2131558509;
        public static final int pref_reset_summary = 2131558510;
        public static final int pref_send_to_developer = 2131558511;
        public static final int pref_send_to_developer_summary = 2131558512;
        public static final int pref_show = 2131558513;
        public static final int pref_show_on_fullscreen = 2131558514;
        public static final int pref_show_on_fullscreen_summary = 2131558515;
        public static final int pref_show_percent = 2131558516;
        public static final int pref_show_percent_summary = 2131558517;
        public static final int pref_show_summary = 2131558518;
        public static final int pref_show_while_charging = 2131558519;
        public static final int pref_show_while_charging_summary = 2131558520;
        public static final int pref_single_digit_only = 2131558521;
        public static final int pref_single_digit_only_summary = 2131558522;
        public static final int pref_software_manual = 2131558523;
        public static final int pref_software_manual_summary = 2131558524;
        public static final int press_color_to_apply = 2131558525;
        public static final int service_listener_not_running_warn = 2131558526;
        public static final int service_name = 2131558527;
        public static final int service_not_running_warn = 2131558528;
        public static final int service_not_running_warn_jb_mr2 = 2131558529;
        public static final int thanks_for_donating = 2131558530;
        public static final int vertical_text_view = 2131558531;
    }
    public static final class style {
        public static final int BatteryOverlayTheme = 2131623938;
        public static final int dialog_color_pciker_view_portrait = 2131623937;
        public static final int dialog_color_picker_view_portrait = 2131623936;
    }
    public static final class styleable {
        public static final int[] Android = {
                0x01010095, 0x01010096, 0x01010097, 0x01010098,
                0x01010099, 0x0101009a, 0x0101009b
        };
        public static final int Android_android_textSize = 0;
        public static final int Android_android_typeface = 1;
        public static final int Android_android_textStyle = 2;
        public static final int Android_android_textColor = 3;
        public static final int Android_android_textColorHighlight = 4;
        public static final int Android_android_textColorHint = 5;
        public static final int Android_android_textColorLink = 6;
        public static final int[] ColorPickerPreference = {
                0x7f010000, 0x7f010001
        };
        public static final int ColorPickerPreference_showDialogTitle = 0;
        public static final int ColorPickerPreference_showSelectedColorInList = 1;
        public static final int[] ColorPickerView = {
                0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005
        };
        public static final int ColorPickerView_alphaChannelVisible = 0;
        public static final int ColorPickerView_alphaChannelText = 1;
        public static final int ColorPickerView_colorPickerSliderColor = 2;
        public static final int ColorPickerView_colorPickerBorderColor = 3;
        public static final int[] ListPreferenceMultiSelect = {
                0x7f010006, 0x7f010007
        };
        public static final int ListPreferenceMultiSelect_checkAll = 0;
        public static final int ListPreferenceMultiSelect_separator = 1;
        public static final int[] Switch = {
                0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b,
                0x7f01000c, 0x7f01000d, 0x7f01000e, 0x7f01000f
        };
        public static final int Switch_thumb = 0;
        public static final int Switch_track = 1;
        public static final int Switch_textOn = 2;
        public static final int Switch_textOff = 3;
        public static final int Switch_thumbTextPadding = 4;
        public static final int Switch_switchTextAppearance = 5;
        public static final int Switch_switchMinWidth = 6;
        public static final int Switch_switchPadding = 7;
        public static final int[] SwitchPreference = {
                0x7f010010, 0x7f010011, 0x7f010012, 0x7f010013,
                0x7f010014
        };
        public static final int SwitchPreference_summaryOn = 0;
        public static final int SwitchPreference_summaryOff = 1;
        public static final int SwitchPreference_switchTextOn = 2;
        public static final int SwitchPreference_switchTextOff = 3;
        public static final int SwitchPreference_disableDependentsState = 4;
        public static final int[] Theme = {
                0x7f010015, 0x7f010016
        };
        public static final int Theme_switchStyle = 0;
        public static final int Theme_switchPreferenceStyle = 1;
    }
    public static final class xml {
        public static final int accessibilityservice = 2131034112;
        public static final int customize_preferences = 2131034113;
        public static final int preferences = 2131034114;
    }
}
