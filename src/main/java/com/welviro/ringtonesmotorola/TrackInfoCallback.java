/*
 * Callback that copies a fetched track into the activity's track-info fields and opens the info
 * dialog. It removes dialog 3 and clears the pending task, then takes title and description from
 * the item and artist, album and year from the track. When the track is null those three become
 * empty strings. It then resets the scroll position, clears gettingTrackItem and shows dialog 2.
 */
package com.welviro.ringtonesmotorola;

final class TrackInfoCallback implements TrackInfoListener{

    TrackInfoCallback(Audio275498 activity, AudioItem aiItem) {
        outer = activity;
        item = aiItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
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
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.gettingTrackItem = null;
        outer.showDialog(2);
    }

    final Audio275498 outer;
    final AudioItem item;
}
