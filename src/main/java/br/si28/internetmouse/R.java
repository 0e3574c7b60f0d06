package br.si28.internetmouse;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f040006;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f020004;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0a0002;
        public static int home_title = 0x7f0a0019;
        public static int mouse_connected = 0x7f0a0061;
        public static int mouse_disconnected = 0x7f0a0062;
        public static int keyboard_connected = 0x7f0a001c;
        public static int keyboard_disconnected = 0x7f0a001d;
        public static int stop_control = 0x7f0a0074;
        public static int reconnect = 0x7f0a0069;
        public static int diagnostics = 0x7f0a0015;
        public static int settings = 0x7f0a006c;
        public static int status_disconnected = 0x7f0a0073;
        public static int status_connected = 0x7f0a0072;
        public static int connection_local = 0x7f0a0010;
        public static int connection_internet = 0x7f0a000f;
        public static int latency = 0x7f0a001e;
        public static int help = 0x7f0a0018;
        public static int release_mouse = 0x7f0a006a;
        public static int escape_hint = 0x7f0a0017;
        public static int dark_screen = 0x7f0a0011;
        public static int start_control = 0x7f0a006d;
        public static int add_computer = 0x7f0a0000;
        public static int pairing_code_hint = 0x7f0a0065;
        public static int pairing_fingerprint_hint = 0x7f0a0066;
        public static int confirm = 0x7f0a000e;
        public static int cancel = 0x7f0a000b;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0d0000;
    }

    public static final class style {
        private style() {}
        public static int Theme_InternetMouse = 0x7f0b000a;
    }
}
