package com.valtelin.propertymanager;

public final class R {
    private R() {
    }

    public static final class color {
        public static int valtelin_launcher_background = 0x7f020006;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f040006;
        public static int ic_launcher_monochrome = 0x7f040007;
        public static int ic_toolbar_back = 0x7f040008;
        public static int ic_toolbar_home = 0x7f040009;
        public static int ic_toolbar_refresh = 0x7f04000a;
        public static int ic_toolbar_settings = 0x7f04000b;
        public static int toolbar_icon_background = 0x7f040019;

        private drawable() {
        }
    }

    public static final class id {
        public static int recovery_home = 0x7f050037;
        public static int recovery_panel = 0x7f050038;
        public static int recovery_retry = 0x7f050039;
        public static int toolbar_back = 0x7f05004f;
        public static int toolbar_refresh = 0x7f050050;
        public static int toolbar_settings = 0x7f050051;
        public static int workspace_status = 0x7f050054;

        private id() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f090001;
        public static int attachment_after_voice = 0x7f090002;
        public static int attachment_busy = 0x7f090003;
        public static int attachment_camera = 0x7f090004;
        public static int attachment_cancel = 0x7f090005;
        public static int attachment_files = 0x7f090006;
        public static int attachment_hint = 0x7f090007;
        public static int attachment_invalid = 0x7f090008;
        public static int attachment_stale = 0x7f090009;
        public static int attachment_timeout = 0x7f09000a;
        public static int attachment_title = 0x7f09000b;
        public static int attachment_unavailable = 0x7f09000c;
        public static int attachment_unsupported = 0x7f09000d;
        public static int microphone_allow = 0x7f090015;
        public static int microphone_cancel = 0x7f090016;
        public static int microphone_canceled = 0x7f090017;
        public static int microphone_consent = 0x7f090018;
        public static int microphone_denied = 0x7f090019;
        public static int microphone_retry = 0x7f09001a;
        public static int microphone_stopped = 0x7f09001b;
        public static int microphone_title = 0x7f09001c;
        public static int recovery_form = 0x7f09001d;
        public static int recovery_hint = 0x7f09001e;
        public static int recovery_home = 0x7f09001f;
        public static int recovery_retry = 0x7f090020;
        public static int recovery_title = 0x7f090021;
        public static int toolbar_back = 0x7f090023;
        public static int toolbar_refresh = 0x7f090024;
        public static int toolbar_settings = 0x7f090025;
        public static int update_browser_unavailable = 0x7f090026;
        public static int update_later = 0x7f090027;
        public static int update_message = 0x7f090028;
        public static int update_now = 0x7f090029;
        public static int update_title = 0x7f09002a;
        public static int workspace_connecting = 0x7f09002b;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f0a0000;

        private style() {
        }
    }

    public static final class xml {
        public static int capture_paths = 0x7f0c0000;
        public static int data_extraction_rules = 0x7f0c0001;
        public static int network_security_config = 0x7f0c0002;

        private xml() {
        }
    }
}
