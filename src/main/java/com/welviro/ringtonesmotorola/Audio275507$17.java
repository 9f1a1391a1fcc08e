/*
 * Callback that fills the outer player's track-info fields for one item, refreshes the list,
 * expands the playlist and swaps dialog 3 for dialog 2.
 */
package com.welviro.ringtonesmotorola;

final class Audio275507$17 implements TrackInfoListener {

	final Audio275507 outer;
	final AudioItem item;

	Audio275507$17(Audio275507 audioplayer, AudioItem audioitem) {
		super();
		outer = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		outer.removeDialog(3);
		Audio275507.hideRefreshAction(outer);
		outer.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so the dialog does not show values left
		// over from an earlier track.
		if (trackinfo != null) {
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared, because this result never supplies it.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio275507.refreshList(outer);
		outer.showingTrackInfo = true;
		Audio275507.expandPlaylist(outer);
		outer.showDialog(2);
	}

}
