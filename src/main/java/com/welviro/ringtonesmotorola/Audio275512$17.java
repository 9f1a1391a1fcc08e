package com.welviro.ringtonesmotorola;

final class Audio275512$17 implements TrackInfoCallback {
	final Audio275512 outer;
	final AudioItem item;
	Audio275512$17(Audio275512 activity, AudioItem item) {
		outer = activity;
		this.item = item;
		}
    @Override
    public final void onTrackInfo(TrackInfo info) {
    	// Removes dialog 3 before filling in the details.
    	outer.removeDialog(3);
    	outer.handleFavoriteItemClick();
    	outer.trackInfoTitle = item.title;
    	// A null result clears artist, album and year, so nothing from an earlier item remains.
    	if (null != info) {
    		outer.trackInfoArtist = info.artist;
    		outer.trackInfoAlbum = info.album;
    		outer.trackInfoYear = info.year;
    	} else {
    		outer.trackInfoArtist = "";
    		outer.trackInfoAlbum = "";
    		outer.trackInfoYear = "";
    	}
		outer.trackInfoShoutcast = "";
    	outer.trackInfoDescription = item.description;
		// The fields are filled in before the dialog update and showDialog(2), so dialog 2 shows
		// this item.
		outer.updateTrackInfoDialog();
    	outer.trackInfoShowing = true;
    	outer.initDetailsTabs();
    	outer.showDialog(2);
    }
}
