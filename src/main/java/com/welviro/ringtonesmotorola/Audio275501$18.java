/*
 * Opens dialog 2 for one audio item with only its title and file name filled in, and every other
 * track field left empty.
 */
package com.welviro.ringtonesmotorola;

final class Audio275501$18
  implements Runnable
{
  final Audio275501 activity;
  final AudioItem audioItem;

  Audio275501$18(Audio275501 paramAudio275501, AudioItem paramAudioItem)
  {
    this.activity = paramAudio275501;
    this.audioItem = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.hideProgress();
    // Unlike the listener path, prepareTrackDialog runs here before the fields are set and before
    // updateTrackFields pushes them.
    this.activity.prepareTrackDialog();
    this.activity.trackTitle = this.audioItem.title;
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackGenre = "";
    this.activity.trackComment = "";
    this.activity.trackFileName = this.audioItem.fileName;
    this.activity.updateTrackFields();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
