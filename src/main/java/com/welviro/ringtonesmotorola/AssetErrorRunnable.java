package com.welviro.ringtonesmotorola;

final class AssetErrorRunnable implements Runnable {
    final Audio275502 this$0;
    final AudioItem val$item;

    AssetErrorRunnable(Audio275502 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    /**
     * Runs when no track info is available. Opens the same dialog 2 as the track-info callback,
     * but with only the title and description filled in.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingTrackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
