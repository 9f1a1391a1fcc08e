/*
 * Passes track info for one AudioItem to showTrackInfo. On error it keeps the page text in
 * lastBadHtml only for status -3 or -1 and ignores every other status.
 */
package com.welviro.ringtonesmotorola;

final class Audio275512StreamStatusListener implements TrackInfoFetchTask.AudioItemListener {
	final Audio275512 outer;
	final AudioItem item;
	Audio275512StreamStatusListener(Audio275512 activity, AudioItem item) {
		outer = activity;
		this.item = item;
		}
	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		outer.showTrackInfo(item, trackInfo);
	}
	@Override
	public final void onError(String badHtml, int status) {
		// keep the page content only for these two status codes
		switch (status) {
		case -3:
		case -1:
			outer.lastBadHtml = badHtml;
			break;
		default:
			break;
		}
	}
}
