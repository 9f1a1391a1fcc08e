package com.welviro.ringtonesmotorola;

/** The shared instance created when the application starts, once ads are set up. */
public final class LateStartupSingleton {

    private LateStartupSingleton() {
    }

    public static final class Holder {
        public static final LateStartupSingleton INSTANCE = new LateStartupSingleton();
    }
}
