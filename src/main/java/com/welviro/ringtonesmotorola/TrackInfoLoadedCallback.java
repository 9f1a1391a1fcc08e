/*
 * Closes dialog 3, fills the activity's track fields from the item and the TrackInfo, refreshes
 * the views, marks the info ready and opens dialog 2.
 */
package com.welviro.ringtonesmotorola;

final class TrackInfoLoadedCallback implements TrackInfoListener {
    final AudioItem item;
    final Audio275509 activity;

    TrackInfoLoadedCallback(Audio275509 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
    	this.activity.removeDialog(3);
    	Audio275509.clearTrackInfo(this.activity);
    	this.activity.title = this.item.title;
    	// A null info still opens the dialog, with artist, album and genre blank; composer is
    	// blanked in both cases.
    	if (info != null) {
    		this.activity.artist = info.artist;
    		this.activity.album = info.album;
    		this.activity.genre = info.genre;
    	} else {
    		this.activity.artist = "";
    		this.activity.album = "";
    		this.activity.genre = "";
    	}
    	this.activity.composer = "";
    	this.activity.uri = this.item.uri;
    	Audio275509.updateTrackViews(this.activity);
    	this.activity.infoReady = true;
    	Audio275509.resetTrackViews(this.activity);
    	this.activity.showDialog(2);
    }
}
