/*
 * Runnable that removes dialog 3 on the owning Audio275508 and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.welviro.ringtonesmotorola;

import android.widget.Toast;

final class Audio275508$19 implements Runnable {
	final Audio275508 outer;
	
	Audio275508$19(Audio275508 paramAudio) {
		outer = paramAudio;
	} 
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
