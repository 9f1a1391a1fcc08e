/*
 * Runnable that closes dialog 3 and shows a long toast using the unable_to_get_track_info string.
 */
package com.welviro.ringtonesmotorola;

import android.widget.Toast;

final class Audio275500$19 implements Runnable {
    final Audio275500 activity;
    
    Audio275500$19(final Audio275500 audio275500) {
        this.activity = audio275500;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
