package com.welviro.ringtonesmotorola;

import java.util.Locale;

/** Writes a position or a duration for the screen. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** ms as "m:ss", or "h:mm:ss" from an hour on; "0:00" at zero. */
    public static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
