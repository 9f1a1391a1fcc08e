/*
 * Runnable that fills an Audio275513's track-info fields from the AudioItem alone, blanking
 * artist, album, year and shoutcast. It then sets showingTrackInfo and shows dialog 2 after
 * removing dialog 3.
 */
package com.welviro.ringtonesmotorola;

final class Audio275513ShowTrackInfoRunnable
		implements Runnable
{
	final AudioItem item;
	final Audio275513 audio;

	Audio275513ShowTrackInfoRunnable(Audio275513 paramAudio, AudioItem paramAudioItem)
	{
		this.audio = paramAudio;
		this.item = paramAudioItem;
	}

	@Override
	public final void run()
	{
		this.audio.removeDialog(3);
		Audio275513.access$5100(this.audio);
		Audio275513.access$5300(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio275513.access$4900(this.audio);
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
