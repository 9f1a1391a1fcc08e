/*
 * Fetch listener bound to one activity and one audio item: a track result is shown for that item
 * through showTrackInfo. Error codes -3 and -1 keep the returned HTML in lastBadHtml, and other
 * codes are ignored.
 */
package com.welviro.ringtonesmotorola;

final class ItemStatusListener implements TrackInfoFetchTask.AudioItemListener {
    final Audio275498 outer;
    final AudioItem item;

    ItemStatusListener(Audio275498 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 track) {
        outer.showTrackInfo(item, track);
    }

    @Override
    public final void onError(String html, int result) {
        switch (result) {
            case -3:
            case -1:
                outer.lastBadHtml = html;
            default:
        }

    }
}
