/*
 * Runnable that removes dialog 3 and shows a failure message in a toast; duration 1 equals
 * Toast.LENGTH_LONG.
 */
package com.welviro.ringtonesmotorola;

import android.widget.Toast;

final class Audio275507$19 implements Runnable {

	final Audio275507 outer;

	Audio275507$19(Audio275507 audioplayer) {
		super();
		outer = audioplayer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

}
