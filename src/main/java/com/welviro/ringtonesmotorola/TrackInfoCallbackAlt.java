/*
 * Audio275499 counterpart of the track-info callback. It removes dialog 3 and calls
 * clearTrackInfo, then sets title and description from the item and artist, album and year from
 * the track, using empty strings when the track is null. updateTrackInfoViews and prepareTrackInfo
 * run after those fields are set, and dialog 2 is shown last.
 */
package com.welviro.ringtonesmotorola;

final class TrackInfoCallbackAlt implements TrackInfoListener{

    TrackInfoCallbackAlt(Audio275499 activity, AudioItem aiItem) {
        outer = activity;
        item = aiItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        outer.removeDialog(3);
        Audio275499.clearTrackInfo(outer);
        outer.trackInfoTitle = item.title;
        if (track != null) {
            outer.trackInfoArtist = track.artist;
            outer.trackInfoAlbum = track.album;
            outer.trackInfoYear = track.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio275499.updateTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        Audio275499.prepareTrackInfo(outer);
        outer.showDialog(2);
    }

    final Audio275499 outer;
    final AudioItem item;
}
