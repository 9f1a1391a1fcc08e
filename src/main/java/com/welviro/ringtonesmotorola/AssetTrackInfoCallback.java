/*
 * Receives the tags read for one asset item and hands them to the activity that asked for them,
 * which then shows them in its track-info dialog.
 */
package com.welviro.ringtonesmotorola;

final class AssetTrackInfoCallback implements TrackInfoListener {
    final Audio275502 activity;
    final AudioItem item;

    AssetTrackInfoCallback(Audio275502 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    /**
     * Swaps dialog 3 for dialog 2, showing the item's title and description. When info is null,
     * artist, album and year become empty strings rather than null.
     */
    @Override
    public final void onTrackInfo(com.welviro.ringtonesmotorola.TrackInfo info) {
        this.activity.removeDialog(3);
        // The activity drops its reference to the finished task here; pendingTrackInfoItem is
        // cleared further down.
        this.activity.trackInfoTask = null;
        // Title and description always come from the item itself; only artist, album and year come
        // from the read tags.
        this.activity.trackInfoTitle = this.item.title;
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Shoutcast is always emptied here, so a value left by an earlier track cannot show.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Every field, including the scroll position reset to 0, is set before showDialog(2), so
        // the dialog is built from this item's values.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.pendingTrackInfoItem = null;
        this.activity.showDialog(2);
    }
}
