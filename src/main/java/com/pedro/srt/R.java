package com.pedro.srt;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}

        public static int file_search_icon = 0x7f0800fb;
        public static int sync_icon = 0x7f0801e8;
    }
}
