package tech.dalmetix.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher = 0x7f040000;
        public static int ic_notification = 0x7f040001;
        public static int ic_splash = 0x7f040002;
        public static int widget_active = 0x7f04000f;
        public static int widget_background = 0x7f040010;
        private drawable() {}
    }

    public static final class id {
        public static int widget_cell_asr = 0x7f050043;
        public static int widget_cell_dhuhr = 0x7f050044;
        public static int widget_cell_fajr = 0x7f050045;
        public static int widget_cell_isha = 0x7f050046;
        public static int widget_cell_maghrib = 0x7f050047;
        public static int widget_date = 0x7f050048;
        public static int widget_next_label = 0x7f050049;
        public static int widget_next_name = 0x7f05004a;
        public static int widget_next_time = 0x7f05004b;
        public static int widget_refresh = 0x7f05004c;
        public static int widget_root = 0x7f05004d;
        public static int widget_time_asr = 0x7f05004e;
        public static int widget_time_dhuhr = 0x7f05004f;
        public static int widget_time_fajr = 0x7f050050;
        public static int widget_time_isha = 0x7f050051;
        public static int widget_time_maghrib = 0x7f050052;
        private id() {}
    }

    public static final class layout {
        public static int prayer_widget = 0x7f070007;
        private layout() {}
    }

    public static final class raw {
        public static int adhan_alafasy = 0x7f080000;
        public static int adhan_emirates = 0x7f080001;
        public static int adhan_mansour = 0x7f080002;
        public static int adhan_mustafa = 0x7f080003;
        public static int adhan_nafees = 0x7f080004;
        public static int bismillah = 0x7f080005;
        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f090000;
        public static int prayer_widget_name = 0x7f090001;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0a0000;
        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0c0000;
        public static int prayer_widget = 0x7f0c0001;
        private xml() {}
    }
}
