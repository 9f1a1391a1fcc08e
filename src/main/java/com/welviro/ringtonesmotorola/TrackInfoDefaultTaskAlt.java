/*
 * Audio275499 variant that opens the info dialog with only the item's title and description.
 * Unlike TrackInfoCallbackAlt, it calls prepareTrackInfo right after clearTrackInfo, before the
 * fields are filled. It then runs updateTrackInfoViews, marks the info as showing and shows dialog
 * 2.
 */
package com.welviro.ringtonesmotorola;

final class TrackInfoDefaultTaskAlt implements Runnable {

    TrackInfoDefaultTaskAlt(Audio275499 activity, AudioItem aiItem) {
        outer = activity;
        item = aiItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio275499.clearTrackInfo(outer);
        Audio275499.prepareTrackInfo(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio275499.updateTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio275499 outer;
    final AudioItem item;
}
