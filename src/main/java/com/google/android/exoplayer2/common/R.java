package com.google.android.exoplayer2.common;

public final class R {

  public static final class style {
    public static final int Theme_Ztv = 0x7f070000;

    public static final int Theme_Ztv_Leanback = 0x7f070001;

    public static final int Theme_Ztv_Player = 0x7f070002;
  }

  public static final class string {
    public static final int app_name = 0x7f060000;
  }

  public static final class mipmap {

    public static final int ic_banner = 0x7f050000;

    public static final int ic_launcher = 0x7f050001;
  }

  public static final class layout {

    public static final int activity_activation = 0x7f040000;

    public static final int activity_channel_list = 0x7f040001;

    public static final int activity_channel_list_xml = 0x7f040002;

    public static final int activity_player = 0x7f040003;

    public static final int activity_tv_main = 0x7f040004;

    public static final int item_channel = 0x7f040005;

    public static final int item_channel_card = 0x7f040006;

    public static final int item_channel_grid = 0x7f040007;

    public static final int item_tv_card = 0x7f040008;
  }

  public static final class id_2 {
    public static final int bottom_bar = 0x7f030000;

    public static final int btn_activate = 0x7f030001;

    public static final int btn_aspect = 0x7f030002;

    public static final int btn_back = 0x7f030003;

    public static final int btn_channels = 0x7f030004;

    public static final int btn_empty_refresh = 0x7f030005;

    public static final int btn_error_retry = 0x7f030006;

    public static final int btn_fav = 0x7f030007;

    public static final int btn_menu = 0x7f030008;

    public static final int btn_next = 0x7f030009;

    public static final int btn_play = 0x7f03000a;

    public static final int btn_player_back = 0x7f03000b;

    public static final int btn_player_retry = 0x7f03000c;

    public static final int btn_prev = 0x7f03000d;

    public static final int btn_search = 0x7f03000e;

    public static final int btn_search_close = 0x7f03000f;

    public static final int carousel_cat_container = 0x7f030010;

    public static final int carousel_cat_scroll = 0x7f030011;

    public static final int carousel_container = 0x7f030012;

    public static final int carousel_scroll = 0x7f030013;

    public static final int category_container = 0x7f030014;

    public static final int category_scroll = 0x7f030015;

    public static final int code_input = 0x7f030016;

    public static final int et_search = 0x7f030017;

    public static final int grid = 0x7f030018;

    public static final int iv_audio_art = 0x7f030019;

    public static final int iv_logo = 0x7f03001a;

    public static final int layout_audio_art = 0x7f03001b;

    public static final int layout_buffering = 0x7f03001c;

    public static final int layout_carousel = 0x7f03001d;

    public static final int layout_empty = 0x7f03001e;

    public static final int layout_error = 0x7f03001f;

    public static final int layout_loading = 0x7f030020;

    public static final int layout_player_error = 0x7f030021;

    public static final int layout_tv_empty = 0x7f030022;

    public static final int progress = 0x7f030023;

    public static final int root = 0x7f030024;

    public static final int search_bar = 0x7f030025;

    public static final int seekbar = 0x7f030026;

    public static final int surface_view = 0x7f030027;

    public static final int top_bar = 0x7f030028;

    public static final int tv_audio_name = 0x7f030029;

    public static final int tv_card_name = 0x7f03002a;

    public static final int tv_count = 0x7f03002b;

    public static final int tv_dur = 0x7f03002c;

    public static final int tv_empty_hint = 0x7f03002d;

    public static final int tv_error = 0x7f03002e;

    public static final int tv_error_msg = 0x7f03002f;

    public static final int tv_grid = 0x7f030030;

    public static final int tv_group = 0x7f030031;

    public static final int tv_live = 0x7f030032;

    public static final int tv_live_label = 0x7f030033;

    public static final int tv_name = 0x7f030034;

    public static final int tv_player_error_msg = 0x7f030035;

    public static final int tv_pos = 0x7f030036;

    public static final int tv_title = 0x7f030037;
  }

  public static final class drawable {

    public static final int card_channel = 0x7f020000;

    public static final int card_channel_focused = 0x7f020001;

    public static final int card_channel_tv = 0x7f020002;

    public static final int carousel_item_active = 0x7f020003;

    public static final int carousel_item_bg = 0x7f020004;

    public static final int grid_selector_overlay = 0x7f020005;

    public static final int ic_channel_placeholder = 0x7f020006;

    public static final int ic_pause = 0x7f020007;

    public static final int ic_play = 0x7f020008;

    public static final int input_bg = 0x7f020009;

    public static final int live_badge = 0x7f02000a;

    public static final int scrim_bottom = 0x7f02000b;

    public static final int scrim_top = 0x7f02000c;
  }

  public static final class color {

    public static final int ztv_accent = 0x7f010000;

    public static final int ztv_accent_dark = 0x7f010001;

    public static final int ztv_bg = 0x7f010002;

    public static final int ztv_card = 0x7f010003;

    public static final int ztv_card_pressed = 0x7f010004;

    public static final int ztv_divider = 0x7f010005;

    public static final int ztv_live = 0x7f010006;

    public static final int ztv_scrim = 0x7f010007;

    public static final int ztv_surface = 0x7f010008;

    public static final int ztv_text = 0x7f010009;

    public static final int ztv_text_secondary = 0x7f01000a;
  }
}
