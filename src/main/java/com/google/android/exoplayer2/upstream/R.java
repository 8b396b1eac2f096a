package com.google.android.exoplayer2.upstream;

public final class R {
    public static final class drawable {
        public static final int card_channel = 2130837504;
        public static final int card_channel_focused = 2130837505;
        public static final int card_channel_tv = 2130837506;
        public static final int carousel_item_active = 2130837507;
        public static final int carousel_item_bg = 2130837508;
        public static final int grid_selector_overlay = 2130837509;
        public static final int ic_channel_placeholder = 2130837510;
        public static final int ic_pause = 2130837511;
        public static final int ic_play = 2130837512;
        public static final int input_bg = 2130837513;
        public static final int live_badge = 2130837514;
        public static final int scrim_bottom = 2130837515;
        public static final int scrim_top = 2130837516;
    }

    public static final class id {
        public static final int bottom_bar = 2130903040;
        public static final int btn_activate = 2130903041;
        public static final int btn_aspect = 2130903042;
        public static final int btn_back = 2130903043;
        public static final int btn_channels = 2130903044;
        public static final int btn_empty_refresh = 2130903045;
        public static final int btn_error_retry = 2130903046;
        public static final int btn_fav = 2130903047;
        public static final int btn_menu = 2130903048;
        public static final int btn_next = 2130903049;
        public static final int btn_play = 2130903050;
        public static final int btn_player_back = 2130903051;
        public static final int btn_player_retry = 2130903052;
        public static final int btn_prev = 2130903053;
        public static final int btn_search = 2130903054;
        public static final int btn_search_close = 2130903055;
        public static final int carousel_cat_container = 2130903056;
        public static final int carousel_cat_scroll = 2130903057;
        public static final int carousel_container = 2130903058;
        public static final int carousel_scroll = 2130903059;
        public static final int category_container = 2130903060;
        public static final int category_scroll = 2130903061;
        public static final int code_input = 2130903062;
        public static final int et_search = 2130903063;
        public static final int grid = 2130903064;
        public static final int iv_audio_art = 2130903065;
        public static final int iv_logo = 2130903066;
        public static final int layout_audio_art = 2130903067;
        public static final int layout_buffering = 2130903068;
        public static final int layout_carousel = 2130903069;
        public static final int layout_empty = 2130903070;
        public static final int layout_error = 2130903071;
        public static final int layout_loading = 2130903072;
        public static final int layout_player_error = 2130903073;
        public static final int layout_tv_empty = 2130903074;
        public static final int progress = 2130903075;
        public static final int root = 2130903076;
        public static final int search_bar = 2130903077;
        public static final int seekbar = 2130903078;
        public static final int surface_view = 2130903079;
        public static final int top_bar = 2130903080;
        public static final int tv_audio_name = 2130903081;
        public static final int tv_card_name = 2130903082;
        public static final int tv_count = 2130903083;
        public static final int tv_dur = 2130903084;
        public static final int tv_empty_hint = 2130903085;
        public static final int tv_error = 2130903086;
        public static final int tv_error_msg = 2130903087;
        public static final int tv_grid = 2130903088;
        public static final int tv_group = 2130903089;
        public static final int tv_live = 2130903090;
        public static final int tv_live_label = 2130903091;
        public static final int tv_name = 2130903092;
        public static final int tv_player_error_msg = 2130903093;
        public static final int tv_pos = 2130903094;
        public static final int tv_title = 2130903095;
    }

    public static final class layout {
        public static final int activity_activation = 2130968576;
        public static final int activity_channel_list = 2130968577;
        public static final int activity_channel_list_xml = 2130968578;
        public static final int activity_player = 2130968579;
        public static final int activity_tv_main = 2130968580;
        public static final int item_channel = 2130968581;
        public static final int item_channel_card = 2130968582;
        public static final int item_channel_grid = 2130968583;
        public static final int item_tv_card = 2130968584;
    }

    public static final class mipmap {
        public static final int ic_banner = 2131034112;
        public static final int ic_launcher = 2131034113;
    }

    public static final class string {
        public static final int app_name = 2131099648;
    }

    public static final class style {
        public static final int Theme_Ztv = 2131165184;
        public static final int Theme_Ztv_Leanback = 2131165185;
        public static final int Theme_Ztv_Player = 2131165186;
    }

    public static final class color {
        public static final int ztv_accent = 2130771968;
        public static final int ztv_accent_dark = 2130771969;
        public static final int ztv_bg = 2130771970;
        public static final int ztv_card = 2130771971;
        public static final int ztv_card_pressed = 2130771972;
        public static final int ztv_divider = 2130771973;
        public static final int ztv_live = 2130771974;
        public static final int ztv_scrim = 2130771975;
        public static final int ztv_surface = 2130771976;
        public static final int ztv_text = 2130771977;
        public static final int ztv_text_secondary = 2130771978;
    }

}
