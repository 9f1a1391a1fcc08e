/*
 * Stand-in for the Flurry analytics SDK, which is not rebuilt: the members AndromoApplication
 * calls (the version name, the builder's settings and the start call), doing nothing.
 */
package com.flurry.android;

import android.content.Context;

import com.welviro.ringtonesmotorola.FlurryListener;

public final class a {

    /** Sets the reported version name: nothing is reported. */
    public static void a(String versionName) {
    }

    /** Starts a session with the builder's settings: nothing is sent. */
    public static void a(FlurryListener listener, boolean logEnabled, int logLevel, long sessionMillis,
            boolean captureExceptions, boolean pulse, boolean performanceMetrics, int reportLocation,
            Context context, String apiKey) {
    }

    /** The start call's settings. */
    public static final class a_2 {
        public static FlurryListener a;
        public boolean b;
        public int c;
        public long d;
        public boolean e;
        public boolean f;
        public boolean g;
        public int h;
    }
}
