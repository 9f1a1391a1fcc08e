package com.welviro.ringtonesmotorola;

/**
 * The kind of a track, named in a playlist's track types array. Local kinds are files shipped in
 * the app's assets; a live stream and a remote file are reached by URL.
 */
public enum MediaType {
    LOCAL_AUDIO(true),
    LOCAL_VIDEO(true),
    LOCAL_PDF(true),
    LOCAL_REPORT(true),
    SMS_TEXT(true),
    /** A radio-like stream with no end: never cached, never set as a sound. */
    LIVE_STREAM(false),
    /** A file on a web server: it can be downloaded into the cache. */
    REMOTE_FILE(false);

    private final boolean local;

    MediaType(boolean local) {
        this.local = local;
    }

    /** True for a kind whose tracks are files shipped with the app. */
    boolean isLocal() {
        return local;
    }

    public boolean isLiveStream() {
        return this == LIVE_STREAM;
    }
}
