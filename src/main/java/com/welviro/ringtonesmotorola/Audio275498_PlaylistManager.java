/*
 * IntentService that loads, expands and saves playlists on its worker thread, driven by LOAD,
 * EXPAND, SAVE and CANCEL action intents. The last loaded or expanded playlist sits in a static
 * cache, which EXPAND and SAVE read; they therefore need a prior LOAD or setCachedPlaylist. Every
 * state change goes through updateStatus, which stores the status in a field and in shared
 * preferences, where the static helpers read it from other components. Results go out as
 * broadcasts (loaded, not loaded, expanded, saved, error) carrying file name, playlist id or
 * status extras. CANCEL is caught in onStartCommand on the main thread, because onHandleIntent
 * would see it only after the current request.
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
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audio275498_PlaylistManager extends IntentService {

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistSaver;

    /**
     * Mirrors the value last written to preferences by updateStatus; broadcastError and the
     * NOT_LOADED broadcast send it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance for as long as the process lives, and other
     * classes reach it through the getter and setter.
     */
    private static Playlist cachedPlaylist;

    public Audio275498_PlaylistManager() {
        super("Audio275498_PlaylistManager");
    }

    static Playlist getCachedPlaylist() {
        return cachedPlaylist;
    }

    /**
     * Returns a playlist only when the loader finishes without being cancelled or failing and its
     * timestamp is within maxAge. Otherwise it returns null and sets STALE, NOT_FOUND or
     * ERROR_LOADING, or leaves the status unchanged when the loader was cancelled or failed
     * without throwing.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the time spent loading does not count
                // toward the age.
                long currentTime = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                if (!playlistLoader.isCancelled() &&
                        !playlistLoader.hasFailed()
                        ) {
                    long age = currentTime - playlistLoader.timestamp;
                    // A maxAge of zero or less turns the check off, and a negative age (a
                    // timestamp in the future) counts as stale. Example: with maxAge 86400000, a
                    // file saved 7200000 ms earlier is fresh.
                    if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {

                        playlist = playlistLoader.toPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the current status from the service's shared preferences.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                "com.welviro.ringtonesmotorola.Audio275498.PlaylistManager", Context.MODE_PRIVATE);
        // A missing key gives UNKNOWN; a stored name that is not in the enum makes valueOf throw
        // IllegalArgumentException.
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCachedPlaylist(Playlist playlist) {
        cachedPlaylist = playlist;
    }

    /**
     * Saves through a PlaylistLoader that wraps the playlist, not through playlistSaver. Success
     * sets SAVED and broadcasts PLAYLIST_SAVED with the file name. A null playlist, a null or
     * empty name, or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist != null && fileName != null &&
                !"".equals(fileName)) {
            updateStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, fileName);
                updateStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.welviro.ringtonesmotorola.Audio275498.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(intent);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Stores the status and writes it to the service preferences.
     */
    private void updateStatus(final PlaylistStatus status) {
        // commit writes synchronously, so the status is stored before the broadcast that callers
        // usually send next.
        this.status = status;
        SharedPreferences sharedPrefs = getSharedPreferences(
                "com.welviro.ringtonesmotorola.Audio275498.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error with the current status to listeners.
     */
    private void broadcastError(String fileName, String playlistId) {
        // The STATUS extra is the current field, so every caller updates the status before calling
        // this.
        Intent intent = new Intent();
        intent.setAction("com.welviro.ringtonesmotorola.Audio275498.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * These helpers read the stored status, so any component can query it without binding. A
     * status written by a task that never finished stays in preferences.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }


    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not marked stopped, so a save in progress keeps going; the
        // builder is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null &&
                    (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.cancelReason = Playlist.PlaylistLoader.LoaderCancelReason.STOPPED;
            }
        }
        if (playlistSaver != null &&
                (playlistSaver.isPending() || playlistSaver.isRunning())) {
            playlistSaver.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD needs a non-empty FILENAME extra; MAX_AGE defaults to 86400000 ms, one day.
            if ("com.welviro.ringtonesmotorola.Audio275498.PlaylistManager.action.LOAD".equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(
                        "com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME");
                final long maxAge = intent.getLongExtra(
                        "com.welviro.ringtonesmotorola.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Any cancel flag wins over a loaded result, so a playlist that finishes
                    // loading just as CANCEL arrives is dropped and not cached.
                    if (cancelled || (playlistLoader != null &&
                            playlistLoader.isCancelled()) ||
                            (playlistSaver != null &&
                                    playlistSaver.isCancelled())
                            ) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (playlist != null) {

                        Intent i = null;
                        if (playlist != null) {
                            i = new Intent();
                            i.setAction("com.welviro.ringtonesmotorola.Audio275498.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The cache is set before the broadcast, so receivers can read it
                            // through getCachedPlaylist.
                            cachedPlaylist = playlist;
                            i.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(i);
                        }
                    }
                    else {
                        // The status extra is the one loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING when the loader reported failure without
                        // throwing.
                        Intent i = new Intent();
                        i.setAction("com.welviro.ringtonesmotorola.Audio275498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(i);
                    }

                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ("com.welviro.ringtonesmotorola.Audio275498.PlaylistManager.action.EXPAND".equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = cachedPlaylist;
                Playlist expanded = null;
                String fileName = null;
                String problemPlaylistId = null;
                if (playlist != null) {
                    problemPlaylistId = playlist.id;
                    // All four id extras must name string arrays; a missing one defaults to 0, for
                    // which getStringArray throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(
                            "com.welviro.ringtonesmotorola.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "com.welviro.ringtonesmotorola.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                            "com.welviro.ringtonesmotorola.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.welviro.ringtonesmotorola.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    fileName = intent.getStringExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME");
                    // A null FILENAME passes this check, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean needToSave = (!"".equals(fileName) &&
                            intent.getBooleanExtra(
                                    "com.welviro.ringtonesmotorola.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            playlistSaver = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            // The flag is checked again once the builder exists, in case CANCEL
                            // arrived after the first check, so the builder reports itself
                            // cancelled below.
                            if (cancelled) playlistSaver.cancel();
                            if (playlistSaver != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder plb = playlistSaver;
                                plb.description = playlist.description;
                                plb.author = playlist.author;
                                plb.version = playlist.version;
                                plb.category = playlist.category;
                                expanded = plb.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Cancellation before the build has already been reported.
                    } else if (playlistSaver != null && playlistSaver.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, problemPlaylistId);
                    } else if (expanded != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            Intent i = new Intent();
                            i.setAction("com.welviro.ringtonesmotorola.Audio275498.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the cache before the broadcast and
                            // before the optional save, which writes this same object.
                            cachedPlaylist = expanded;
                            i.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            sendBroadcast(i);
                        }
                        if (needToSave) {
                            savePlaylist(expanded, fileName);
                        }
                    } else {
                        // Also reached when getResources returned null.
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, problemPlaylistId);
                    }
                } else {
                    // No cached playlist: EXPAND needs a prior LOAD or setCachedPlaylist.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.welviro.ringtonesmotorola.Audio275498.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever is cached; with an empty cache savePlaylist reports
                // ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(cachedPlaylist,
                        intent.getStringExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME"));
            } else if ("com.welviro.ringtonesmotorola.Audio275498.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL takes effect while a
        // worker request is still running; the intent is still passed to super, which queues it.
        if (intent != null && "com.welviro.ringtonesmotorola.Audio275498.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // Nothing in this class resets the flag, so it stays set for the rest of this service
            // instance and every later request sees it.
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.cancelReason = Playlist.PlaylistLoader.LoaderCancelReason.STOPPED;
            }
            if (playlistSaver != null) {
                playlistSaver.cancel();
            }
            // stopSelf with no id stops the service even when requests are still queued; onDestroy
            // then marks a pending loader stopped and cancels the builder.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
