/*
 * When a track-info lookup finishes, closes dialog 3, fills the owner's track-info fields from the
 * returned tags (or empty strings when info is null) plus the item's title and description, and
 * opens dialog 2.
 */
package com.welviro.ringtonesmotorola;

final class TrackTagCallback
	implements TrackInfoListener {
	final Audio275505 owner;
	final AudioItem item;

	TrackTagCallback(Audio275505 audio275505, AudioItem audioitem) {
		super();
		owner = audio275505;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		// Dialog 2 is shown only after every field, including the reset scroll position, is set.
		owner.removeDialog(3);
		// The finished lookup is cleared before the fields are filled.
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		if (null != info) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.gettingTrackInfo = null;
		owner.showDialog(2);
	}
}
