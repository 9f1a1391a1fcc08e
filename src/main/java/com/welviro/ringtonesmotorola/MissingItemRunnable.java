/*
 * Dismisses dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.welviro.ringtonesmotorola;

import android.widget.Toast;

final class MissingItemRunnable implements Runnable {
	final Audio275512 outer;
	MissingItemRunnable(Audio275512 activity) { outer = activity; }
    @Override
    public final void run() {
    	outer.removeDialog(3);
    	Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
