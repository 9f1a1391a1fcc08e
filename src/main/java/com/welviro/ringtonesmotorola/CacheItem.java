package com.welviro.ringtonesmotorola;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the audio cache keeps per uri: whether its file is on disk, its state, the saved playback
 * position, the file path and the name shown for it.
 */
public class CacheItem implements Parcelable {

    /**
     * The states of a cached item: the download steps set by AudioCacheService and the playback
     * steps the screens mirror from AudioService. Broadcasts carry the constant's name.
     */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean cached;
    public CacheState state = CacheState.NONE;
    public int progress;
    public String path = "";
    public String displayName = "";

    public CacheItem() {
    }

    /**
     * A neutral item for uris the cache does not hold: not cached, state NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem(final Parcel in) {
        cached = in.readInt() != 0;
        state = CacheState.valueOf(in.readString());
        progress = in.readInt();
        path = in.readString();
        displayName = in.readString();
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(cached ? 1 : 0);
        dest.writeString(state.name());
        dest.writeInt(progress);
        dest.writeString(path);
        dest.writeString(displayName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CacheItem> CREATOR = new Creator<CacheItem>() {
        @Override
        public CacheItem createFromParcel(final Parcel in) {
            return new CacheItem(in);
        }

        @Override
        public CacheItem[] newArray(final int size) {
            return new CacheItem[size];
        }
    };
}
