/*
 * Listener for one audio item's track-info fetch: a fetched TrackInfo2 is passed with the item to
 * the activity's access$3100 helper, and for status codes -3 and -1 the returned HTML is kept in
 * the activity's lastBadHtml field.
 */
package com.welviro.ringtonesmotorola;

final class Audio275504$16 implements TrackInfoFetchTask.AudioItemListener {
	Audio275504$16(Audio275504 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	
	}
	
	final Audio275504 outer;
	final AudioItem item;
	
	@Override
	public final void onTrackInfoFetched(TrackInfo2 trackinfo) {
		Audio275504.access$3100(outer,item, trackinfo);
	}

	@Override
	public final void onStatus(String html, int code) {
		switch(code) {
		case -3:
		case -1:
			outer.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
