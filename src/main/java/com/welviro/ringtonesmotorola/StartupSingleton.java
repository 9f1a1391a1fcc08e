package com.welviro.ringtonesmotorola;

/** The shared instance created when the application starts, before analytics and ads. */
public final class StartupSingleton {

    private StartupSingleton() {
    }

    public static final class Holder {
        public static final StartupSingleton INSTANCE = new StartupSingleton();
    }
}
