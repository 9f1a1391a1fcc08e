/*
 * Fills the activity's track fields from the fetched info for one audio item, then replaces the
 * progress dialog with dialog 2.
 */
package com.welviro.ringtonesmotorola;

final class Audio275501$17
  implements TrackInfoListener
{
  final Audio275501 activity;
  final AudioItem audioItem;

  Audio275501$17(Audio275501 paramAudio275501, AudioItem paramAudioItem)
  {
    this.activity = paramAudio275501;
    this.audioItem = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.hideProgress();
    this.activity.trackTitle = this.audioItem.title;
    // A null result still opens the dialog: artist, album and genre are set to empty strings so
    // values from an earlier track don't carry over.
    if (paramTrackInfo != null)
    {
      this.activity.trackArtist = paramTrackInfo.artist;
      this.activity.trackAlbum = paramTrackInfo.album;
      this.activity.trackGenre = paramTrackInfo.genre;
    }
    else
    {
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackGenre = "";
    }
    this.activity.trackComment = "";
    this.activity.trackFileName = this.audioItem.fileName;
    // The fields are pushed to the views first; the flag and prepareTrackDialog follow before
    // showDialog.
    this.activity.updateTrackFields();
    this.activity.showingTrackInfo = true;
    this.activity.prepareTrackDialog();
    this.activity.showDialog(2);
  }
}
