/*
 * Passes a track-info fetch for one audio item back to its Audio275508. A result opens the
 * track-info dialog, and only error codes -1 and -3 keep the returned HTML.
 */
package com.welviro.ringtonesmotorola;

final class Audio275508$16 implements TrackInfoFetcher.AudioItemListener {
	final Audio275508 outer;
	final AudioItem item;
	
	Audio275508$16(Audio275508 paramAudio, AudioItem paramItem) {
		outer = paramAudio;
		item = paramItem;
	} 
	
	@Override
	public final void onResult(TrackInfo2 result) {
		Audio275508.showTrackInfoDialog(outer, item, result);
	}
	
	@Override
	public final void onError(String lastHtml, int errorCode) {
		switch (errorCode) {
		case -1:               case -3:
			outer.lastBadHtml = lastHtml;
			break;
		}
	}
}
