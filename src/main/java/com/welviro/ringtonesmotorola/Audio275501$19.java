/*
 * Dismisses dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.welviro.ringtonesmotorola;

import android.widget.Toast;

final class Audio275501$19
  implements Runnable
{
  final Audio275501 activity;

  Audio275501$19(Audio275501 paramAudio275501)
  {
    this.activity = paramAudio275501;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
