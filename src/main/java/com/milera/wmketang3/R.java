package com.milera.wmketang3;

public final class R {
    private R() {}

    public static final class anim {
        private anim() {}

        public static int fade_in = 2130771995;
        public static int fade_out = 2130771996;
        public static int hide_to_bottom = 2130771998;
        public static int show_from_bottom = 2130771999;
        public static int top_in = 2130772000;
        public static int top_out = 2130772001;
    }

    public static final class attr {
        private attr() {}

        public static int cropBorderColor = 2130968738;
        public static int cropBorderWidth = 2130968739;
        public static int cropFocusHeight = 2130968740;
        public static int cropFocusWidth = 2130968741;
        public static int cropMaskColor = 2130968743;
        public static int cropStyle = 2130968744;
    }

    public static final class color {
        private color() {}

        public static int cdv_splashscreen_background = 2131099711;
        public static int cdv_splashscreen_icon_background = 2131099712;
        public static int ic_back_press = 2131099751;
        public static int ip_camera_pre = 2131099752;
        public static int ip_color_accent = 2131099753;
        public static int ip_color_press = 2131099754;
        public static int ip_color_primary = 2131099755;
        public static int ip_color_primary_dark = 2131099756;
        public static int ip_color_primary_trans = 2131099757;
        public static int ip_crop_back = 2131099758;
        public static int ip_crop_frame = 2131099759;
        public static int ip_crop_guide = 2131099760;
        public static int ip_crop_handle = 2131099761;
        public static int ip_pb_back_color = 2131099762;
        public static int ip_pb_color = 2131099763;
        public static int ip_text_primary_inverted = 2131099764;
        public static int ip_text_secondary_inverted = 2131099765;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_bt_3 = 2131230802;
        public static int bg_btn_dis = 2131230804;
        public static int bg_btn_nor = 2131230805;
        public static int bg_btn_pre = 2131230806;
        public static int bg_camera_close = 2131230807;
        public static int bg_folder_item = 2131230808;
        public static int bg_hdkt_cancel = 2131230809;
        public static int bg_image_folder = 2131230810;
        public static int bg_take_photo_in = 2131230811;
        public static int bg_take_photo_out = 2131230812;
        public static int frame_loading = 2131230993;
        public static int ias_scan_line = 2131231024;
        public static int ic_action_next_item = 2131231025;
        public static int ic_action_previous_item = 2131231026;
        public static int ic_action_remove = 2131231027;
        public static int ic_album = 2131231028;
        public static int ic_arrow_back = 2131231029;
        public static int ic_baseline_close_24 = 2131231033;
        public static int ic_cdv_splashscreen = 2131231034;
        public static int ic_cdv_splashscreen_branding = 2131231035;
        public static int ic_cover_shade = 2131231037;
        public static int ic_default_image = 2131231038;
        public static int ic_hdkt_upload = 2131231073;
        public static int ic_small_notification = 2131231209;
        public static int ic_vector_check = 2131231211;
        public static int ic_vector_delete = 2131231212;
        public static int loading_01 = 2131231222;
        public static int loading_02 = 2131231223;
        public static int loading_03 = 2131231224;
        public static int loading_04 = 2131231225;
        public static int loading_05 = 2131231226;
        public static int loading_06 = 2131231227;
        public static int loading_07 = 2131231228;
        public static int loading_08 = 2131231229;
        public static int loading_09 = 2131231230;
        public static int loading_10 = 2131231231;
        public static int loading_11 = 2131231232;
        public static int loading_12 = 2131231233;
        public static int photoview_back = 2131231351;
        public static int photoview_delete = 2131231352;
        public static int progress_dialog_bar_style = 2131231353;
        public static int qr_code_bg = 2131231354;
        public static int radio_item_checked = 2131231396;
        public static int scan_back = 2131231399;
        public static int scan_line = 2131231400;
        public static int selector_back_press = 2131231401;
        public static int selector_grid_camera_bg = 2131231402;
        public static int selector_item_checked = 2131231403;
        public static int selector_top_ok = 2131231404;
        public static int shadow = 2131231405;
    }

    public static final class id {
        private id() {}

