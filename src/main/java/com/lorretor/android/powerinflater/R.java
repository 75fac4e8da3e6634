package com.lorretor.android.powerinflater;

public final class R {

    private R() {/* no instance */}

    public static final class id {

        private id() {/* no instance */}

        public static final int checked_tag = 0x7f080081;
    }
}
