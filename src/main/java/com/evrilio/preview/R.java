package com.evrilio.preview;

public final class R {
    public static final class bool {
        public static final int no1_lan_debug = 0x7f010000;
    }

    public static final class color {
        public static final int no1_icon_background = 0x7f020000;
    }

    public static final class drawable {
        public static final int no1_brand_dark = 0x7f030000;
        public static final int no1_brand_foreground = 0x7f030001;
        public static final int no1_brand_icon = 0x7f030002;
        public static final int no1_brand_light = 0x7f030003;
        public static final int no1_brand_mono = 0x7f030004;
        public static final int no1_brand_monochrome = 0x7f030005;
        public static final int no1_home_art_audit = 0x7f030006;
        public static final int no1_home_art_audit_light = 0x7f030007;
        public static final int no1_home_art_growth = 0x7f030008;
        public static final int no1_home_art_growth_light = 0x7f030009;
        public static final int no1_home_art_nodes = 0x7f03000a;
        public static final int no1_home_art_nodes_light = 0x7f03000b;
        public static final int no1_home_building_2 = 0x7f03000c;
        public static final int no1_home_chevron_right = 0x7f03000d;
        public static final int no1_home_clipboard = 0x7f03000e;
        public static final int no1_home_code_xml = 0x7f03000f;
        public static final int no1_home_compass = 0x7f030010;
        public static final int no1_home_cpu = 0x7f030011;
        public static final int no1_home_credit_card = 0x7f030012;
        public static final int no1_home_header_bell = 0x7f030013;
        public static final int no1_home_header_credit_card = 0x7f030014;
        public static final int no1_home_header_user_round = 0x7f030015;
        public static final int no1_home_house = 0x7f030016;
        public static final int no1_home_megaphone = 0x7f030017;
        public static final int no1_home_message_circle = 0x7f030018;
        public static final int no1_home_network = 0x7f030019;
        public static final int no1_home_provider = 0x7f03001a;
        public static final int no1_home_search = 0x7f03001b;
        public static final int no1_home_shield_check = 0x7f03001c;
        public static final int no1_home_users_round = 0x7f03001d;
        public static final int no1_home_wallet_cards = 0x7f03001e;
        public static final int no1_launch = 0x7f03001f;
        public static final int no1_me_chevron_left = 0x7f030020;
        public static final int no1_me_chevron_right = 0x7f030021;
        public static final int no1_me_clipboard_list = 0x7f030022;
        public static final int no1_me_coins = 0x7f030023;
        public static final int no1_me_globe = 0x7f030024;
        public static final int no1_me_headset = 0x7f030025;
        public static final int no1_me_heart = 0x7f030026;
        public static final int no1_me_lock = 0x7f030027;
        public static final int no1_me_megaphone = 0x7f030028;
        public static final int no1_me_monitor = 0x7f030029;
        public static final int no1_me_receipt_text = 0x7f03002a;
        public static final int no1_me_refresh_cw = 0x7f03002b;
        public static final int no1_me_shield_check = 0x7f03002c;
        public static final int no1_me_store = 0x7f03002d;
        public static final int no1_me_user_round = 0x7f03002e;
        public static final int no1_thread_attachment = 0x7f03002f;
        public static final int no1_thread_back = 0x7f030030;
        public static final int no1_thread_close = 0x7f030031;
        public static final int no1_thread_download = 0x7f030032;
        public static final int no1_thread_emoji = 0x7f030033;
        public static final int no1_thread_image = 0x7f030034;
        public static final int no1_thread_keyboard = 0x7f030035;
        public static final int no1_thread_main_back = 0x7f030036;
        public static final int no1_thread_more = 0x7f030037;
        public static final int no1_thread_plus = 0x7f030038;
        public static final int no1_thread_product = 0x7f030039;
        public static final int no1_thread_refresh = 0x7f03003a;
        public static final int no1_thread_reply = 0x7f03003b;
        public static final int no1_thread_search = 0x7f03003c;
        public static final int no1_thread_user = 0x7f03003d;
    }

    public static final class mipmap {
        public static final int no1_icon = 0x7f040000;
    }

    public static final class string {
        public static final int no1_origin = 0x7f050000;
    }

    public static final class style {
        public static final int NO1Theme = 0x7f060000;
    }

    public static final class xml {
        public static final int network_security_config = 0x7f070000;
    }
}
