/*
 * Opens dialog 2 for an AudioItem with no fetched metadata: it closes dialog 3, clears and resets
 * the track views, and sets only title and uri from the item.
 */
package com.welviro.ringtonesmotorola;

final class TrackInfoRefreshRunnable implements Runnable {
    final AudioItem item;
    final Audio275509 activity;

    TrackInfoRefreshRunnable(Audio275509 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
    	this.activity.removeDialog(3);
    	Audio275509.clearTrackInfo(this.activity);
    	// Unlike TrackInfoLoadedCallback, this resets the views before the fields are set and
    	// before infoReady becomes true.
    	Audio275509.resetTrackViews(this.activity);

		this.activity.title = this.item.title;
		this.activity.artist = "";
		this.activity.album = "";
		this.activity.genre = "";
		this.activity.composer = "";
		this.activity.uri = this.item.uri;

    	Audio275509.updateTrackViews(this.activity);
    	this.activity.infoReady = true;
    	this.activity.showDialog(2);
    }
}
