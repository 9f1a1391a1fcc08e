/*
 * Takes a TrackInfo result and copies its artist, album and genre into the owner's info fields,
 * next to the item's title and file name, then calls the owner's access$4900, sets trackInfoReady
 * and opens dialog 2 after closing dialog 3.
 */
package com.welviro.ringtonesmotorola;

final class TrackInfoDialogCallback implements TrackInfoListener {
    final AudioItem item;
    final Audio275503 owner;

    TrackInfoDialogCallback(Audio275503 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        Audio275503.access$5100(this.owner);
        this.owner.infoTitle = this.item.title;
        // A null info still leads to the dialog, just with the three tag fields set to empty
        // strings.
        if (info != null) {
            this.owner.infoArtist = info.artist;
            this.owner.infoAlbum = info.album;
            this.owner.infoGenre = info.genre;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoGenre = "";
        }
        this.owner.infoComment = "";
        this.owner.infoFileName = this.item.fileName;
        Audio275503.access$4900(this.owner);
        this.owner.trackInfoReady = true;
        Audio275503.access$5300(this.owner);
        this.owner.showDialog(2);
    }
}
