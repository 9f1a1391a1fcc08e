package com.welviro.ringtonesmotorola;

final class AssetTrackInfoCallback implements TrackInfoListener {
    final Audio275502 this$0;
    final AudioItem val$item;

    AssetTrackInfoCallback(Audio275502 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    /**
     * Swaps dialog 3 for dialog 2, showing the item's title and description. When info is null,
     * artist, album and year become empty strings rather than null.
     */
    @Override
    public final void onTrackInfo(com.welviro.ringtonesmotorola.TrackInfo info) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingTrackInfoItem = null;
        this.this$0.showDialog(2);
    }
}
