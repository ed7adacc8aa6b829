package com.netease.ntunisdk.modules.ngwebviewgeneral;

public final class R {
    private R() {
    }

    public static final class id {
        private id() {
        }

        public static final int black_border_top = 0x7f0801b1;
        public static final int black_border_right;
        public static final int right_navigation_bar;
        public static final int top_navigation_bar = 0x7f0801c5;
        public static final int webview_Container = 0x7f0801e1;
        public static final int content_view = 0x7f0801b6;
        public static final int r_back = 0x7f0801bb;
        public static final int r_close = 0x7f0801bc;
        public static final int r_forward = 0x7f0801bd;
        public static final int r_refresh = 0x7f0801be;
        public static final int t_back = 0x7f0801c1;
        public static final int t_close = 0x7f0801c2;
        public static final int t_forward = 0x7f0801c3;
        public static final int t_refresh = 0x7f0801c4;
        public static final int netease_permissionkit_sdk__divide_line = 0x7f0801d1;
        public static final int netease_permissionkit_sdk__dialog_ui_cb_tv = 0x7f0801ce;
        public static final int netease_permissionkit_sdk__dialog_ui_button_rl = 0x7f0801cc;
        public static final int netease_permissionkit_sdk__dialog_ui_btn_positive = 0x7f0801ca;
        public static final int netease_permissionkit_sdk__dialog_ui_cb = 0x7f0801cd;
        public static final int netease_permissionkit_sdk__dialog_ui_btn_negative = 0x7f0801c9;
        public static final int dialog_ui_btn_2 = 0x7f0801c7;
        public static final int netease_permissionkit_sdk__dialog_ui_rl = 0x7f0801cf;
        public static final int netease_permissionkit_sdk__dialog_ui_rootview = 0x7f0801d0;
        public static final int netease_permissionkit_sdk__dialog_ui_button_bg = 0x7f0801cb;
        public static final int permission_02_selector = 0x7f0801d3;
        public static final int permission_btn_01_pressed = 0x7f0801d4;
        public static final int permission_btn_02_normal = 0x7f0801d5;
        public static final int permission_btn_02_pressed = 0x7f0801d6;
        public static final int netease_permissionkit_sdk__dialog_ui_content =
                0x7f0801d8;
        public static final int flVideoContainer = 0x7f0801d7;
        public static final int qst_close_btn = 0x7f0801db;
        public static final int qst_loading_view = 0x7f0801dd;
        public static final int qstn_close = 0x7f0801de;
        public static final int ngwebview_close = 0x7f0801d9;
        public static final int unisdk_webview_reload_btn = 0x7f0801e0;
        public static final int qst_loading_close =
                0x7f0801dc;
        public static final int unisdk_webview_icon_iv = 0x7f0801df;
        public static final int pdfView = 0x7f0801da;
        public static final int wv_root_view = 0x7f0801e2;

        static {
            black_border_right = 0x7f0801b0;
            right_navigation_bar = 0x7f0801bf;
        }
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int netease_permissionkit_sdk__dialog_ui_left_btn =
                0x7f070208;
        public static final int netease_permissionkit_sdk__dialog_ui_right_btn =
                0x7f070209;
        public static final int netease_permissionkit_sdk__permission_btn_01_normal =
                0x7f07020a;
        public static final int netease_permissionkit_sdk__permission_btn_01_pressed =
                0x7f07020b;
        public static final int netease_permissionkit_sdk__permission_btn_02_normal =
                0x7f07020c;
        public static final int netease_permissionkit_sdk__permission_btn_02_pressed =
                0x7f07020d;

        public static final int netease_permissionkit_sdk__permission_line =
                0x7f07020e;
        public static final int netease_permissionkit_sdk__permission_popup_bg =
                0x7f070210;
        public static final int ng_wv_c_s = 0x7f070211;
        public static final int ng_wv_p_b_s = 0x7f070212;
        public static final int ng_wv_p_q_s = 0x7f070213;
        public static final int ng_wv_r_s = 0x7f070214;
        public static final int unisdk_webview_reload_btn_selector = 0x7f070215;
        public static final int unisdk_webview_reload_touch = 0x7f070221;
        public static final int unisdk_webview_reload = 0x7f070220;
        public static final int unisdk_webview_close = 0x7f070042;