        public static int LocalSurfaceView = 2131361795;
        public static int LogcatView = 2131361796;
        public static int activity_play = 2131361853;
        public static int back = 2131361877;
        public static int back_tiny = 2131361878;
        public static int bottom_bar = 2131361890;
        public static int bottom_progressbar = 2131361891;
        public static int btn_back = 2131361894;
        public static int btn_del = 2131361903;
        public static int btn_ok = 2131361917;
        public static int btn_preview = 2131361924;
        public static int camera = 2131361940;
        public static int cancel_id = 2131361942;
        public static int capture_back = 2131361943;
        public static int capture_container = 2131361944;
        public static int capture_crop_view = 2131361945;
        public static int capture_mask_bottom = 2131361946;
        public static int capture_mask_left = 2131361947;
        public static int capture_mask_right = 2131361948;
        public static int capture_mask_top = 2131361949;
        public static int capture_preview = 2131361950;
        public static int capture_scan_line = 2131361951;
        public static int cb_check = 2131361977;
        public static int cb_origin = 2131361978;
        public static int change_rotate = 2131361982;
        public static int change_transform = 2131361983;
        public static int checkView = 2131361985;
        public static int circle = 2131361991;
        public static int close = 2131361994;
        public static int content = 2131361998;
        public static int current = 2131362003;
        public static int cv_crop_image = 2131362006;
        public static int fl_pop_blank = 2131362087;
        public static int footer_bar = 2131362089;
        public static int fullscreen = 2131362095;
        public static int head_tv = 2131362119;
        public static int hint_s_tv = 2131362120;
        public static int hint_tv = 2131362121;
        public static int iv_cover = 2131362144;
        public static int iv_folder_check = 2131362147;
        public static int iv_photo = 2131362150;
        public static int iv_select = 2131362152;
        public static int iv_thumb = 2131362155;
        public static int layout_bottom = 2131362157;
        public static int layout_top = 2131362159;
        public static int listView = 2131362167;
        public static int ll_content = 2131362174;
        public static int ll_dir = 2131362175;
        public static int ll_img = 2131362176;
        public static int ll_speed = 2131362177;
        public static int ll_upload = 2131362178;
        public static int loading = 2131362179;
        public static int lock_screen = 2131362181;
        public static int margin = 2131362182;
        public static int margin_bottom = 2131362183;
        public static int mask = 2131362184;
        public static int masker = 2131362186;
        public static int moreScale = 2131362192;
        public static int notice_down_pb = 2131362251;
        public static int notice_down_tv = 2131362252;
        public static int pb_rate = 2131362266;
        public static int pg_bl_tv = 2131362267;
        public static int pg_br_tv = 2131362268;
        public static int pg_title_tv = 2131362269;
        public static int photo_back = 2131362271;
        public static int photo_delete = 2131362272;
        public static int photo_hint = 2131362273;
        public static int photo_loading = 2131362274;
        public static int photo_title = 2131362275;
        public static int photo_title_layout = 2131362276;
        public static int preview_layout = 2131362281;
        public static int progress = 2131362282;
        public static int re_tv = 2131362288;
        public static int rectangle = 2131362290;
        public static int recycler = 2131362291;
        public static int rl_child_load = 2131362298;
        public static int rl_parent_load = 2131362299;
        public static int scan_back = 2131362302;
        public static int scan_line = 2131362303;
        public static int scan_submit = 2131362304;
        public static int small_close = 2131362328;
        public static int sp_dotSevenFive = 2131362330;
        public static int sp_oneDotFive = 2131362331;
        public static int sp_oneDotTwoFive = 2131362332;
        public static int sp_oneDotZero = 2131362333;
        public static int sp_twoDotZero = 2131362334;
        public static int start = 2131362344;
        public static int statusbarutil_fake_status_bar_view_wm = 2131362350;
        public static int statusbarutil_translucent_view_wm = 2131362352;
        public static int surfaceView = 2131362356;
        public static int surface_container = 2131362357;
        public static int switchSize = 2131362360;
        public static int switchSpeed = 2131362361;
        public static int switch_dialog_list = 2131362362;
        public static int takePhotoId = 2131362379;
        public static int thumb = 2131362389;
        public static int time_tv = 2131362391;
        public static int title = 2131362392;
        public static int top_bar = 2131362402;
        public static int total = 2131362403;
        public static int tv_des = 2131362411;
        public static int tv_dir = 2131362412;
        public static int tv_folder_name = 2131362414;
        public static int tv_image_count = 2131362415;
        public static int tv_per = 2131362417;
        public static int video_player = 2131362437;
        public static int viewpager = 2131362442;
    }

