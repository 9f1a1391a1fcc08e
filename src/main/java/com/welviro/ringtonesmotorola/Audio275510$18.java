/*
 * Opens dialog 2 for one AudioItem after closing dialog 3, with only the item's title and
 * description filled in. Artist, album, year and shoutcast fields are blanked, and
 * showingTrackInfo is set.
 */
package com.welviro.ringtonesmotorola;

final class Audio275510$18 implements Runnable {
	final Audio275510 activity;
	final AudioItem val$item;

	Audio275510$18(Audio275510 activity, AudioItem item) {
		this.activity = activity;
		val$item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio275510.access$5100(activity);
		Audio275510.access$5300(activity);
		activity.trackInfoTitle = val$item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = val$item.description;
		Audio275510.access$4900(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
