package com.example.cryptopad;

public final class R {
    private R() {}

    public static final class style {
        public static int Theme_CryptoPad = 2131624205;
    
        private style() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
    
        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131165286;
    
        private drawable() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2131034166;
    
        private color() {}
    }

}
