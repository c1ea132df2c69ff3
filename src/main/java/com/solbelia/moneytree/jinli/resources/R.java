package com.solbelia.moneytree.jinli.resources;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int app_name =
                0x7f0b0028;
        public static final int csj_appid =
                0x7f0b004e;
        public static final int game_view_content_description =
                0x7f0b004f;
        private string() {
        }
    }

    public static final class xml {
        public static final int network_security_config =
                0x7f0e000c;
        private xml() {
        }
    }

    public static final class drawable {
        public static final int notification_icon =
                0x7f060119;
        private drawable() {
        }
    }
}
