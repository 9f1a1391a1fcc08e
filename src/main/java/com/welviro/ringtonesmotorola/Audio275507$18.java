/*
 * Runnable that shows the track-info dialog for one item when no track details are available, with
 * only the title and description filled in.
 */
package com.welviro.ringtonesmotorola;

final class Audio275507$18 implements Runnable {

	final Audio275507 outer;
	final AudioItem item;

	Audio275507$18(Audio275507 audioplayer, AudioItem audioitem) {
		super();
		outer = audioplayer;
		item = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio275507.hideRefreshAction(outer);
		// Unlike the TrackInfoListener callback, this expands the playlist before the fields are
		// set.
		Audio275507.expandPlaylist(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio275507.refreshList(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
