/*
 * Fills the owner's info fields from the audio item alone, leaving artist, album, genre and
 * comment empty, then marks the info ready and opens dialog 2 after closing dialog 3.
 */
package com.welviro.ringtonesmotorola;

final class ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio275503 owner;

    ShowTrackInfoRunnable(Audio275503 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // access$5100 and access$5300 run here before the fields are filled, whereas
        // TrackInfoDialogCallback calls access$5300 only after trackInfoReady is set.
        Audio275503.access$5100(this.owner);
        Audio275503.access$5300(this.owner);
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoGenre = "";
        this.owner.infoComment = "";
        this.owner.infoFileName = this.item.fileName;
        Audio275503.access$4900(this.owner);
        this.owner.trackInfoReady = true;
        this.owner.showDialog(2);
    }
}
