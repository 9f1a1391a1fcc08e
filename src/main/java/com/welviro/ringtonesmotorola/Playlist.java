package com.welviro.ringtonesmotorola;

import android.content.Context;
import android.content.res.Resources;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index (-1 for none), a play order that is either the
 * list order or a shuffled one, and a repeat mode. The screen, AudioService and the playlist
 * manager hand one instance around, so the index moves the same for all of them; the items never
 * change after the build, so a background task may read them while the index moves.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** How the screen asks for its list to be filled; only one way exists. */
    public enum LoadMode { AUTOMATIC }

    /**
     * Why the index moves on: MANUAL for the next and previous buttons, TRACK_COMPLETED when the
     * player finished a track and asks for the one to play after it.
     */
    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    /** Identifies the logical playlist; its file and asset folder name it too. */
    public final String id;
    public final String name;
    /** The asset folder a local track's uri is relative to. */
    public final String folder;
    /** The player's state, copied from AudioService so the list shows the play and pause marks. */
    public volatile AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public String description;
    public String category;
    public String author;
    public String version;

    private final List<AudioItem> items;
    private volatile int currentIndex = -1;
    /** The shuffled play order (item indices), made by shuffle(); unused while SEQUENTIAL. */
    private volatile int[] shuffledOrder;

    Playlist(String id, String name, String folder, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.folder = folder;
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
    }

    /**
     * True when the track arrays hold a local track, one whose file ships in the assets. Such a
     * list is built by the playlist manager, which keeps it in a file between runs.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (new AudioItem(files[i], null, null, MediaType.valueOf(types[i])).isAsset()) {
                return true;
            }
        }
        return false;
    }

    /** Called before a screen compares its list with the service's; there is nothing to prepare. */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null when there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The uri of the item at index, or null when there is none. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** The index of the first item that matches item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the first item with this uri, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the current index to the track to play next and returns false when there is none, the
     * index then staying where it was. MANUAL steps through the play order and wraps from the last
     * track to the first. TRACK_COMPLETED follows the repeat mode: ONE_TRACK keeps the same track,
     * ALL_TRACKS wraps, OFF has no track after the last. With no current track, the first track of
     * the play order comes next.
     */
    public boolean next(AdvanceReason reason) {
        int[] order = playOrder();
        if (order.length == 0) {
            return false;
        }
        int position = positionOf(order, currentIndex);
        if (position < 0) {
            currentIndex = order[0];
            return true;
        }
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        if (position + 1 < order.length) {
            currentIndex = order[position + 1];
            return true;
        }
        if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[0];
            return true;
        }
        return false;
    }

    /**
     * Moves the current index to the track before it in the play order, wrapping from the first
     * track to the last; with no current track, to the first track. False only for an empty list.
     */
    public boolean previous() {
        int[] order = playOrder();
        if (order.length == 0) {
            return false;
        }
        int position = positionOf(order, currentIndex);
        if (position < 0) {
            currentIndex = order[0];
        } else {
            currentIndex = order[(position + order.length - 1) % order.length];
        }
        return true;
    }

    /**
     * Draws a new shuffled play order, used while the mode is SHUFFLE. The current track goes
     * first, so every other track plays once before the order comes round again.
     */
    public void shuffle() {
        int[] order = listOrder();
        Random random = new Random();
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        int position = positionOf(order, currentIndex);
        if (position > 0) {
            order[position] = order[0];
            order[0] = currentIndex;
        }
        shuffledOrder = order;
    }

    /** The same logical playlist: the same id. other may be null. */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same object. */
    public boolean matches(Object other) {
        return this == other;
    }

    /** Already shuffled together: the same object, or the same playlist in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        return other == this || (isSameAs(other) && shuffleMode == other.shuffleMode
                && Arrays.equals(shuffledOrder, other.shuffledOrder));
    }

    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffledOrder == null || shuffledOrder.length != items.size()) {
                shuffle();
            }
            return shuffledOrder;
        }
        return listOrder();
    }

    /** The item indices in list order. */
    private int[] listOrder() {
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a playlist. A screen builds one from its four track arrays with fromResources; the
     * playlist manager builds one with addTracks on its worker thread, where cancel() may come from
     * another thread and stop it at the next track.
     */
    public static class PlaylistBuilder {

        private static final int PENDING = 0;
        private static final int RUNNING = 1;
        private static final int FINISHED = 2;

        /** The screen's key for its playlist: the id, name and asset folder of the result. */
        public String playlistId;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** The class of the screen that built the playlist. */
        public String className;
        public String description;
        public String category;
        public String author;
        public String version;

        private final String id;
        private final String name;
        private final ArrayList<AudioItem> items = new ArrayList<>();
        private volatile boolean cancelled;
        private volatile int state = PENDING;

        /** A screen's builder; playlistId names the result. */
        public PlaylistBuilder(Context context) {
            this(null, null);
        }

        /** The manager's builder: the result takes this id and name, and the id as its folder. */
        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks of the four arrays: files, titles, descriptions and types. */
        public PlaylistBuilder fromResources(Context context, int filesArrayRes, int titlesArrayRes,
                int descriptionsArrayRes, int typesArrayRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesArrayRes),
                    resources.getStringArray(titlesArrayRes),
                    resources.getStringArray(descriptionsArrayRes),
                    resources.getStringArray(typesArrayRes));
        }

        /**
         * Adds one track per file; the arrays are parallel and a type is a MediaType name. Stops
         * at the next track once cancelled.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            state = RUNNING;
            for (int i = 0; i < files.length && !cancelled; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i],
                        MediaType.valueOf(types[i])));
            }
            return this;
        }

        /** The playlist of the tracks added so far, even when cancelled. */
        public Playlist build() {
            state = FINISHED;
            String key = (id != null) ? id : playlistId;
            Playlist playlist = new Playlist(key, (name != null) ? name : key, key, items);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.version = version;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == PENDING;
        }

        public boolean isRunning() {
            return state == RUNNING;
        }
    }

    /**
     * Writes a playlist to, and reads it from, a JSON file in the app's private files. The file
     * opens with a header holding the save time, so load reads the header alone and a file that is
     * too old can be rejected before toPlaylist reads the rest: id, name, folder, modes, metadata
     * and the items. Setting cancelReason from another thread stops a running read or write at the
     * next track.
     */
    public static class PlaylistLoader {

        public enum LoaderCancelReason { STOPPED, CANCELLED, SERVICE_STOPPED, REQUESTED }

        private static final int PENDING = 0;
        private static final int RUNNING = 1;
        private static final int FINISHED = 2;
        private static final int FAILED = 3;
        /** The string fields of an item in the file, in the order of AudioItem's constructor. */
        private static final List<String> ITEM_KEYS =
                Arrays.asList("uri", "title", "description", "album", "artist", "year");

        public volatile LoaderCancelReason cancelReason;
        /** The save time from the header (epoch milliseconds), once load or save has run. */
        public volatile long timestamp;

        private final Playlist playlist;
        private volatile String fileName;
        private volatile int state = PENDING;

        /** A loader that reads a file. */
        public PlaylistLoader() {
            this(null);
        }

        /** A loader that writes this playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return cancelReason != null;
        }

        public boolean isPending() {
            return state == PENDING;
        }

        public boolean isRunning() {
            return state == RUNNING;
        }

        public boolean hasFailed() {
            return state == FAILED;
        }

        /**
         * Reads the header of the file into timestamp. Throws FileNotFoundException when there is
         * no such file, and another IOException when it cannot be read or is not a playlist file.
         */
        public void load(Context context, String fileName) throws IOException {
            this.fileName = fileName;
            if (isCancelled()) {
                return;
            }
            state = RUNNING;
            try {
                JsonReader reader = openReader(context);
                try {
                    reader.beginObject();
                    timestamp = readSaveTime(reader);
                } finally {
                    reader.close();
                }
                state = FINISHED;
            } catch (IOException | RuntimeException e) {
                throw failure(e);
            }
        }

        /** Reads the whole file that load named; null when cancelled on the way. */
        public Playlist toPlaylist(Context context) throws IOException {
            if (isCancelled()) {
                return null;
            }
            state = RUNNING;
            try {
                JsonReader reader = openReader(context);
                try {
                    Playlist result = readContents(reader);
                    state = FINISHED;
                    return result;
                } finally {
                    reader.close();
                }
            } catch (IOException | RuntimeException e) {
                throw failure(e);
            }
        }

        /**
         * Writes the playlist, header first, with the time now as its save time. A cancelled
         * write removes the unfinished file and throws an InterruptedIOException.
         */
        public void save(Context context, String fileName) throws IOException {
            this.fileName = fileName;
            state = RUNNING;
            try {
                timestamp = System.currentTimeMillis();
                OutputStreamWriter out = new OutputStreamWriter(
                        context.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8");
                JsonWriter writer = new JsonWriter(out);
                boolean complete = false;
                try {
                    complete = writePlaylist(writer);
                } finally {
                    if (complete) {
                        writer.close();
                    } else {
                        out.close();
                        context.deleteFile(fileName);
                    }
                }
                if (!complete) {
                    throw new InterruptedIOException("Saving " + fileName + " was cancelled");
                }
                state = FINISHED;
            } catch (IOException | RuntimeException e) {
                throw failure(e);
            }
        }

        private JsonReader openReader(Context context) throws IOException {
            return new JsonReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
        }

        /** Marks the loader failed and gives the error as an IOException. */
        private IOException failure(Exception e) {
            state = FAILED;
            return (e instanceof IOException) ? (IOException) e
                    : new IOException("Not a playlist file: " + fileName, e);
        }

        private static long readSaveTime(JsonReader reader) throws IOException {
            if (!"header".equals(reader.nextName())) {
                throw new IOException("The playlist file has no header");
            }
            Long savedTime = null;
            reader.beginObject();
            while (reader.hasNext()) {
                if ("timestamp".equals(reader.nextName())) {
                    savedTime = reader.nextLong();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            if (savedTime == null) {
                throw new IOException("The playlist header has no save time");
            }
            return savedTime;
        }

        private Playlist readContents(JsonReader reader) throws IOException {
            reader.beginObject();
            readSaveTime(reader);
            String id = null;
            String name = null;
            String folder = null;
            ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
            RepeatMode repeatMode = RepeatMode.OFF;
            String[] metadata = new String[4];
            List<AudioItem> items = new ArrayList<>();
            while (reader.hasNext()) {
                String key = reader.nextName();
                if ("items".equals(key)) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        if (isCancelled()) {
                            return null;
                        }
                        items.add(readItem(reader));
                    }
                    reader.endArray();
                } else if ("id".equals(key)) {
                    id = nextString(reader);
                } else if ("name".equals(key)) {
                    name = nextString(reader);
                } else if ("folder".equals(key)) {
                    folder = nextString(reader);
                } else if ("shuffleMode".equals(key)) {
                    shuffleMode = ShuffleMode.valueOf(reader.nextString());
                } else if ("repeatMode".equals(key)) {
                    repeatMode = RepeatMode.valueOf(reader.nextString());
                } else if ("description".equals(key)) {
                    metadata[0] = nextString(reader);
                } else if ("category".equals(key)) {
                    metadata[1] = nextString(reader);
                } else if ("author".equals(key)) {
                    metadata[2] = nextString(reader);
                } else if ("version".equals(key)) {
                    metadata[3] = nextString(reader);
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            Playlist result = new Playlist(id, name, folder, items);
            result.shuffleMode = shuffleMode;
            result.repeatMode = repeatMode;
            result.description = metadata[0];
            result.category = metadata[1];
            result.author = metadata[2];
            result.version = metadata[3];
            return result;
        }

        private static AudioItem readItem(JsonReader reader) throws IOException {
            String[] values = new String[6];
            MediaType type = null;
            reader.beginObject();
            while (reader.hasNext()) {
                String key = reader.nextName();
                int slot = ITEM_KEYS.indexOf(key);
                if (slot >= 0) {
                    values[slot] = nextString(reader);
                } else if ("type".equals(key)) {
                    type = MediaType.valueOf(reader.nextString());
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            if (values[0] == null || type == null) {
                throw new IOException("A playlist item has no uri or type");
            }
            return new AudioItem(values[0], values[1], values[2], values[3], values[4], values[5], type);
        }

        private static String nextString(JsonReader reader) throws IOException {
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull();
                return null;
            }
            return reader.nextString();
        }

        /** Writes the whole file; false when cancelled before the end. */
        private boolean writePlaylist(JsonWriter writer) throws IOException {
            writer.beginObject();
            writer.name("header").beginObject().name("timestamp").value(timestamp).endObject();
            writer.name("id").value(playlist.id);
            writer.name("name").value(playlist.name);
            writer.name("folder").value(playlist.folder);
            writer.name("shuffleMode").value(playlist.shuffleMode.name());
            writer.name("repeatMode").value(playlist.repeatMode.name());
            writer.name("description").value(playlist.description);
            writer.name("category").value(playlist.category);
            writer.name("author").value(playlist.author);
            writer.name("version").value(playlist.version);
            writer.name("items").beginArray();
            for (int i = 0; i < playlist.size(); i++) {
                if (isCancelled()) {
                    return false;
                }
                AudioItem item = playlist.getItem(i);
                writer.beginObject();
                writer.name("uri").value(item.uri);
                writer.name("title").value(item.title);
                writer.name("description").value(item.description);
                writer.name("album").value(item.album);
                writer.name("artist").value(item.artist);
                writer.name("year").value(item.year);
                writer.name("type").value(item.type.name());
                writer.endObject();
            }
            writer.endArray();
            writer.endObject();
            return true;
        }
    }
}
