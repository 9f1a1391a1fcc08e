/*
 * Runnable that, when run, removes dialog 3 of its Audio275502 screen and shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.welviro.ringtonesmotorola;

import android.widget.Toast;

final class NoItemRunnable implements Runnable {
    final Audio275502 activity;

    NoItemRunnable(Audio275502 audio) {
        this.activity = audio;
    }

    /**
     * Drops dialog 3 and shows a long toast.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
