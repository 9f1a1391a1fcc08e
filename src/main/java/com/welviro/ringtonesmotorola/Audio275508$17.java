/*
 * Fills the owning Audio275508's track-info fields for one item and then shows dialog 2. Title and
 * description always come from the item.
 */
package com.welviro.ringtonesmotorola;

final class Audio275508$17 implements TrackInfoListener {
	final Audio275508 outer;
	final AudioItem item;
	
	Audio275508$17(Audio275508 paramAudio, AudioItem paramItem) {
		outer = paramAudio;
		item = paramItem;
	} 

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		Audio275508.clearTrackInfo(outer);
		outer.trackInfoTitle = item.title;
		// A null info blanks artist, album and year instead of leaving earlier values in place.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		} 
		// The shoutcast field is always cleared on this path.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio275508.updateTrackInfoFields(outer);
		outer.showingTrackInfo = true;
		Audio275508.refreshTrackInfoLayout(outer);
		outer.showDialog(2);
	}
}
