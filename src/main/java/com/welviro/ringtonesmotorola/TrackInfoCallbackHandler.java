/*
 * Track-info callback that fills the same Audio275513 fields as the show-track-info runnable.
 * Artist, album and year come from the TrackInfo when one arrives; title and description always
 * come from the AudioItem.
 */
package com.welviro.ringtonesmotorola;

final class TrackInfoCallbackHandler
		implements TrackInfoListener
{
	final AudioItem item;
	final Audio275513 audio;

	TrackInfoCallbackHandler(Audio275513 paramAudio, AudioItem paramAudioItem)
	{
		this.audio = paramAudio;
		this.item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo)
	{
		this.audio.removeDialog(3);
		Audio275513.access$5100(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		// A null TrackInfo still opens the dialog, with artist, album and year blank.
		if (paramTrackInfo != null)
		{
			this.audio.trackInfoArtist = paramTrackInfo.artist;
			this.audio.trackInfoAlbum = paramTrackInfo.album;
			this.audio.trackInfoYear = paramTrackInfo.year;
		}
		else
		{
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio275513.access$4900(this.audio);
		this.audio.showingTrackInfo = true;
		// Called here after showingTrackInfo is set, whereas the runnable calls it before filling
		// the fields.
		Audio275513.access$5300(this.audio);
		this.audio.showDialog(2);
	}
}
