package com.welviro.ringtonesmotorola;

final class RemoteTrackInfoCallback implements TrackInfoFetchTask.AudioItemListener {
    final Audio275502 this$0;
    final AudioItem val$item;

    RemoteTrackInfoCallback(Audio275502 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        this.this$0.showTrackInfo(this.val$item, trackInfo);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message in lastBadHtml. Every other error code is ignored.
        switch (code) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = message;
            default:
        }
    }
}