        public static final int ng_wv_qst_close = 0x7f07021d;
        public static final int ngwebview_close_button =
                0x7f070216;
        public static final int ng_wv_c = 0x7f070217;
        public static final int ng_wv_p_b = 0x7f070219;
        public static final int ng_wv_p_q = 0x7f07021b;
        public static final int ng_wv_r = 0x7f07021e;

        public static final int ng_wv_p_b_p = 0x7f07021a;
        public static final int ng_wv_p_q_p = 0x7f07021c;
        public static final int ng_wv_r_p = 0x7f07021f;
        public static final int ng_wv_c_p = 0x7f070218;
    }

    public static final class dimen {
        private dimen() {
        }

        public static final int netease_permissionkit_sdk__height_15 = 0x7f06015c;
        public static final int netease_permissionkit_sdk__height_35 = 0x7f06015d;
        public static final int netease_permissionkit_sdk__margin_15 = 0x7f06015e;
        public static final int netease_permissionkit_sdk__margin_20 = 0x7f06015f;
        public static final int netease_permissionkit_sdk__margin_minus_2 = 0x7f060160;
        public static final int netease_permissionkit_sdk__margin_minus_7 = 0x7f060161;
        public static final int netease_permissionkit_sdk__padding_5 = 0x7f060162;
        public static final int netease_permissionkit_sdk__text_12 = 0x7f060163;
        public static final int netease_permissionkit_sdk__text_15 = 0x7f060164;
        public static final int netease_permissionkit_sdk__width_1 = 0x7f060165;
        public static final int netease_permissionkit_sdk__width_280 = 0x7f060166;
    }

    public static final class layout {
        private layout() {
        }

        public static final int netease_permissionkit_sdk__dialog_ui = 0x7f0a0086;
        public static final int ng_wv_main_act = 0x7f0a0088;
        public static final int ng_wv_qst_loading = 0x7f0a0089;
        public static final int unisdk_webview_error = 0x7f0a008a;
        public static final int unisdk_webview_loading = 0x7f0a008b;
        public static final int unisdk_webview_pdf = 0x7f0a008c;
    }

    public static final class xml {
        public static final int ngwebview_file_paths = 0x7f0e0005;

        private xml() {
        }
    }

    public static final class string {
        public static final int ng_wv_alipay_not_installed;
        public static final int ng_wv_app_not_installed;
        public static final int ng_wv_wechat_not_installed;
        public static final int netease_permissionkit_sdk__dialog_ui_allow = 0x7f0b0189;
        public static final int netease_permissionkit_sdk__dialog_ui_content = 0x7f0b018a;
        public static final int netease_permissionkit_sdk__dialog_ui_refuse = 0x7f0b018b;

        static {
            ng_wv_alipay_not_installed = 0x7f0b018c;
            ng_wv_app_not_installed = 0x7f0b018d;
            ng_wv_wechat_not_installed = 0x7f0b018e;
        }

        private string() {
        }
    }

    public static final class integer {
        private integer() {
        }

        public static final int netease_permissionkit_sdk__line_2 = 0x7f090007;
        public static final int netease_permissionkit_sdk__line_3 = 0x7f090008;
        public static final int netease_permissionkit_sdk__line_6 = 0x7f090009;
    }

    public static final class color {
        private color() {
        }

        public static final int netease_permissionkit_sdk__pe_1 = 0x7f0500c8;
        public static final int netease_permissionkit_sdk__pe_2 = 0x7f0500c9;
        public static final int netease_permissionkit_sdk__pe_3 = 0x7f0500ca;
        public static final int netease_permissionkit_sdk__pe_5 = 0x7f0500cb;
        public static final int loading_blackgroud_black = 0x7f0500cc;
        public static final int loading_text_white = 0x7f0500cd;
        public static final int unisdk_webview_black = 0x7f0500ce;
        public static final int unisdk_webview_white = 0x7f0500cf;
    }
}
