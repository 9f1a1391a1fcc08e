/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string;
 * no track-info fields change.
 */
package com.welviro.ringtonesmotorola;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

    TrackInfoErrorTask(Audio275498 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, com.welviro.ringtonesmotorola.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio275498 outer;
}
