/*
 * Passes fetched track info for one AudioItem to Audio275509.applyTrackInfo. Error codes -3 and -1
 * store their message in the activity's errorMessage, and any other code is ignored.
 */
package com.welviro.ringtonesmotorola;

final class Audio275509TrackInfoFetchListener implements TrackInfoAsyncTask.AudioItemListener {
    final AudioItem item;
    final Audio275509 activity;

    Audio275509TrackInfoFetchListener(Audio275509 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo2 info) {
    	Audio275509.applyTrackInfo(this.activity, this.item, info);
    }

    @Override
    public final void onError(String message, int error) {
    	switch (error) {
    	case -3:
    	case -1:
    		this.activity.errorMessage = message;
    		break;
    	default:
    		break;
    	}

    }
}
