/*
 * Clears the pending track-info lookup and opens dialog 2 for one AudioItem, showing only its
 * title and description and leaving artist, album, year and shoutcast empty.
 */
package com.welviro.ringtonesmotorola;

final class Audio275512AssetErrorRunnable implements Runnable {
	final Audio275512 outer;
	final AudioItem item;
	Audio275512AssetErrorRunnable(Audio275512 activity, AudioItem item) {
		outer = activity;
		this.item = item;
		}
    @Override
    public final void run() {
    	outer.removeDialog(3);
    	outer.trackInfoTask = null;
    	outer.gettingTrackItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
    }
}
