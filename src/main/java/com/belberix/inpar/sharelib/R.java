package com.belberix.inpar.sharelib;

public final class R {

    public static final class anim {
        public static final int umeng_socialize_fade_in = 2131034132;
        public static final int umeng_socialize_fade_out = 2131034133;
        public static final int umeng_socialize_shareboard_animation_in = 2131034134;
        public static final int umeng_socialize_shareboard_animation_out = 2131034135;
        public static final int umeng_socialize_slide_in_from_bottom = 2131034136;
        public static final int umeng_socialize_slide_out_from_bottom = 2131034137;
    }

    public static final class color {
        public static final int umeng_socialize_color_group = 2131558508;
        public static final int umeng_socialize_comments_bg = 2131558509;
        public static final int umeng_socialize_divider = 2131558510;
        public static final int umeng_socialize_edit_bg = 2131558511;
        public static final int umeng_socialize_grid_divider_line = 2131558512;
        public static final int umeng_socialize_list_item_bgcolor = 2131558513;
        public static final int umeng_socialize_list_item_textcolor = 2131558514;
        public static final int umeng_socialize_shareactivity = 2131558515;
        public static final int umeng_socialize_shareactivitydefault = 2131558516;
        public static final int umeng_socialize_text_friends_list = 2131558517;
        public static final int umeng_socialize_text_share_content = 2131558518;
        public static final int umeng_socialize_text_time = 2131558519;
        public static final int umeng_socialize_text_title = 2131558520;
        public static final int umeng_socialize_text_ucenter = 2131558521;
        public static final int umeng_socialize_ucenter_bg = 2131558522;
        public static final int umeng_socialize_web_bg = 2131558523;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131296285;
        public static final int activity_vertical_margin = 2131296343;
        public static final int alphabet_size = 2131296344;
        public static final int umeng_socialize_pad_window_height = 2131296455;
        public static final int umeng_socialize_pad_window_width = 2131296456;
    }

    public static final class drawable {
        public static final int actionbar_back_indicator = 2130837587;
        public static final int ic_launcher = 2130837647;
        public static final int retry_btn_default = 2130837720;
        public static final int retry_btn_press = 2130837721;
        public static final int retry_btn_selector = 2130837722;
        public static final int umeng_socialize_back_icon = 2130837751;
        public static final int umeng_socialize_btn_bg = 2130837752;
        public static final int umeng_socialize_copy = 2130837753;
        public static final int umeng_socialize_copyurl = 2130837754;
        public static final int umeng_socialize_delete = 2130837755;
        public static final int umeng_socialize_edit_bg = 2130837756;
        public static final int umeng_socialize_fav = 2130837757;
        public static final int umeng_socialize_gmail = 2130837758;
        public static final int umeng_socialize_menu_default = 2130837759;
        public static final int umeng_socialize_more = 2130837760;
        public static final int umeng_socialize_qq = 2130837761;
        public static final int umeng_socialize_qzone = 2130837762;
        public static final int umeng_socialize_share_music = 2130837763;
        public static final int umeng_socialize_share_video = 2130837764;
        public static final int umeng_socialize_share_web = 2130837765;
        public static final int umeng_socialize_sina = 2130837766;
        public static final int umeng_socialize_sms = 2130837767;
        public static final int umeng_socialize_tx = 2130837768;
        public static final int umeng_socialize_wechat = 2130837769;
        public static final int umeng_socialize_wxcircle = 2130837770;
        public static final int weibosdk_common_shadow_top = 2130837801;
        public static final int weibosdk_empty_failed = 2130837802;
    }

    public static final class id {
        public static final int progress_bar_parent = 2131624417;
        public static final int root = 2131624418;
        public static final int socialize_image_view = 2131624406;
        public static final int socialize_text_view = 2131624407;
        public static final int umeng_back = 2131624412;
        public static final int umeng_del = 2131624426;
        public static final int umeng_image_edge = 2131624423;
        public static final int umeng_share_btn = 2131624413;
        public static final int umeng_share_icon = 2131624424;
        public static final int umeng_socialize_follow = 2131624414;
        public static final int umeng_socialize_follow_check = 2131624415;
        public static final int umeng_socialize_share_bottom_area = 2131624422;
        public static final int umeng_socialize_share_edittext = 2131624420;
        public static final int umeng_socialize_share_titlebar = 2131624419;
        public static final int umeng_socialize_share_word_num = 2131624421;
        public static final int umeng_socialize_titlebar = 2131624410;
        public static final int umeng_title = 2131624411;
        public static final int umeng_web_title = 2131624425;
        public static final int webView = 2131624416;
    }

