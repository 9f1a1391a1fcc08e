package com.welviro.ringtonesmotorola;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a {@link Playlist}: a row of the screen's track arrays. For a local kind the uri is
 * a file name relative to the playlist's asset folder; otherwise it is a URL.
 */
public class AudioItem implements Parcelable {

    public final String uri;
    public final String title;
    public final String description;
    public final String album;
    public final String artist;
    public final String year;
    public final MediaType type;

    public AudioItem(String uri, String title, String description, MediaType type) {
        this(uri, title, description, null, null, null, type);
    }

    AudioItem(String uri, String title, String description, String album, String artist,
            String year, MediaType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.album = album;
        this.artist = artist;
        this.year = year;
        this.type = type;
    }

    /** An item with no uri: it matches no real item. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", MediaType.LOCAL_AUDIO);
    }

    /** True when both are null or both name the same track. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.matches(b));
    }

    /** The same track: the same uri and the same kind. */
    public boolean matches(AudioItem other) {
        return other != null && type == other.type && uri.equals(other.uri);
    }

    /** A local kind with a bare file name: opened from the assets. */
    public boolean isAsset() {
        return type.isLocal() && uri.length() > 0 && !hasScheme();
    }

    /** A remote file at a web address: it can be downloaded into the cache. */
    public boolean isCacheable() {
        return !type.isLocal() && !type.isLiveStream() && isWebAddress();
    }

    /** A track at a web address, so its URL is worth showing and sharing after the title. */
    public boolean isRemote() {
        return isWebAddress();
    }

    private boolean hasScheme() {
        return uri.indexOf("://") > 0;
    }

    private boolean isWebAddress() {
        String lower = uri.toLowerCase(java.util.Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), MediaType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
