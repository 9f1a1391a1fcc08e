/*
 * Runnable that opens the info dialog with the item's own text and no tag data. It removes dialog
 * 3 and clears the pending task and item. It sets title and description from the item, sets
 * artist, album, year and shoutcast to empty strings, resets the scroll position and shows dialog
 * 2.
 */
package com.welviro.ringtonesmotorola;

final class TrackInfoDefaultTask implements Runnable {

    TrackInfoDefaultTask(Audio275498 activity, AudioItem aiItem) {
        outer = activity;
        item = aiItem;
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

    final Audio275498 outer;
    final AudioItem item;
}
