/*
 * Runnable that moves the activity from dialog 3 to dialog 2 and fills its track-info fields from
 * the given item, keeping only title and description.
 */
package com.welviro.ringtonesmotorola;

final class AssetErrorRunnable implements Runnable {
    final Audio275502 activity;
    final AudioItem item;

    AssetErrorRunnable(Audio275502 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The pending task and item are cleared first, so nothing else later writes into the
        // track-info fields set below.
        this.activity.trackInfoTask = null;
        this.activity.pendingTrackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Scrolling is reset so the newly shown dialog starts at the top rather than at a previous
        // track's position.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
