package com.welviro.ringtonesmotorola;

/**
 * The status a SHOUTcast server gives of its live stream on its 7.html page.
 */
final class TrackInfo2 {
    private static final TrackInfo2 EMPTY = new TrackInfo2(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Non-zero while a source feeds the stream. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String songTitle;

    TrackInfo2(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
            int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one instance that stands for no status; the screens compare with it by reference. */
    static TrackInfo2 empty() {
        return EMPTY;
    }

    /** The title of the song now playing, or "" when the server names none. */
    String getSongTitle() {
        return songTitle;
    }
}
