/*
 * Passes a TrackInfoFetchTask outcome for one item to its owner; the task calls onError before
 * onTrackInfo, so lastBadHtml is set before showTrackInfo runs.
 */
package com.welviro.ringtonesmotorola;

final class ShoutcastInfoCallback
	implements TrackInfoFetchTask.AudioItemListener {
	final Audio275505 owner;
	final AudioItem item;

	ShoutcastInfoCallback(Audio275505 audio275505, AudioItem audioitem) {
		super();
		owner = audio275505;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackinfo) {
		owner.showTrackInfo(item, trackinfo);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 keep the text. Other errors are dropped.
		switch (i) {
			case -3: 
			case -1: 
				// For -3 the task read no page, so the text stored here is null.
				owner.lastBadHtml = s;
				break;
		}
	}
}
