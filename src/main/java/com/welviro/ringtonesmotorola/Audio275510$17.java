/*
 * Callback tied to one AudioItem that, once track info arrives, closes dialog 3, fills the
 * activity's trackInfo fields and opens dialog 2 with showingTrackInfo set.
 */
package com.welviro.ringtonesmotorola;

final class Audio275510$17 implements TrackInfoListener {
	final Audio275510 activity;
	final AudioItem val$item;

	Audio275510$17(Audio275510 activity, AudioItem item) {
		this.activity = activity;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		Audio275510.access$5100(activity);
		activity.trackInfoTitle = val$item.title;
		// A null result still opens the dialog, with artist, album and year blank and title and
		// description taken from the item.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = val$item.description;
		Audio275510.access$4900(activity);
		activity.showingTrackInfo = true;
		Audio275510.access$5300(activity);
		activity.showDialog(2);
	}
}
