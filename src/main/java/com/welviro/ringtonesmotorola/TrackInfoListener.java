package com.welviro.ringtonesmotorola;

/**
 * Receives the tags read by an {@link AssetInfoTask} or a {@link StreamInfoTask}, on the main
 * thread. The tags are null when the file could not be read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
