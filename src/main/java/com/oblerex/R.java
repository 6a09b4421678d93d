package com.oblerex;

public final class R {
    private R() {}

    public static final class array {
        public static int subtitle_bg_colors = 2130903041;
        public static int subtitle_colors = 2130903042;
        public static int subtitle_sizes = 2130903043;
        private array() {}
    }

    public static final class color {
        public static int launch_background_color = 2131099766;
        private color() {}
    }

    public static final class drawable {
        public static int assets_img_filmyar = 2131230805;
        public static int assets_img_fullbg = 2131230806;
        public static int assets_img_ic_launcher = 2131230807;
        public static int assets_img_logo = 2131230808;
        public static int assets_img_mxplayer = 2131230809;
        public static int assets_img_nodata = 2131230810;
        public static int assets_img_noimage = 2131230811;
        public static int assets_img_usericon = 2131230812;
        public static int assets_img_vlc = 2131230813;
        
        public static int baseline_closed_caption_24 = 2131230817;
        public static int baseline_closed_caption_disabled_24 = 2131230818;
        public static int baseline_forward_10_24 = 2131230819;
        public static int baseline_forward_5_24 = 2131230820;
        public static int baseline_replay_5_24 = 2131230821;
        public static int baseline_settings_24 = 2131230822;
        public static int closed_caption_24 = 2131230831;
        public static int controller_gradient_background = 2131230851;
        public static int gradient_bottom = 2131230938;
        public static int gradient_top = 2131230939;
        
        public static int ic_arrow_back = 2131230940;
        public static int ic_audiotrack = 2131230941;
        public static int ic_brightness = 2131230942;
        public static int ic_lock = 2131230951;
        public static int ic_lock_open = 2131230952;
        public static int ic_skip_next = 2131230961;
        public static int ic_volume_up = 2131230962;
        
        public static int launch_background = 2131230963;
        public static int launch_logo = 2131230964;
        public static int motion_paused_34 = 2131230983;
        public static int motion_play_34 = 2131230984;
        
        public static int node_modules_reactnavigation_elements_lib_commonjs_assets_backicon = 2131230996;
        public static int node_modules_reactnavigation_elements_lib_commonjs_assets_backiconmask = 2131230997;
        public static int node_modules_reactnavigation_elements_lib_commonjs_assets_clearicon = 2131230998;
        public static int node_modules_reactnavigation_elements_lib_commonjs_assets_closeicon = 2131230999;
        public static int node_modules_reactnavigation_elements_lib_commonjs_assets_searchicon = 2131231000;
        public static int rn_edit_text_material = 2131231018;
        public static int rounded_background = 2131231020;
        public static int seekbar_track = 2131231021;

        private drawable() {}
    }

    public static final class font {
        public static int iranyekan = 2131296256;
        private font() {}
    }

    public static final class id {
        public static int bottom_bar = 2131361907;
        public static int btn_audio = 2131361912;
        public static int btn_back = 2131361913;
        public static int btn_cancel_next = 2131361914;
        public static int btn_ffwd = 2131361915;
        public static int btn_lock = 2131361916;
        public static int btn_play_next = 2131361917;
        public static int btn_rew = 2131361918;
        public static int btn_unlock_overlay = 2131361919;
        
        public static int center_controls = 2131361932;
        public static int controls_container = 2131361962;
        public static int custom_controller = 2131361969;
        public static int custom_play_pause = 2131361970;
        public static int exo_buffering = 2131362024;
        public static int exo_subtitles = 2131362063;
        public static int gesture_icon = 2131362097;
        public static int gesture_overlay = 2131362098;
        public static int gesture_value = 2131362099;
        public static int next_episode_overlay = 2131362218;

        public static int playerLayout = 2131362247;
        public static int playerView = 2131362248;
        public static int settingsButton = 2131362300;
        public static int settingsWrapper = 2131362301;
        public static int speedWrapper = 2131362319;
        public static int speed_0_5 = 2131362320;
        public static int speed_0_75 = 2131362321;
        public static int speed_1_0 = 2131362322;
        public static int speed_1_25 = 2131362323;
        public static int speed_1_5 = 2131362324;
        public static int speed_2_0 = 2131362325;
        public static int subtitle_bg_color_spinner = 2131362348;
        public static int subtitle_color_spinner = 2131362349;
        public static int subtitle_show_hide = 2131362350;
        public static int subtitle_size_spinner = 2131362351;
        public static int subtitle_track_container = 2131362352;
        public static int top_bar = 2131362397;
        public static int tv_audio_unavailable = 2131362409;
        public static int tv_episode_info = 2131362410;
        public static int tv_next_countdown = 2131362411;
        public static int tv_next_ep_name = 2131362412;
        public static int tv_speed = 2131362413;
        private id() {}
    }

    public static final class integer {
        public static int AsyncStorage_db_size_in_MB = 2131427328;
        public static int react_native_dev_server_port = 2131427383;
        private integer() {}
    }

    public static final class layout {
        public static int activity_android = 2131558428;
        public static int exo_custom_controller_view = 2131558448;
        public static int spinner_item = 2131558532;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131755037;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131820554;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131951616;
        private xml() {}
    }
}
