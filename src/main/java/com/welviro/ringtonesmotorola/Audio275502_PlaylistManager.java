/*
 * Runs playlist work on the IntentService worker thread for LOAD, EXPAND, SAVE and CANCEL actions,
 * and reports each outcome as a broadcast in the DEFAULT category. The active playlist lives in a
 * static field, so a LOAD or an earlier setCurrentPlaylist must come first for EXPAND or SAVE to
 * have anything to act on. Every status change goes through setStatus, which writes it to a
 * volatile field and to private shared preferences; the static query methods read only the
 * preferences. CANCEL is handled in onStartCommand on the main thread, so it can flag a loader or
 * builder that is still running.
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
 * IntentService passes intents to onHandleIntent one at a time, so LOAD, EXPAND and SAVE never
 * overlap within one instance; only the cancel path runs alongside them.
 */
public class Audio275502_PlaylistManager
        extends IntentService {
    /**
     * Shared by every instance and by static callers in the package; it is replaced only by a
     * successful load or expand, so a failed operation leaves the previous playlist in place.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set on the main thread and read on the worker thread, hence volatile; nothing resets it, so
     * any LOAD or EXPAND that runs later in this instance also ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Instance copy of the last status, used for the STATUS extra in broadcasts and by onDestroy;
     * other components read the persisted copy through getStatus instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds whichever loader ran last, whether for a load or a save, so the cancel paths can reach
     * it.
     */
    private volatile Playlist.PlaylistLoader fileTask;
    private volatile Playlist.PlaylistBuilder expandTask;

    public Audio275502_PlaylistManager() {
        super("Audio275502_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status so any context can query it, and returns UNKNOWN when nothing has
     * been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper expander) {
        PlaylistStatus statusTmp = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = expander.getSharedPreferences("com.welviro.ringtonesmotorola.Audio275502.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            statusTmp = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return statusTmp;
    }

    /**
     * Both LOADING and EXPANDING count as loading.
     */
    static boolean isLoading(ContextWrapper expander) {
        boolean loading = false;
        PlaylistStatus statusTmp = getStatus(expander);
        if ((statusTmp == PlaylistStatus.LOADING) || (statusTmp == PlaylistStatus.EXPANDING)) {
            loading = true;
        }
        return loading;
    }

    static boolean isExpanding(ContextWrapper expander) {
        boolean expanding = false;
        PlaylistStatus statusTmp = getStatus(expander);
        if (statusTmp == PlaylistStatus.EXPANDING) {
            expanding = true;
        }
        return expanding;
    }

    /**
     * EXPANDING also counts as saving here, so during an expand isLoading, isExpanding and
     * isSaving all return true.
     */
    static boolean isSaving(ContextWrapper expander) {
        boolean saving = false;
        PlaylistStatus statusTmp = getStatus(expander);
        if ((statusTmp == PlaylistStatus.SAVING) || (statusTmp == PlaylistStatus.EXPANDING)) {
            saving = true;
        }
        return saving;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, because the loader is flagged cancelled only when
        // the last status is not SAVING; the builder is cancelled in every case.
        if (this.status != PlaylistStatus.SAVING) {
            if ((this.fileTask != null) && ((this.fileTask.isRunning()) || (this.fileTask.isPending()))) {
                this.fileTask.cancelReason = Playlist.PlaylistLoader.LoaderCancelReason.CANCELLED;
            }
        }
        if ((this.expandTask != null) && ((this.expandTask.isRunning()) || (this.expandTask.isPending()))) {
            this.expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL reaches the loader
        // and builder while onHandleIntent is still busy with earlier work; the CANCEL intent is
        // still passed to super and later does nothing in onHandleIntent.
        if ((intent != null) && ("com.welviro.ringtonesmotorola.Audio275502.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.fileTask != null) {
                this.fileTask.cancelReason = Playlist.PlaylistLoader.LoaderCancelReason.CANCELLED;
            }
            if (this.expandTask != null) {
                this.expandTask.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Intent i;
            String filename;
            if ("com.welviro.ringtonesmotorola.Audio275502.PlaylistManager.action.LOAD".equals(action)) {
                // The status is set before the extras are read, so isLoading reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, which is 24 × 60 × 60 × 1000, one day; a value of zero
                // or less turns off the staleness check in loadPlaylist.
                long maxAge = intent.getLongExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist playlist = null;
                if ((filename != null) && (!"".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAge);
                    // The result is discarded on cancellation, whether it came from the CANCEL
                    // flag or from either task, even when a playlist was read.
                    if ((!this.cancelled) && ((this.fileTask == null) || (!this.fileTask.isCancelled())) && ((this.expandTask == null) || (!this.expandTask.isCancelled()))) {
                        if (playlist != null) {
                            i = new Intent();
                            i.setAction("com.welviro.ringtonesmotorola.Audio275502.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i.addCategory("android.intent.category.DEFAULT");
                            setCurrentPlaylist(playlist);
                            i.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(i);
                        } else {
                            // A null result without cancellation means loadPlaylist set STALE,
                            // NOT_FOUND or ERROR_LOADING, or left LOADING when the loader reported
                            // failure without throwing; that status travels in the STATUS extra.
                            i = new Intent();
                            i.setAction("com.welviro.ringtonesmotorola.Audio275502.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            i.addCategory("android.intent.category.DEFAULT");
                            i.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.STATUS", this.status.name());
                            i.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(i);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A missing or empty filename fails at once, without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.welviro.ringtonesmotorola.Audio275502.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND rebuilds the current playlist with tracks taken from four string-array
                // resources named by id in the extras; each id defaults to 0 and is passed
                // straight to getStringArray, so callers must supply all four.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    String playlistId = playlist.id;
                    int filesResId = intent.getIntExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME");
                    boolean saveAfter = false;
                    // A save after the expand needs the SAVE_AFTER_EXPANDING flag and a filename
                    // that is not empty; a null filename also passes this test and is then turned
                    // down inside savePlaylist.
                    if ((!"".equals(filename)) && (intent.getBooleanExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
                        saveAfter = true;
                    }
                    Playlist newPlaylist = null;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist == null ? null : playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder starts from the source playlist's id and name, then
                            // copies its category, author, description and version before the
                            // resource tracks are added.
                            this.expandTask = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (this.cancelled) this.expandTask.cancel();
                            if (this.expandTask != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                this.expandTask.category = playlist.category;
                                this.expandTask.author = playlist.author;
                                this.expandTask.description = playlist.description;
                                this.expandTask.version = playlist.version;
                                // The four arrays are passed together to addTracks, and build then
                                // yields the new playlist.
                                newPlaylist = this.expandTask.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // If the builder was cancelled, the result is dropped and CANCELLED_EXPANDING
                    // is reported with the old playlist id.
                    if ((this.expandTask == null) || (!this.expandTask.isCancelled())) {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (newPlaylist != null) {
                                i = new Intent();
                                i.setAction("com.welviro.ringtonesmotorola.Audio275502.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                i.addCategory("android.intent.category.DEFAULT");
                                // The expanded playlist replaces the current one before the
                                // broadcast goes out, so a receiver that calls getCurrentPlaylist
                                // gets the new one.
                                setCurrentPlaylist(newPlaylist);
                                i.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                                sendBroadcast(i);
                            }
                            if (saveAfter) {
                                // The save runs on the same worker thread, so the status moves
                                // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING, and a
                                // second broadcast follows.
                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.welviro.ringtonesmotorola.Audio275502.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; a null playlist or a missing filename ends
                // in ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME"));
            } else if ("com.welviro.ringtonesmotorola.Audio275502.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file loaded, the loader neither cancelled nor failed, and
     * the data is recent enough; every other path returns null and leaves a status that tells why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.fileTask = new Playlist.PlaylistLoader();
        if (this.fileTask != null) {
            try {
                // The clock is read before load, so the time spent reading the file does not count
                // toward the age.
                long currentTime = System.currentTimeMillis();
                this.fileTask.load(this, filename);
                if ((!this.fileTask.isCancelled()) && (!this.fileTask.hasFailed())) {
                    long age = currentTime - this.fileTask.timestamp;
                    // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before
                    // currentTime, age is 90000000, which is over the limit, so the status is
                    // STALE and no playlist is returned; a timestamp later than currentTime gives
                    // a negative age and is treated as stale too.
                    if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.fileTask.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a new loader and writes it out; only a save that throws nothing
     * broadcasts PLAYLIST_SAVED and returns early, and every other path falls through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean errorSaving = false;
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            errorSaving = true;
        }
        if (!errorSaving) {
            setStatus(PlaylistStatus.SAVING);
            // Storing the loader in fileTask lets a CANCEL flag this save, while onDestroy leaves
            // it alone because the status is SAVING.
            this.fileTask = new Playlist.PlaylistLoader(playlist);
            if (this.fileTask == null) {
                return;
            }
            try {
                this.fileTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction("com.welviro.ringtonesmotorola.Audio275502.PlaylistManager.broadcast.PLAYLIST_SAVED");
                i.addCategory("android.intent.category.DEFAULT");
                i.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(i);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Carries the current status name, so each caller sets the status first; the filename and
     * playlist id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction("com.welviro.ringtonesmotorola.Audio275502.PlaylistManager.broadcast.ERROR");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            i.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(i);
    }

    /**
     * commit writes synchronously, so the persisted status is already updated when the broadcast
     * that follows is sent.
     */
    private void setStatus(PlaylistStatus statusTmp) {
        this.status = statusTmp;
        SharedPreferences prefs = getSharedPreferences("com.welviro.ringtonesmotorola.Audio275502.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", statusTmp.name());
                editor.commit();
            }
        }
    }
}
