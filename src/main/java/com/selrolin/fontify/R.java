package com.selrolin.fontify;

public final class R {
    public static final class attr {
        public static final int font = 0x7f0100eb;
        public static final int fontifyStyle = 0x7f0100ec;
    }
    public static final class styleable {
        public static final int Fontify[] = {
                0x7f0100eb
        };
        public static final int Fontify_font = 0;
        public static final int FontifyTheme[] = {
                0x7f0100ec
        };
        public static final int FontifyTheme_fontifyStyle = 0;
    }
}
