package com.welviro.ringtonesmotorola;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.welviro.ringtonesmotorola.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's data: a map from uri to CacheItem. Setters create the entry a uri lacks, and
 * every change of an item's state goes to the listener. The listener is not parcelled or saved.
 */
public class AudioCacheMap implements CacheBinding, Parcelable {

    /** Stands for "no map"; AudioCacheService swaps it for a fresh map. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /** Bumped when the layout written by writeTo changes. */
    private static final int FILE_VERSION = 1;

    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /*
     * Returns the item for the uri, creating it (not cached, state NONE, named after the uri's
     * last path segment) when the map has none.
     */

    private CacheItem obtain(final String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            final String name = Uri.parse(fromUri).getLastPathSegment();
            item.displayName = (name != null) ? name : fromUri;
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(final String fromUri) {
        final CacheItem item = items.get(fromUri);
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * The audio_cache directory in the application's private files.
     */
    @Override
    public String getCacheDirectory() {
        final Context context = AndromoApplication.getAppContext();
        return (context != null) ? new File(context.getFilesDir(), "audio_cache").getPath() : "";
    }

    @Override
    public void setListener(final CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setItemProgress(final String fromUri, final int progress) {
        obtain(fromUri).progress = progress;
    }

    @Override
    public void setItemProgressStatus(final String fromUri, final int progress, final CacheState status) {
        obtain(fromUri).progress = progress;
        setItemStatus(fromUri, status);
    }

    @Override
    public void setItemStatus(final String fromUri, final CacheState status) {
        final CacheItem item = obtain(fromUri);
        if (item.state != status) {
            item.state = status;
            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    }

    @Override
    public void setItemPath(final String fromUri, final String toPath) {
        obtain(fromUri).path = toPath;
    }

    @Override
    public void setItemCached(final String fromUri, final boolean setCached) {
        obtain(fromUri).cached = setCached;
    }

    @Override
    public boolean hasItem(final String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(final String fromUri) {
        return getItem(fromUri).cached;
    }

    @Override
    public CacheState getStatus(final String fromUri) {
        return getItem(fromUri).state;
    }

    @Override
    public String getFilePath(final String fromUri) {
        return getItem(fromUri).path;
    }

    @Override
    public String getDisplayName(final String fromUri) {
        return getItem(fromUri).displayName;
    }

    /**
     * Names the file after a hash of the uri and its last path segment; a number is added while
     * that name is taken.
     */
    @Override
    public String assignFilePath(final String fromUri) {
        final String segment = Uri.parse(fromUri).getLastPathSegment();
        final String name = (segment != null) ? segment.replaceAll("[^A-Za-z0-9._-]", "_") : "file";
        final String prefix = Integer.toHexString(fromUri.hashCode()) + "_";
        final File dir = new File(getCacheDirectory());
        File file = new File(dir, prefix + name);
        for (int n = 1; file.exists(); n++) {
            file = new File(dir, prefix + n + "_" + name);
        }
        return file.getPath();
    }

    /*
     * Writes the items to a stream in the layout readFrom reads: a version, the count, then per
     * item its uri and fields.
     */

    final void writeTo(final DataOutputStream out) throws IOException {
        out.writeInt(FILE_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.cached);
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
            out.writeUTF(item.path);
            out.writeUTF(item.displayName);
        }
    }

    static AudioCacheMap readFrom(final DataInputStream in) throws IOException {
        if (in.readInt() != FILE_VERSION) {
            throw new IOException("Unknown cache file version");
        }
        final AudioCacheMap map = new AudioCacheMap();
        for (int count = in.readInt(); count > 0; count--) {
            final CacheItem item = new CacheItem();
            final String uri = in.readUTF();
            item.cached = in.readBoolean();
            item.state = CacheState.valueOf(in.readUTF());
            item.progress = in.readInt();
            item.path = in.readUTF();
            item.displayName = in.readUTF();
            map.items.put(uri, item);
        }
        return map;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            dest.writeString(entry.getKey());
            entry.getValue().writeToParcel(dest, flags);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(final Parcel in) {
            final AudioCacheMap map = new AudioCacheMap();
            for (int count = in.readInt(); count > 0; count--) {
                final String uri = in.readString();
                map.items.put(uri, CacheItem.CREATOR.createFromParcel(in));
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(final int size) {
            return new AudioCacheMap[size];
        }
    };
}
