/*
 * Runnable bound to one AudioItem that opens the track-info dialog with only the item's title and
 * description. It closes dialog 3, clears the other fields, refreshes the views and opens dialog
 * 2.
 */
package com.welviro.ringtonesmotorola;

final class Audio275500$18 implements Runnable {
    final Audio275500 activity;
    final AudioItem item;
    
    Audio275500$18(final Audio275500 audio275500, final AudioItem item) {
        this.activity = audio275500;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.hideRefreshItem();
        // This runs before showingTrackInfo is set, so the now-playing text is updated with the
        // flag's previous value.
        this.activity.updateNowPlayingText();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
