package com.welviro.ringtonesmotorola;

import android.widget.Toast;

final class NoItemRunnable implements Runnable {
    final Audio275502 this$0;

    NoItemRunnable(Audio275502 audio) {
        this.this$0 = audio;
    }

    /**
     * Drops dialog 3 and shows a long toast; 1 is Toast.LENGTH_LONG.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
