/*
 * When run, removes dialog 3 of its Audio275505 screen and shows the unable_to_get_track_info
 * message as a long toast.
 */
package com.welviro.ringtonesmotorola;

import android.widget.Toast;

final class NoTrackInfoRunnable
	implements Runnable {
	final Audio275505 owner;

	NoTrackInfoRunnable(Audio275505 audio275505) {
		super();
		owner = audio275505;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
