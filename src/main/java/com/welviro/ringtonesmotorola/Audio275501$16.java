/*
 * Forwards fetched track info for one audio item to the activity that created it, and keeps some
 * of the status messages.
 */
package com.welviro.ringtonesmotorola;

final class Audio275501$16
  implements TrackInfoFetcher.AudioItemListener
{
  final Audio275501 activity;
  final AudioItem audioItem;

  Audio275501$16(Audio275501 paramAudio275501, AudioItem paramAudioItem)
  {
    this.activity = paramAudio275501;
    this.audioItem = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 paramTrackInfo2)
  {
    this.activity.onTrackInfoFetched(this.audioItem, paramTrackInfo2);
  }

  @Override
  public final void onMessage(String paramString, int paramInt)
  {
    switch (paramInt)
    {
    default:
      return;
    // Codes -3 and -1 fall through and store the message on the activity; every other code returns
    // without storing it.
    case -3:
    case -1:
    }
    this.activity.trackInfoMessage = paramString;
  }
}
