/*
 * Callback tied to one AudioItem that passes each parsed TrackInfo2 to Audio275510.access$3100
 * together with that item. On errors -3 and -1 it keeps the html in the activity's lastBadHtml,
 * and it ignores all other codes.
 */
package com.welviro.ringtonesmotorola;

final class Audio275510$16 implements TrackInfoParser.AudioItemListener {
	final Audio275510 activity;
	final AudioItem val$item;

	Audio275510$16(Audio275510 activity, AudioItem item) {
		this.activity = activity;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo2) {
		Audio275510.access$3100(activity, val$item, trackInfo2);
	}

	@Override
	public final void onError(String html, int errorCode) {
		switch (errorCode) {
			default:
				break;
			case -3:
			case -1:
				activity.lastBadHtml = html;
				break;
		}
	}
}
