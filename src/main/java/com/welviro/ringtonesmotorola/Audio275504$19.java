/*
 * Runnable that removes dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG) saying track info
 * could not be fetched.
 */
package com.welviro.ringtonesmotorola;

import android.widget.Toast;

final class Audio275504$19 implements Runnable
{
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio275504 outer;
	
	Audio275504$19(Audio275504 activity)
	{
		outer = activity;
	}
}
