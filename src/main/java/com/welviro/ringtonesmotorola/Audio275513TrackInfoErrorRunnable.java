/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info text.
 */
package com.welviro.ringtonesmotorola;

import android.widget.Toast;

final class Audio275513TrackInfoErrorRunnable
		implements Runnable
{
	final Audio275513 audio;

	Audio275513TrackInfoErrorRunnable(Audio275513 paramAudio)
	{
		this.audio = paramAudio;
	}

	@Override
	public final void run()
	{
		this.audio.removeDialog(3);
		// The literal 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
	}
}
