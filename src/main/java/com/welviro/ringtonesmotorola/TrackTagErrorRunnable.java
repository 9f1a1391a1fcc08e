/*
 * Error-path counterpart of TrackTagCallback: as a Runnable it clears the pending lookup, fills
 * the owner's track-info fields with the item's title and description and empty tags, then
 * replaces dialog 3 with dialog 2.
 */
package com.welviro.ringtonesmotorola;

final class TrackTagErrorRunnable
	implements Runnable {
	final Audio275505 owner;
	final AudioItem item;

	TrackTagErrorRunnable(Audio275505 audio275505, AudioItem audioitem) {
		super();
		owner = audio275505;
		item = audioitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.gettingTrackInfo = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
