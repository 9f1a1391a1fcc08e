/*
 * Runnable that removes dialog 3 and shows dialog 2 for one item with only its title and
 * description. The artist, album, year and shoutcast fields are blanked.
 */
package com.welviro.ringtonesmotorola;

final class Audio275508$18 implements Runnable {
	final Audio275508 outer;
	final AudioItem item;
	
	Audio275508$18(Audio275508 paramAudio, AudioItem paramItem) {
		outer = paramAudio;
		item = paramItem;
	} 
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio275508.clearTrackInfo(outer);
		Audio275508.refreshTrackInfoLayout(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio275508.updateTrackInfoFields(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
