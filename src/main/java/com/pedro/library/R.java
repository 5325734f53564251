package com.pedro.library;

public final class R {
    private R() {}
    public static final class attr {
        private attr() {}

        public static int aspectRatioMode = 0x7f04003b;
        public static int isFlipHorizontal = 0x7f040267;
        public static int isFlipVertical = 0x7f040268;
    }
    public static final class id {
        private id() {}

        public static int adjust = 0x7f09004e;
        public static int fill = 0x7f09011b;
        public static int none = 0x7f090206;
    }
    public static final class styleable {
        private styleable() {}

        public static int[] OpenGlView = {
            0x7f04003b, 0x7f040267, 0x7f040268
        };
        public static int OpenGlView_aspectRatioMode = 0;
        public static int OpenGlView_isFlipHorizontal = 1;
        public static int OpenGlView_isFlipVertical = 2;
    }
}
