/*
 * Passes a TrackInfoFetchTask's result to an Audio275502 screen: fetched info goes to
 * showTrackInfo with the requested item, and some errors leave their message in lastBadHtml.
 */
package com.welviro.ringtonesmotorola;

final class RemoteTrackInfoCallback implements TrackInfoFetchTask.AudioItemListener {
    final Audio275502 activity;
    final AudioItem item;

    RemoteTrackInfoCallback(Audio275502 audio, AudioItem item) {
        this.activity = audio;
        // Kept so the info is shown against the item that was asked for.
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        this.activity.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message in lastBadHtml. Every other error code is ignored.
        switch (code) {
            case -3:
            case -1:
                this.activity.lastBadHtml = message;
            default:
        }
    }
}
