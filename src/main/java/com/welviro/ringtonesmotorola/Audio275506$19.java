/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.welviro.ringtonesmotorola;

import android.widget.Toast;

final class Audio275506$19
    implements Runnable
{
    final Audio275506 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio275506$19(Audio275506 audio275506)
    {
        this$0 = audio275506;
    }
}
