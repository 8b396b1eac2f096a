package com.google.android.exoplayer2.database;

public final class R {
    public static final class drawable {
        public static final int card_channel=0x7f020000,card_channel_focused=0x7f020001,
            card_channel_tv=0x7f020002,carousel_item_active=0x7f020003,
            carousel_item_bg=0x7f020004,grid_selector_overlay=0x7f020005,
            ic_channel_placeholder=0x7f020006,ic_pause=0x7f020007,ic_play=0x7f020008,
            input_bg=0x7f020009,live_badge=0x7f02000a,scrim_bottom=0x7f02000b,
            scrim_top=0x7f02000c;
    }
    public static final class mipmap {
        public static final int ic_banner=0x7f050000,ic_launcher=0x7f050001;
    }
    public static final class layout {
        public static final int activity_activation=0x7f040000,activity_channel_list=0x7f040001,
            activity_channel_list_xml=0x7f040002,activity_player=0x7f040003,
            activity_tv_main=0x7f040004,item_channel=0x7f040005,
            item_channel_card=0x7f040006,item_channel_grid=0x7f040007,
            item_tv_card=0x7f040008;
    }
    public static final class id {
        public static final int bottom_bar=0x7f030000,btn_activate=0x7f030001,btn_aspect=0x7f030002,
            btn_back=0x7f030003,btn_channels=0x7f030004,btn_empty_refresh=0x7f030005,
            btn_error_retry=0x7f030006,btn_fav=0x7f030007,btn_menu=0x7f030008,
            btn_next=0x7f030009,btn_play=0x7f03000a,btn_player_back=0x7f03000b,
            btn_player_retry=0x7f03000c,btn_prev=0x7f03000d,btn_search=0x7f03000e,
            btn_search_close=0x7f03000f,carousel_cat_container=0x7f030010,
            carousel_cat_scroll=0x7f030011,carousel_container=0x7f030012,
            carousel_scroll=0x7f030013,category_container=0x7f030014,
            category_scroll=0x7f030015,code_input=0x7f030016,et_search=0x7f030017,
            grid=0x7f030018,iv_audio_art=0x7f030019,iv_logo=0x7f03001a,
            layout_audio_art=0x7f03001b,layout_buffering=0x7f03001c,
            layout_carousel=0x7f03001d,layout_empty=0x7f03001e,layout_error=0x7f03001f,
            layout_loading=0x7f030020,layout_player_error=0x7f030021,
            layout_tv_empty=0x7f030022,progress=0x7f030023,root=0x7f030024,
            search_bar=0x7f030025,seekbar=0x7f030026,surface_view=0x7f030027,
            top_bar=0x7f030028,tv_audio_name=0x7f030029,tv_card_name=0x7f03002a,
            tv_count=0x7f03002b,tv_dur=0x7f03002c,tv_empty_hint=0x7f03002d,
            tv_error=0x7f03002e,tv_error_msg=0x7f03002f,tv_grid=0x7f030030,
            tv_group=0x7f030031,tv_live=0x7f030032,tv_live_label=0x7f030033,
            tv_name=0x7f030034,tv_player_error_msg=0x7f030035,tv_pos=0x7f030036,
            tv_title=0x7f030037;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
    }
    public static final class color {
        public static final int ztv_accent=0x7f010000,ztv_accent_dark=0x7f010001,
            ztv_bg=0x7f010002,ztv_card=0x7f010003,ztv_card_pressed=0x7f010004,
            ztv_divider=0x7f010005,ztv_live=0x7f010006,ztv_scrim=0x7f010007,
            ztv_surface=0x7f010008,ztv_text=0x7f010009,ztv_text_secondary=0x7f01000a;
    }
    public static final class style {
        public static final int Theme_Ztv=0x7f070000,Theme_Ztv_Leanback=0x7f070001,
            Theme_Ztv_Player=0x7f070002;
    }
}
