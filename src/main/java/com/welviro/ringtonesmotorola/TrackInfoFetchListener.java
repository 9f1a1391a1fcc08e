/*
 * Passes a loaded TrackInfo2 for the item to the owner through access$3100; on failure it stores
 * the message in lastBad7Html only for status codes -3 and -1, and ignores every other code.
 */
package com.welviro.ringtonesmotorola;

final class TrackInfoFetchListener implements TrackInfoFetchTask.AudioItemListener {
    final AudioItem item;
    final Audio275503 owner;

    TrackInfoFetchListener(Audio275503 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(TrackInfo2 info) {
        Audio275503.access$3100(this.owner, this.item, info);
    }

    @Override
    public final void onFailed(String message, int status_code) {
        switch (status_code) {
            case -3:
            case -1:
                this.owner.lastBad7Html = message;
                return;
            default:
                return;
        }
    }
}
