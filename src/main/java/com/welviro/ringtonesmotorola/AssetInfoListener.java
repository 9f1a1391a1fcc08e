/*
 * Receives the looked-up track details for one AudioItem and opens dialog 2 with them. A null info
 * still opens the dialog, with empty artist, album and year, and the item's own title and
 * description.
 */
package com.welviro.ringtonesmotorola;

final class AssetInfoListener implements TrackInfoListener {
	final Audio275512 outer;
	final AudioItem item;
	AssetInfoListener(Audio275512 activity, AudioItem item) {
		outer = activity;
		this.item = item;
		}
    @Override
    public final void onTrackInfo(TrackInfo info) {
    	outer.removeDialog(3);
    	// Clears the finished lookup so no pending task stays referenced once its result has
    	// arrived.
    	outer.trackInfoTask = null;
    	outer.trackInfoTitle = item.title;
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
		// The fields are filled in before showDialog(2), so dialog 2 shows this item.
		outer.trackInfoScrollY = 0;
    	outer.showingTrackInfo = true;
    	outer.gettingTrackItem = null;
    	outer.showDialog(2);
    }
}
