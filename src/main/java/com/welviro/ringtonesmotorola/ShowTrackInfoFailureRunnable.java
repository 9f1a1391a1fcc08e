/*
 * Runs against the owner to close dialog 3 and show a long toast saying track info could not be
 * fetched.
 */
package com.welviro.ringtonesmotorola;

import android.widget.Toast;

final class ShowTrackInfoFailureRunnable implements Runnable {
    final Audio275503 owner;

    ShowTrackInfoFailureRunnable(Audio275503 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
