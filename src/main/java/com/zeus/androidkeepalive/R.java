package com.zeus.androidkeepalive;

public final class R {

    private R() {

    }

    public final static class raw {

        public static final int silence = 0x7f070000;
        private raw() {
        }
    }
}
