/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. LOAD reads a saved
 * playlist and checks its age, EXPAND builds a new playlist from the current one plus four
 * string-array resources, and SAVE writes the current playlist to a file; each reports its result
 * by broadcast. The static current playlist passes results between these steps. Every status
 * change is also committed to private shared preferences, so the static isLoading, isSaving and
 * isExpanding checks can read it from any ContextWrapper. CANCEL is caught in onStartCommand on
 * the main thread, where it flips volatile flags that the worker checks.
 */
package com.welviro.ringtonesmotorola;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results by broadcast.
 */
public class Audio275507_PlaylistManager extends IntentService {
    /**
     * Set by a CANCEL intent on the main thread and read by the worker thread, hence volatile.
     * Once true it stays true for this service instance, so later LOAD or EXPAND intents that this
     * instance handles report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives the service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist. LOAD and EXPAND replace it before broadcasting
     * success, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Latest loader, created anew for each load or save. It is kept in a field so onStartCommand
     * and onDestroy can mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistStorage;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * In-memory copy of the last status. setStatus keeps it in step with the persisted value, and
     * the broadcasts take their STATUS extra from it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio275507_PlaylistManager() {
        super("Audio275507_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the stored playlist only when it loaded without failure or cancellation and is fresh
     * enough. Otherwise it returns null and leaves the reason in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist p = null;
        playlistStorage = new Playlist.PlaylistLoader();
        if (playlistStorage == null) {
            return p;
        }
        try {
            long now = System.currentTimeMillis();
            playlistStorage.load(this, filename);
            // A failed or cancelled load sets no status here, so the status stays LOADING as set
            // by the caller.
            if (!playlistStorage.hasFailed() && !playlistStorage.isCancelled()) {
                // Age is measured from the time before the load started. Example: with the default
                // maxAge of 86,400,000 ms, a timestamp 90,000,000 ms old gives STALE and null,
                // while one 1,000 ms old gives FRESH. A timestamp in the future makes the age
                // negative, which also counts as stale. A maxAge of zero or less skips the check.
                long age = now - playlistStorage.timestamp;
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    p = playlistStorage.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
        }
        catch (FileNotFoundException e) {
            // A missing file is reported as NOT_FOUND rather than as a load error, and the
            // caller's NOT_LOADED broadcast carries this name.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return p;
    }

    
    /**
     * Reads the status last committed by setStatus from the same preferences file, or returns
     * UNKNOWN if nothing was stored. A stored name that matches no PlaylistStatus constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus st = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences("com.welviro.ringtonesmotorola.Audio275507.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            st = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return st;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename is rejected with ERROR_SAVING and an error
     * broadcast before storage is touched. On success the status becomes SAVED and PLAYLIST_SAVED
     * is broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistStorage = new Playlist.PlaylistLoader(playlist);
        if (playlistStorage == null) {
            return;
        }
        try {
            playlistStorage.save(this,  filename);
            setStatus(PlaylistStatus.SAVED);
            Intent i = new Intent();
            i.setAction("com.welviro.ringtonesmotorola.Audio275507.PlaylistManager.broadcast.PLAYLIST_SAVED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(i);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Updates the field and commits the name synchronously, so a status read right after this call
     * sees it. Callers set the status before broadcastError because the error broadcast copies
     * this field.
     */
    private void setStatus(PlaylistStatus st) {
        status = st;
        SharedPreferences sp = getSharedPreferences("com.welviro.ringtonesmotorola.Audio275507.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("STATUS", st.name());
                ed.commit();
            }
        }
    }

    /**
     * A null filename or id leaves that extra out of the intent, while the STATUS extra is always
     * present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction("com.welviro.ringtonesmotorola.Audio275507.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            i.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(i);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so both return true during
     * an expand.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus st = readStatus(contextWrapper);
        return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus st = readStatus(contextWrapper);
        return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled only while it is running or pending and the status isn't
        // SAVING. The expander is cancelled whenever it is running or pending.
        if (status != PlaylistStatus.SAVING && playlistStorage != null && (playlistStorage.isRunning() || playlistStorage.isPending())) {
            playlistStorage.cancelReason = Playlist.PlaylistLoader.LoaderCancelReason.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread and queues intents, so one action finishes
        // before the next one starts.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.welviro.ringtonesmotorola.Audio275507.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME");
                // The default maximum age is 1000*60*60*24 = 86,400,000 ms, one day.
                long maxAge = intent.getLongExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist p = loadPlaylist(filename, maxAge);
                    // Cancellation wins over any result: even a loaded playlist is dropped and
                    // CANCELLED_LOADING is broadcast if the flag or either worker reports
                    // cancellation.
                    if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (p != null) {
                            if (p != null) {
                                Intent i = new Intent();
                                i.setAction("com.welviro.ringtonesmotorola.Audio275507.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast so that a receiver calling
                                // getCurrentPlaylist sees the new playlist.
                                currentPlaylist = p;
                                i.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(i);
                            }
                        }
                        else {
                            Intent i = new Intent();
                            i.setAction("com.welviro.ringtonesmotorola.Audio275507.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // STATUS tells why nothing loaded, such as STALE or NOT_FOUND from
                            // loadPlaylist, or LOADING when the loader reported failure without
                            // setting a status.
                            i.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.STATUS", status.name());
                            i.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(i);
                        }
                    }
                }
            }
            else if ("com.welviro.ringtonesmotorola.Audio275507.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The current playlist is the base: its id, name, author, category, description
                // and version carry over to the expanded playlist. Without a base the expand fails
                // with ERROR_EXPANDING and no id.
                final Playlist grandparent = currentPlaylist;
                Playlist p = null;
                if (grandparent != null) {
                    String id = grandparent.id;
                    // Each resource id defaults to 0 when its extra is absent. The four arrays go
                    // to addTracks in the order files, titles, descriptions, track types.
                    int filesId = intent.getIntExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = intent.getIntExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string check, so saveAfter can be true with
                    // no filename; savePlaylist then reports ERROR_SAVING.
                    boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, grandparent.id);
                    }
                    else if (grandparent != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistBuilder(grandparent.id,  grandparent.name);
                            if (cancelled) playlistExpander.cancel();
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);
                                Playlist.PlaylistBuilder builder = playlistExpander;
                                builder.author = grandparent.author;
                                builder.category = grandparent.category;
                                builder.description = grandparent.description;
                                builder.version = grandparent.version;
                                p = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported before building.
                    }
                    else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // A cancel that arrived during building is reported with the base
                        // playlist's id.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else if (p != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (p != null) {
                            Intent i = new Intent();
                            i.setAction("com.welviro.ringtonesmotorola.Audio275507.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting, so receivers and a following SAVE use
                            // the expanded playlist.
                            currentPlaylist = p;
                            i.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.PLAYLIST_ID", p.id);
                            sendBroadcast(i);
                        }
                        // Saving runs after the EXPANDED broadcast, so receivers see EXPANDED
                        // first and then SAVED or an error.
                        if (saveAfter) {
                            savePlaylist(p, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.welviro.ringtonesmotorola.Audio275507.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again, or replaces it with ERROR_SAVING when there is
                // no current playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.welviro.ringtonesmotorola.Audio275507.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may be busy, so cancelling here reaches the
        // running load or expand. The intent is still passed to super, which queues it, and the
        // CANCEL branch in onHandleIntent does nothing.
        if (intent != null && "com.welviro.ringtonesmotorola.Audio275507.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistStorage != null) {
                playlistStorage.cancelReason = Playlist.PlaylistLoader.LoaderCancelReason.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stopping leads to onDestroy, which repeats the cancel checks on the loader and
            // expander.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
