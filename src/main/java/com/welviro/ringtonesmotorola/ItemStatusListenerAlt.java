/*
 * Audio275499 counterpart of the fetch listener, holding the activity and item it reports on.
 * Results go to showTrackInfo for that item, and status codes -3 and -1 store the HTML in
 * lastBadHtml.
 */
package com.welviro.ringtonesmotorola;

/**
 * Listens for the result and status of a track info fetch.
 */
final class ItemStatusListenerAlt implements TrackInfoFetchTask.AudioItemListener {

    ItemStatusListenerAlt(Audio275499 activity, AudioItem aiItem) {
        outer = activity;
        item = aiItem;
    }

    @Override
    public final void onResult(TrackInfo2 track) {
        outer.showTrackInfo(item, track);
    }

    @Override
    public final void onStatusChanged(String html, int result) {
        // -3 falls through into -1's assignment, so both codes record the HTML.
        switch (result) {
            case -3:
            case -1:
                outer.lastBadHtml = html;
            default:
        }

    }

    final Audio275499 outer;
    final AudioItem item;
}
