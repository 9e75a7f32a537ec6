package com.velrarel.vpn;

/** Compile-time resource ids. */
public final class R {
    private R() {
    }

    public static final class color {
        public static int bg = 0x7f020002;
        public static int red = 0x7f020007;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_fg = 0x7f040006;
        public static int ic_notification = 0x7f040007;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Velrarel = 0x7f0b000a;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7f0d0000;

        private xml() {
        }
    }
}
