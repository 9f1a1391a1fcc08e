/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action and reporting each outcome as a broadcast. A load reads a
 * saved file through a PlaylistLoader and accepts it only if it is young enough. An expand
 * rebuilds the statically held playlist from four string-array resources through a PlaylistBuilder
 * and can then save it. A save writes the held playlist to a named file. Progress is kept both in
 * a volatile field and in a private preferences file, and a CANCEL intent is acted on in
 * onStartCommand as soon as it arrives.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio275499_PlaylistManager extends IntentService {
    
    /**
     * Loader for the current load or save, replaced on each call; volatile because onStartCommand
     * and onDestroy read it on the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Builder for the current expand, cancelled from the main thread by a CANCEL intent or by
     * onDestroy.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Last status set by this instance; broadcastError reports this value, so callers set the
     * failing status before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never cleared in this instance, so every later load or expand
     * handled by the same instance reports cancellation.
     */
    private volatile boolean cancelled;
    
    /**
     * Static, so it is shared across service instances: a successful load or expand sets it,
     * expand and save read it, and other classes reach it through the accessors below.
     */
    private static Playlist loadedPlaylist;
    

    
    /**
     * IntentService needs a no-argument constructor; the name is given to its worker thread.
     */
    public Audio275499_PlaylistManager() {
        super("Audio275499_PlaylistManager");
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    // Loads from the given filename, if it was saved less than maxAgeMillisecs millisecs.
    // (if <= 0 pass regardless of age)
    // Sets the status if unable to load
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        
        if (playlistLoader != null) {
            try {
                // Check saved date. If too old, don't use
                long nowMillisec = System.currentTimeMillis();
                // If the loader fails or is cancelled, this method returns null without setting a
                // status, so the caller's LOADING status stays in place.
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    playlist = null;
                }
                else {
                    long savedMillisec = playlistLoader.timestamp;
                    // The age is measured from a time taken before load ran, so time spent reading
                    // the file does not add to it.
                    long ageMillisec = nowMillisec - savedMillisec;
                    
                    // With the default limit of 86400000 ms, a file saved 3600000 ms ago passes
                    // and one saved 90000000 ms ago is STALE. A timestamp in the future gives a
                    // negative age and is also STALE, unless maxAgeMillisecs is 0 or less.
                    if ((maxAgeMillisecs <= 0) || ((ageMillisec >= 0) && (ageMillisec <= maxAgeMillisecs))) {
                        // Only a passing file is converted, so a stale file yields null with
                        // status STALE.
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } 
            catch (FileNotFoundException e) {
                // A missing file gets its own status, so receivers can tell it apart from a read
                // error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } 
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Wraps the playlist in a new PlaylistLoader and writes it. Success sets SAVED and broadcasts
     * PLAYLIST_SAVED with the file name. A null playlist, a null or empty name, or an IOException
     * sets ERROR_SAVING and sends the error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        // SAVING is set before the loader is replaced, and onDestroy skips cancelling the loader
        // while this status holds, so a save in progress runs on.
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            
            Intent intent = new Intent();
            intent.setAction("com.welviro.ringtonesmotorola.Audio275499.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(intent);
        
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Uses commit rather than apply so the status is written before this returns, and a getStatus
     * call from elsewhere sees it at once; the enum name is stored to match valueOf in getStatus.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences pref = getSharedPreferences("com.welviro.ringtonesmotorola.Audio275499.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor prefEdit = pref.edit();
            if (prefEdit != null) {
                prefEdit.putString("STATUS", newStatus.name());
                prefEdit.commit();
            }
        }
    }
    
    /**
     * Sends the ERROR broadcast with the current status name; the file name and playlist id are
     * added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction("com.welviro.ringtonesmotorola.Audio275499.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Reads the persisted status and defaults to UNKNOWN when the key is absent. It needs only a
     * context, not a running service. A stored name that is not in the enum makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN; 
        SharedPreferences sharedPref = context.getSharedPreferences("com.welviro.ringtonesmotorola.Audio275499.PlaylistManager", Context.MODE_PRIVATE);

        if ((sharedPref != null) && sharedPref.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    

    /**
     * Like the two helpers below, this tests the persisted status, so it reflects the last status
     * written by any instance, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context); 
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context); 
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // A pending or running loader is cancelled through its cancel reason, except while the
        // status is SAVING.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.cancelReason = Playlist.PlaylistLoader.LoaderCancelReason.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        
        super.onDestroy();
    }

    /**
     * Runs one queued intent on the worker thread. Each branch sets a starting status, does its
     * work synchronously, and ends with a final status and a broadcast. A null intent or an
     * unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        
        if (intent != null) {
            action = intent.getAction();
            if ("com.welviro.ringtonesmotorola.Audio275499.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                
                String filename = intent.getStringExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME");
                // Without a MAX_AGE extra, any file older than 86400000 ms (24 hours) is treated
                // as stale.
                long maxAgeMillisecs = intent.getLongExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    
                    // Cancellation is checked before the result, so a CANCEL that arrived during
                    // the load reports CANCELLED_LOADING even if a playlist was read.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        // Succeeded
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.welviro.ringtonesmotorola.Audio275499.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only the file name travels in the intent; the playlist itself is
                            // left in the static field, which getLoadedPlaylist returns.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // Loading returned null, but not due to cancellation.  Not found, stale or problem loading
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.welviro.ringtonesmotorola.Audio275499.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The STATUS extra carries the cause as set in loadPlaylist, for example
                        // NOT_FOUND, STALE or ERROR_LOADING.
                        broadcastIntent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if ("com.welviro.ringtonesmotorola.Audio275499.PlaylistManager.action.EXPAND".equals(action)) {
                // Expansion starts from the static loadedPlaylist, so a LOAD must have succeeded
                // earlier in this process. Without one, it ends below with ERROR_EXPANDING and an
                // error broadcast that has no id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = loadedPlaylist;
                String playlistId;
                if (playlist != null) {
                    playlistId = playlist.id;
                    
                    // The four extras are resource ids of string arrays. A missing extra gives 0,
                    // and getStringArray throws Resources.NotFoundException for that id.
                    int filesAid = intent.getIntExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesAid = intent.getIntExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descsAid = intent.getIntExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesAid = intent.getIntExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    
                    String filename = intent.getStringExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a file name other than the empty string. A null
                    // name passes this test and then ends in savePlaylist with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)); 
                    
                    Playlist expandedPlaylist = null;
                    // The flag is captured once, so the reporting below knows whether cancellation
                    // has already been broadcast.
                    boolean cancelledBeforeExpanding = cancelled;
                    if (cancelledBeforeExpanding) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder is stored in the field before any work starts, so a
                            // CANCEL arriving during addTracks can reach it; metadata other than
                            // id and name is copied below.
                            playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            // Covers a CANCEL that set the flag after it was sampled but before
                            // the builder existed.
                            if (cancelled) playlistExpander.cancel();
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesAid);
                                String[] titles = res.getStringArray(titlesAid);
                                String[] descs = res.getStringArray(descsAid);
                                String[] trackTypes = res.getStringArray(trackTypesAid);
                                
                                Playlist.PlaylistBuilder expander = playlistExpander;
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.version = playlist.version;
                                expander.author = playlist.author;
                                
                                // build returns the new playlist, which replaces the shared one
                                // only after the cancellation check below.
                                expandedPlaylist = expander.addTracks(files, titles, descs, trackTypes).build();
                            }
                        }
                    }

                    if (cancelledBeforeExpanding) {
                        // The cancellation was already reported above.
                    }
                    else if ((playlistExpander == null) || !playlistExpander.isCancelled()) {
                        // A null result without cancellation is reported as ERROR_EXPANDING with
                        // the original playlist id; this includes the case where getResources
                        // returned null.
                        if (expandedPlaylist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                        else {
                            // Succeeded
                            setStatus(PlaylistStatus.EXPANDED);
                            
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.welviro.ringtonesmotorola.Audio275499.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before the broadcast is sent, so
                                // getLoadedPlaylist already returns the expanded version when
                                // PLAYLIST_EXPANDED goes out.
                                loadedPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                sendBroadcast(broadcastIntent);
                            }
                            
                            // Save the expanded playlist
                            if (saveAfterExpanding) {
                                // The save runs after EXPANDED has been broadcast, so the final
                                // status becomes SAVED or ERROR_SAVING, with its own broadcast.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                    }
                    else {
                        // The builder was cancelled, so anything build returned is dropped and the
                        // shared playlist keeps its previous value.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {       
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.welviro.ringtonesmotorola.Audio275499.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever the last successful load or expand published; if there is none,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME");
                Playlist playlist = loadedPlaylist;
                savePlaylist(playlist, filename);
            }
            else if ("com.welviro.ringtonesmotorola.Audio275499.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL can reach a loader
        // or builder that is still working on the worker thread.
        if ((intent != null) && "com.welviro.ringtonesmotorola.Audio275499.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.cancelReason = Playlist.PlaylistLoader.LoaderCancelReason.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // The CANCEL intent is still passed to super and queued, and onHandleIntent does
            // nothing with it.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
