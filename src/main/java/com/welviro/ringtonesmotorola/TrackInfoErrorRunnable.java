/*
 * Closes dialog 3 on the given activity and shows the unable_to_get_track_info string as a toast.
 */
package com.welviro.ringtonesmotorola;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio275509 activity;

    TrackInfoErrorRunnable(Audio275509 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The duration 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