    public static final class layout {
        public static final int activity_main = 2130968619;
        public static final int socialize_share_menu_item = 2130968727;
        public static final int umeng_socialize_oauth_dialog = 2130968731;
        public static final int umeng_socialize_share = 2130968732;
    }

    public static final class string {
        public static final int app_name = 2131230773;
        public static final int umeng_example_home_btn_plus = 2131230853;
        public static final int umeng_socialize_cancel_btn_str = 2131230854;
        public static final int umeng_socialize_content_hint = 2131230855;
        public static final int umeng_socialize_female = 2131230856;
        public static final int umeng_socialize_mail = 2131230857;
        public static final int umeng_socialize_male = 2131230858;
        public static final int umeng_socialize_send_btn_str = 2131230859;
        public static final int umeng_socialize_share = 2131230860;
        public static final int umeng_socialize_sharetodouban = 2131230861;
        public static final int umeng_socialize_sharetolinkin = 2131230862;
        public static final int umeng_socialize_sharetorenren = 2131230863;
        public static final int umeng_socialize_sharetosina = 2131230864;
        public static final int umeng_socialize_sharetotencent = 2131230865;
        public static final int umeng_socialize_sharetotwitter = 2131230866;
        public static final int umeng_socialize_sina = 2131230867;
        public static final int umeng_socialize_sms = 2131230868;
        public static final int umeng_socialize_text_add_custom_platform = 2131230869;
        public static final int umeng_socialize_text_alipay_key = 2131230870;
        public static final int umeng_socialize_text_dingding_key = 2131230871;
        public static final int umeng_socialize_text_douban_key = 2131230872;
        public static final int umeng_socialize_text_dropbox_key = 2131230873;
        public static final int umeng_socialize_text_evernote_key = 2131230874;
        public static final int umeng_socialize_text_facebook_key = 2131230875;
        public static final int umeng_socialize_text_facebookmessager_key = 2131230876;
        public static final int umeng_socialize_text_flickr_key = 2131230877;
        public static final int umeng_socialize_text_foursquare_key = 2131230878;
        public static final int umeng_socialize_text_googleplus_key = 2131230879;
        public static final int umeng_socialize_text_instagram_key = 2131230880;
        public static final int umeng_socialize_text_kakao_key = 2131230881;
        public static final int umeng_socialize_text_laiwangdynamic_key = 2131230882;
        public static final int umeng_socialize_text_line_key = 2131230883;
        public static final int umeng_socialize_text_linkedin_key = 2131230884;
        public static final int umeng_socialize_text_more_key = 2131230885;
        public static final int umeng_socialize_text_pinterest_key = 2131230886;
        public static final int umeng_socialize_text_pocket_key = 2131230887;
        public static final int umeng_socialize_text_qq_key = 2131230888;
        public static final int umeng_socialize_text_qq_zone_key = 2131230889;
        public static final int umeng_socialize_text_renren_key = 2131230890;
        public static final int umeng_socialize_text_sina_key = 2131230891;
        public static final int umeng_socialize_text_tencent_key = 2131230892;
        public static final int umeng_socialize_text_tumblr_key = 2131230893;
        public static final int umeng_socialize_text_twitter_key = 2131230894;
        public static final int umeng_socialize_text_vkontakte_key = 2131230895;
        public static final int umeng_socialize_text_waitting_share = 2131230896;
        public static final int umeng_socialize_text_weixin_circle_key = 2131230897;
        public static final int umeng_socialize_text_weixin_fav_key = 2131230898;
        public static final int umeng_socialize_text_weixin_key = 2131230899;
        public static final int umeng_socialize_text_wenxin_fav = 2131230900;
        public static final int umeng_socialize_text_whatsapp_key = 2131230901;
        public static final int umeng_socialize_text_ydnote_key = 2131230902;
        public static final int umeng_socialize_text_yixin_key = 2131230903;
        public static final int umeng_socialize_text_yixincircle_key = 2131230904;
    }

    public static final class style {
        public static final int ACPLDialog = 2131361963;
        public static final int AppBaseTheme = 2131361971;
        public static final int AppTheme = 2131361972;
        public static final int Theme_UMDefault = 2131362106;
        public static final int Theme_UMDialog = 2131362107;
        public static final int umeng_socialize_action_bar_item_im = 2131362200;
        public static final int umeng_socialize_action_bar_item_tv = 2131362201;
        public static final int umeng_socialize_action_bar_itemlayout = 2131362202;
        public static final int umeng_socialize_divider = 2131362203;
        public static final int umeng_socialize_edit_padding = 2131362204;
        public static final int umeng_socialize_list_item = 2131362205;
        public static final int umeng_socialize_popup_dialog = 2131362206;
    }
}
