/*
 * Receives track info for one AudioItem, closes dialog 3, fills the activity's track-info fields
 * from the result and the item, and opens dialog 2.
 */
package com.welviro.ringtonesmotorola;

final class Audio275500$17 implements TrackInfoListener {
	
    final Audio275500 activity;
    final AudioItem item;
    
    Audio275500$17(final Audio275500 audio275500, final AudioItem item) {
        this.activity = audio275500;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.hideRefreshItem();
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, showing the item's title and description with
        // empty artist, album and year.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        // The flag is set before updateNowPlayingText runs, unlike in Audio275500$18, so that call
        // sees showingTrackInfo as true.
        this.activity.showingTrackInfo = true;
        this.activity.updateNowPlayingText();
        this.activity.showDialog(2);
    }
}
