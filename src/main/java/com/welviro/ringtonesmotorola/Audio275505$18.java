package com.welviro.ringtonesmotorola;

final class Audio275505$18
	implements Runnable {
	final Audio275505 owner;
	final AudioItem item;

	Audio275505$18(Audio275505 audio275505, AudioItem audioitem) {
		super();
		owner = audio275505;
		item = audioitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.refreshTrackInfo();
		owner.trackInfoTitle = item.title;
		// Fallback: only the item's own title and description are shown, and every other field is
		// blank.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
