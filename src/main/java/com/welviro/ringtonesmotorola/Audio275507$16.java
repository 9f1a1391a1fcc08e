/*
 * Callback for fetching track info for one item: on success it opens the outer player's track-info
 * dialog; error codes -3 and -1 store the returned html in lastBadHtml, and other codes are
 * ignored.
 */
package com.welviro.ringtonesmotorola;

final class Audio275507$16 implements TrackInfoFetchTask.AudioItemListener {
	final Audio275507 outer;
	final AudioItem item;

	Audio275507$16(Audio275507 audioplayer, AudioItem audioitem) {
		super();
		outer = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackinfo2) {
		Audio275507.showTrackInfoDialog(outer, item, trackinfo2);
	}

	@Override
	public final void onError(String html, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			outer.lastBadHtml = html;
			break;
		default:
			break;
		}
	}

}
