/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a toast with duration 1, the
 * long length.
 */
package com.welviro.ringtonesmotorola;

import android.widget.Toast;

final class Audio275510$19 implements Runnable {
	final Audio275510 activity;

	Audio275510$19(Audio275510 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
