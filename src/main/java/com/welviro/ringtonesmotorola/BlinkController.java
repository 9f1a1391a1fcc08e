package com.welviro.ringtonesmotorola;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread every half second between start() and stop(), as a screen
 * blinks its time while paused. start() while running and stop() while stopped do nothing.
 */
public class BlinkController {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            action.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkController(Runnable action) {
        this.action = action;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
