package ru.braririo.screen;

public final class R {
    private R() {}

    public static final class color {
        public static int launcher_background = 2130837508;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2130968582;
        public static int ic_launcher_monochrome = 2130968583;
        public static int ic_notification = 2130968584;
        public static int ic_screen = 2130968585;
        public static int tv_banner = 2130968599;
        public static int ui_arrow_left = 2130968600;
        public static int ui_bluetooth = 2130968601;
        public static int ui_cast = 2130968602;
        public static int ui_chevron_down = 2130968603;
        public static int ui_chevron_up = 2130968604;
        public static int ui_download = 2130968605;
        public static int ui_ellipsis = 2130968606;
        public static int ui_info = 2130968607;
        public static int ui_keyboard = 2130968608;
        public static int ui_languages = 2130968609;
        public static int ui_leaf = 2130968610;
        public static int ui_maximize_2 = 2130968611;
        public static int ui_minimize_2 = 2130968612;
        public static int ui_monitor = 2130968613;
        public static int ui_mouse = 2130968614;
        public static int ui_mouse_left = 2130968615;
        public static int ui_mouse_right = 2130968616;
        public static int ui_pause = 2130968617;
        public static int ui_pen_tool = 2130968618;
        public static int ui_play = 2130968619;
        public static int ui_plus = 2130968620;
        public static int ui_qr_code = 2130968621;
        public static int ui_redo_2 = 2130968622;
        public static int ui_refresh_cw = 2130968623;
        public static int ui_settings_2 = 2130968624;
        public static int ui_share_2 = 2130968625;
        public static int ui_trash = 2130968626;
        public static int ui_tv_remote = 2130968627;
        public static int ui_undo_2 = 2130968628;
        public static int ui_unplug = 2130968629;
        public static int ui_x = 2130968630;
        public static int braririo_background_tall = 2130968631;
        public static int braririo_background_wide = 2130968632;
        public static int braririo_pairing_roots = 2130968633;
        public static int braririo_roots_icon = 2130968634;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131296257;
        public static int remote_control_description = 2131296265;
        public static int remote_control_service_name = 2131296266;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131361792;
        public static int BaseAppTheme = 2131361793;
        public static int BaseDarkAppTheme = 2131361794;
        public static int DarkAppTheme = 2131361795;
        public static int RemoteSupportTheme = 2131361796;
        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131492864;
        public static int remote_accessibility = 2131492865;
        public static int update_paths = 2131492866;
        private xml() {}
    }
}
