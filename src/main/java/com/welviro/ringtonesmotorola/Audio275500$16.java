/*
 * Listener bound to one Audio275500 and one AudioItem. It passes a fetched TrackInfo2 to
 * showTrackInfo, and on error code -3 or -1 it stores the given HTML in lastBadHtml.
 */
package com.welviro.ringtonesmotorola;

final class Audio275500$16 implements TrackInfoFetcher.AudioItemListener {
    final Audio275500 activity;
    final AudioItem item;
    
    Audio275500$16(final Audio275500 audio275500, final AudioItem item) {
        this.activity = audio275500;
        this.item = item;
    }
    
    @Override
    public final void onItemResult(final TrackInfo2 trackInfo2) {
        this.activity.showTrackInfo(this.item, trackInfo2);
    }
    
    @Override
    public final void onItemError(final String lastBadHtml, final int n) {
        switch (n) {
            case -3:
            case -1: {
                // Each matching error overwrites the value, so only the latest HTML is kept; other
                // error codes leave it as it was.
                this.activity.lastBadHtml = lastBadHtml;
                break;
            }
            default:
                break;
        }
    }
}