    public static final class layout {
        private layout() {}

        public static int act_capture = 2131558428;
        public static int act_scan = 2131558429;
        public static int activity_call = 2131558430;
        public static int activity_camera_case = 2131558431;
        public static int activity_camera_photo = 2131558432;
        public static int activity_image_crop = 2131558436;
        public static int activity_image_grid = 2131558437;
        public static int activity_image_preview = 2131558438;
        public static int activity_photo_upload = 2131558439;
        public static int activity_photo_view = 2131558440;
        public static int activity_play = 2131558441;
        public static int adapter_camera_item = 2131558442;
        public static int adapter_folder_list_item = 2131558443;
        public static int adapter_image_list_item = 2131558444;
        public static int include_top_bar = 2131558474;
        public static int ip_dialog_loading = 2131558476;
        public static int notice_down = 2131558505;
        public static int pop_folder = 2131558522;
        public static int progress_dialog = 2131558527;
        public static int sample_video = 2131558528;
        public static int switch_video_dialog = 2131558534;
        public static int switch_video_dialog_item = 2131558535;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int checkbox_checked = 2131623939;
        public static int checkbox_normal = 2131623940;
        public static int grid_camera = 2131623947;
        public static int ic_launcher = 2131623953;
        public static int radio_checked = 2131623957;
        public static int radio_normal = 2131623958;
        public static int text_indicator = 2131623961;
    }

    public static final class raw {
        private raw() {}

        public static int beep = 2131755008;
    }

    public static final class string {
        private string() {}

        public static int activity_name = 2131820573;
        public static int app_name = 2131820579;
        public static int ip_all_images = 2131820763;
        public static int ip_cancel = 2131820764;
        public static int ip_canceled = 2131820765;
        public static int ip_complete = 2131820766;
        public static int ip_folder_image_count = 2131820767;
        public static int ip_need_to_del = 2131820768;
        public static int ip_origin = 2131820769;
        public static int ip_origin_size = 2131820770;
        public static int ip_photo_crop = 2131820771;
        public static int ip_preview = 2131820772;
        public static int ip_preview_count = 2131820773;
        public static int ip_preview_image_count = 2131820774;
        public static int ip_select_complete = 2131820775;
        public static int ip_select_limit = 2131820776;
        public static int ip_str_capture = 2131820777;
        public static int ip_str_choose = 2131820778;
        public static int ip_str_confirm = 2131820779;
        public static int ip_str_no_camera = 2131820780;
        public static int ip_str_no_camera_permission = 2131820781;
        public static int ip_str_no_permission = 2131820782;
        public static int ip_str_picture = 2131820783;
        public static int ip_str_tips = 2131820784;
        public static int launcher_name = 2131820786;
    }

    public static final class style {
        private style() {}

        public static int StatusTheme = 2131886321;
        public static int Theme_App_SplashScreen = 2131886400;
        public static int progress_dialog_style = 2131886519;
    }

    public static final class styleable {
        private styleable() {}

        public static int[] FreeCropImageView = new int[]{com.milera.wmketang3.R.attr.cropBorderColor, com.milera.wmketang3.R.attr.cropBorderWidth, com.milera.wmketang3.R.attr.cropFocusHeight, com.milera.wmketang3.R.attr.cropFocusWidth, com.milera.wmketang3.R.attr.cropMaskColor, com.milera.wmketang3.R.attr.cropStyle};
        public static int FreeCropImageView_cropBorderColor = 0;
        public static int FreeCropImageView_cropBorderWidth = 1;
        public static int FreeCropImageView_cropFocusHeight = 2;
        public static int FreeCropImageView_cropFocusWidth = 3;
        public static int FreeCropImageView_cropMaskColor = 4;
        public static int FreeCropImageView_cropStyle = 5;
    }

    public static final class xml {
        private xml() {}

        public static int camera_provider_paths = 2132017152;
        public static int cdv_core_file_provider_paths = 2132017153;
        public static int config = 2132017154;
        public static int imagepicker_provider_paths = 2132017156;
        public static int localnotification_provider_paths = 2132017157;
        public static int provider_paths = 2132017158;
        public static int sharing_paths = 2132017159;
        public static int wm_provider_paths = 2132017160;
    }
}
