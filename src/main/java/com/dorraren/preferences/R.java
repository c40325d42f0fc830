package com.dorraren.preferences;

public final class R {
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

    public static final class color {
        public static final int background_holo_light = 2131296256;
        public static final int bright_foreground_holo_dark = 2131296257;
        public static final int dim_foreground_disabled_holo_dark = 2131296258;
        public static final int dim_foreground_holo_dark = 2131296259;
    }

    public static final class drawable {
        public static final int ic_launcher = 2130837506;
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
    }

    public static final class id {
        public static final int color_panel_new = 2131427328;
        public static final int color_panel_old = 2131427329;
        public static final int color_picker_view = 2131427330;
        public static final int dialog_color_picker_extra_layout_landscape = 2131427331;
        public static final int layout1 = 2131427343;
        public static final int preference_preview_color_panel = 2131427334;
    }

    public static final class integer {
        public static final int COLOR_BLACK = 2131492864;
        public static final int COLOR_GREEN = 2131492865;
    }

    public static final class layout {
        public static final int dialog_color_picker = 2130968577;
        public static final int preference_preview_layout = 2130968578;
    }

    public static final class string {
        public static final int dialog_color_picker = 2131558416;
        public static final int press_color_to_apply = 2131558525;
    }

    public static final class style {
        public static final int dialog_color_pciker_view_portrait = 2131623937;
        public static final int dialog_color_picker_view_portrait = 2131623936;
    }

    public static final class styleable {
        public static final int[] Android = {16842901, 16842902, 16842903, 16842904, 16842905, 16842906, 16842907};
        public static final int Android_android_textColor = 3;
        public static final int Android_android_textColorHighlight = 4;
        public static final int Android_android_textColorHint = 5;
        public static final int Android_android_textColorLink = 6;
        public static final int Android_android_textSize = 0;
        public static final int Android_android_textStyle = 2;
        public static final int Android_android_typeface = 1;
        public static final int[] ColorPickerPreference = {2130771968, 2130771969};
        public static final int ColorPickerPreference_showDialogTitle = 0;
        public static final int ColorPickerPreference_showSelectedColorInList = 1;
        public static final int[] ColorPickerView = {2130771970, 2130771971, 2130771972, 2130771973};
        public static final int ColorPickerView_alphaChannelText = 1;
        public static final int ColorPickerView_alphaChannelVisible = 0;
        public static final int ColorPickerView_colorPickerBorderColor = 3;
        public static final int ColorPickerView_colorPickerSliderColor = 2;
        public static final int[] ListPreferenceMultiSelect = {2130771974, 2130771975};
        public static final int ListPreferenceMultiSelect_checkAll = 0;
        public static final int ListPreferenceMultiSelect_separator = 1;
        public static final int[] Switch = {2130771976, 2130771977, 2130771978, 2130771979, 2130771980, 2130771981, 2130771982, 2130771983};
        public static final int[] SwitchPreference = {2130771984, 2130771985, 2130771986, 2130771987, 2130771988};
        public static final int SwitchPreference_disableDependentsState = 4;
        public static final int SwitchPreference_summaryOff = 1;
        public static final int SwitchPreference_summaryOn = 0;
        public static final int SwitchPreference_switchTextOff = 3;
        public static final int SwitchPreference_switchTextOn = 2;
        public static final int Switch_switchMinWidth = 6;
        public static final int Switch_switchPadding = 7;
        public static final int Switch_switchTextAppearance = 5;
        public static final int Switch_textOff = 3;
        public static final int Switch_textOn = 2;
        public static final int Switch_thumb = 0;
        public static final int Switch_thumbTextPadding = 4;
        public static final int Switch_track = 1;
        public static final int[] Theme = {2130771989, 2130771990};
        public static final int Theme_switchPreferenceStyle = 1;
        public static final int Theme_switchStyle = 0;
    }
}
