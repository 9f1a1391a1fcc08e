/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * by broadcast intent. Callers send intents carrying one of the action strings, and onHandleIntent
 * handles them one at a time. A load reads a file through a PlaylistLoader. An expansion adds
 * tracks from string-array resources to the shared static current playlist through a
 * PlaylistBuilder. A save writes the playlist through a new loader. Every status change goes
 * through updateStatus, which sets the volatile field and persists the name under STATUS, so the
 * static query methods can read progress without a service instance.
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
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio275513_PlaylistManager extends IntentService {
    /**
     * Shared by all instances and by package code through the accessors. It outlives the service
     * while the process lives, and a successful load or expansion replaces it.
     */
    private static Playlist currentPlaylist = null ;

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile; it
     * matches the name last persisted by updateStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN ;
    /**
     * Set by a cancel intent on the main thread and checked on the worker thread between steps.
     */
    private volatile boolean cancelled = false ;
    /**
     * Loader of the latest load or save; the main thread may mark it cancelled while the worker
     * uses it.
     */
    private volatile Playlist.PlaylistLoader storage = null ;
    /**
     * Builder of the latest expansion, cancellable from the main thread.
     */
    private volatile Playlist.PlaylistBuilder expander = null ;

    /**
     * Private preferences file that holds the single STATUS entry read by the static helpers.
     */
    private static final String preferencesName = "com.welviro.ringtonesmotorola.Audio275513.PlaylistManager" ;

    /**
     * Acted on in onStartCommand; once queued, the worker does nothing with it.
     */
    private static final String actionCancel = "com.welviro.ringtonesmotorola.Audio275513.PlaylistManager.action.CANCEL" ;
    private static final String actionLoadPlaylist = "com.welviro.ringtonesmotorola.Audio275513.PlaylistManager.action.LOAD" ;
    private static final String actionExpandPlaylist = "com.welviro.ringtonesmotorola.Audio275513.PlaylistManager.action.EXPAND" ;
    private static final String actionSavePlaylist = "com.welviro.ringtonesmotorola.Audio275513.PlaylistManager.action.SAVE" ;

    /**
     * All replies carry CATEGORY_DEFAULT; error replies also carry the status name and, where
     * known, the file name or playlist id.
     */
    private static final String broadcastPlaylistLoaded = "com.welviro.ringtonesmotorola.Audio275513.PlaylistManager.broadcast.PLAYLIST_LOADED" ;
    private static final String broadcastPlaylistNotLoaded = "com.welviro.ringtonesmotorola.Audio275513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" ;
    private static final String broadcastPlaylistExpanded = "com.welviro.ringtonesmotorola.Audio275513.PlaylistManager.broadcast.PLAYLIST_EXPANDED" ;
    private static final String broadcastPlaylistSaved = "com.welviro.ringtonesmotorola.Audio275513.PlaylistManager.broadcast.PLAYLIST_SAVED" ;
    private static final String broadcastPlaylistError = "com.welviro.ringtonesmotorola.Audio275513.PlaylistManager.broadcast.ERROR" ;

    private static final String extraFilename = "com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME" ;
    /**
     * Loaded data older than this many milliseconds counts as stale; zero or a negative value
     * turns the age check off.
     */
    private static final String extraMaxAge = "com.welviro.ringtonesmotorola.PlaylistManager.extra.MAX_AGE_MILLISECS" ;
    private static final String extraStatus = "com.welviro.ringtonesmotorola.PlaylistManager.extra.STATUS" ;
    private static final String extraPlaylistId = "com.welviro.ringtonesmotorola.PlaylistManager.extra.PLAYLIST_ID" ;
    private static final String extraFilesResId = "com.welviro.ringtonesmotorola.PlaylistManager.extra.FILES_RES_ID" ;
    private static final String extraTitlesResId = "com.welviro.ringtonesmotorola.PlaylistManager.extra.TITLES_RES_ID" ;
    private static final String extraDescriptionsResId = "com.welviro.ringtonesmotorola.PlaylistManager.extra.DESCRIPTIONS_RES_ID" ;
    private static final String extraTrackTypesResId = "com.welviro.ringtonesmotorola.PlaylistManager.extra.TRACK_TYPES_RES_ID" ;
    private static final String extraSaveAfterExpanding = "com.welviro.ringtonesmotorola.PlaylistManager.extra.SAVE_AFTER_EXPANDING" ;

    // One day in milliseconds
    private static final long defaultMaxAge = 86400000L ;

    /**
     * Returns UNKNOWN when STATUS was never written; a stored text that is not a constant name
     * makes valueOf throw IllegalArgumentException.
     */
    static public PlaylistStatus getStoredStatus(ContextWrapper inContext) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN ;
        SharedPreferences savedData = inContext.getSharedPreferences(preferencesName, Context.MODE_PRIVATE) ;
        if(savedData != null && (savedData.contains("STATUS"))) result = PlaylistStatus.valueOf(savedData.getString("STATUS", PlaylistStatus.UNKNOWN.name())) ;
        return result ;
    } // getStoredStatus
    static public boolean isExpanding(ContextWrapper inContext) { return (getStoredStatus(inContext) == PlaylistStatus.EXPANDING) ; }
    /**
     * True while a load or an expansion is recorded as in progress.
     */
    static public boolean isLoadingOrExpanding(ContextWrapper inContext) {
        PlaylistStatus stored = getStoredStatus(inContext) ;
        return (stored == PlaylistStatus.LOADING || stored == PlaylistStatus.EXPANDING) ;
    } // isLoadingOrExpanding
    /**
     * True while a save or an expansion is recorded as in progress.
     */
    static public boolean isSavingOrExpanding(ContextWrapper inContext) {
        PlaylistStatus stored = getStoredStatus(inContext) ;
        return (stored == PlaylistStatus.SAVING || stored == PlaylistStatus.EXPANDING) ;
    } // isSavingOrExpanding

    static Playlist getCurrentPlaylist() { return currentPlaylist ; }
    static void setCurrentPlaylist(final Playlist inPlaylist) { currentPlaylist = inPlaylist ; }

    public Audio275513_PlaylistManager() { super("Audio275513_PlaylistManager"); }
    @Override public void onCreate() { super.onCreate() ; }
    @Override public void onDestroy() {
        // Unless a save is running, marks an unfinished loader as cancelled by request; a save in
        // progress is left to finish.
        if(status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) storage.cancelReason = Playlist.PlaylistLoader.LoaderCancelReason.REQUESTED ;
        if(expander != null && (expander.isPending() || expander.isRunning())) expander.cancel() ;
        super.onDestroy() ;
    } // onDestroy

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the running loader
     * or builder at once instead of waiting behind the current job. The intent is still passed to
     * super and queued.
     */
    @Override public int onStartCommand(Intent inIntent, int inFlags, int ignored) {
        if(inIntent != null) {
            final String action = inIntent.getAction() ;
            if(actionCancel.equals(action)) {
                cancelled = true ;
                if(storage != null) storage.cancelReason = Playlist.PlaylistLoader.LoaderCancelReason.REQUESTED ;
                if(expander != null) expander.cancel() ;
                // Stopping the service leads to onDestroy, which repeats the cancellation for any
                // pending or running work.
                stopSelf() ;
            } // if cancelling
        } // if intent present
        return super.onStartCommand(inIntent, inFlags, ignored) ;
    } // onStartCommand

    /**
     * Runs on the worker thread, so only one load, expansion or save is handled at a time.
     */
    @Override protected void onHandleIntent(Intent inIntent) {
        if(inIntent != null) {
            Intent reply = null ;
            final String action = inIntent.getAction() ;
            if(actionLoadPlaylist.equals(action)) {
                updateStatus(PlaylistStatus.LOADING) ;
                final String fileName = inIntent.getStringExtra(extraFilename) ;
                final long maxAge = inIntent.getLongExtra(extraMaxAge, defaultMaxAge) ;
                if(fileName != null && !"".equals(fileName)) {
                    Playlist loaded = loadPlaylist(fileName, maxAge) ;
                    // A cancel seen after the load wins over any result: the loaded playlist is
                    // dropped and an error broadcast carries CANCELLED_LOADING with the file name.
                    if(cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING) ;
                        broadcastError(fileName, null) ;
                    } else if(loaded != null) {
                        if(loaded != null) {
                            reply = new Intent(broadcastPlaylistLoaded) ;
                            reply.addCategory(Intent.CATEGORY_DEFAULT) ;
                            currentPlaylist = loaded ;
                            reply.putExtra(extraFilename, fileName) ;
                            sendBroadcast(reply) ;
                        } } else {
                        // No playlist came back; the status set by loadPlaylist, such as STALE or
                        // NOT_FOUND, travels with the reply so receivers can tell why.
                        reply = new Intent(broadcastPlaylistNotLoaded) ;
                        reply.addCategory(Intent.CATEGORY_DEFAULT) ;
                        reply.putExtra(extraStatus, status.name()) ;
                        reply.putExtra(extraFilename, fileName) ;
                        sendBroadcast(reply) ;
                    } } else {
                    // Reached when the file name extra is missing or empty.
                    updateStatus(PlaylistStatus.ERROR_LOADING) ;
                    broadcastError(fileName, null) ;
                } }
            else if(actionExpandPlaylist.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING) ;
                // Read once, so the seed stays fixed even if setCurrentPlaylist runs during the
                // expansion.
                final Playlist seed = currentPlaylist ;
                if(seed != null) {
                    final String seedName = seed.id ;
                    // A missing extra gives resource id 0.
                    final int fileId = inIntent.getIntExtra(extraFilesResId, 0) ;
                    final int titleId = inIntent.getIntExtra(extraTitlesResId, 0) ;
                    final int descriptionId = inIntent.getIntExtra(extraDescriptionsResId, 0) ;
                    final int typeId = inIntent.getIntExtra(extraTrackTypesResId, 0) ;
                    final String fileName = inIntent.getStringExtra(extraFilename) ;
                    // Saving afterwards needs a file name. An empty name turns it off, while a
                    // missing name keeps the sent flag, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfter = ("".equals(fileName)) ?
                            false :
                            inIntent.getBooleanExtra(extraSaveAfterExpanding, false) ;
                    Resources allResources = null ;
                    String[] storedFiles = null ;
                    String[] storedTitles = null ;
                    String[] storedDescriptions = null ;
                    String[] storedTypes = null ;
                    Playlist result = null ;
                    if(cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING) ;
                        broadcastError(null, seed.id) ;
                    } else if(seed != null && (allResources = getResources()) != null) {
                        // Starts from the seed's id and name and copies its other metadata below,
                        // so the expanded playlist keeps the seed's identity with the resource
                        // tracks added.
                        expander = new Playlist.PlaylistBuilder(seed.id, seed.name) ;
                        // Covers a cancel that arrived after the check above but before the
                        // builder existed.
                        if(cancelled) expander.cancel() ;
                        if(expander != null) {
                            storedFiles = allResources.getStringArray(fileId) ;
                            storedTitles = allResources.getStringArray(titleId) ;
                            storedDescriptions = allResources.getStringArray(descriptionId) ;
                            storedTypes = allResources.getStringArray(typeId) ;
                            expander.description = seed.description ;
                            expander.author = seed.author ;
                            expander.category = seed.category ;
                            expander.version = seed.version ;
                            result = expander
                                .addTracks(storedFiles, storedTitles, storedDescriptions, storedTypes)
                                .build() ;
                        }
                    } // else if resources are available to add tracks from
                    // The early cancel branch has already broadcast this outcome, so nothing more
                    // is sent.
                    if(status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported before building.
                    } else if(expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING) ;
                        broadcastError(null, seedName) ;
                    } else if(result != null) {
                        // On success the reply goes out first, and the optional save runs
                        // afterwards with its own SAVED or error broadcast.
                        updateStatus(PlaylistStatus.EXPANDED) ;
                        if(result != null) {
                            reply = new Intent(broadcastPlaylistExpanded) ;
                            reply.addCategory(Intent.CATEGORY_DEFAULT) ;
                            // Replaced before broadcasting, so receivers that call
                            // getCurrentPlaylist see the expanded playlist.
                            currentPlaylist = result ;
                            reply.putExtra(extraPlaylistId, result.id) ;
                            sendBroadcast(reply) ;
                        } if(saveAfter) savePlaylist(result, fileName) ;
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING) ;
                        broadcastError(null, seedName) ;
                    } } else {
                    // No playlist was loaded, so there is nothing to expand and no id to report.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING) ;
                    broadcastError(null, null) ;
                } }
            else if(actionSavePlaylist.equals(action)) {
                updateStatus(PlaylistStatus.SAVING) ;
                // The file name may be null; savePlaylist then reports ERROR_SAVING.
                savePlaylist(currentPlaylist, inIntent.getStringExtra(extraFilename)) ;
            } else if(actionCancel.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        } // if intent present
    } // onHandleIntent

    /**
     * The status must be updated before this is called, because its name is the only cause the
     * receiver gets.
     */
    private void broadcastError(final String inFilename, final String inSeedId) {
        final Intent r = new Intent(broadcastPlaylistError) ;
        r.addCategory(Intent.CATEGORY_DEFAULT) ;
        r.putExtra(extraStatus, status.name()) ;
        if(inFilename != null) r.putExtra(extraFilename, inFilename) ;
        if(inSeedId != null) r.putExtra(extraPlaylistId, inSeedId) ;
        sendBroadcast(r) ;
    } // broadcastError

    /**
     * Returns the playlist only when the file loads, is not cancelled or failed, and is fresh. The
     * outcome is also left in status as FRESH, STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String inFromFile, final long inMaxAge) {
        Playlist result = null ;
        storage = new Playlist.PlaylistLoader() ;
        if(storage != null) try {
            // Taken before loading, so time spent reading the file does not count toward the age.
            final long now = System.currentTimeMillis() ;
            storage.load(this, inFromFile) ;
            if(storage.isCancelled() || storage.hasFailed()) {} else {
                final long diff = now - storage.timestamp ;
                // For example, with now 100000000, timestamp 10000000 and the default maximum age,
                // diff is 90000000 > 86400000, so the playlist is STALE. A timestamp later than
                // now gives a negative diff and is also treated as stale.
                if(inMaxAge > 0L && (diff < 0 || diff > inMaxAge)) {
                    updateStatus(PlaylistStatus.STALE) ;
                } else {
                    // Converted to a playlist only once it has passed the age check.
                    result = storage.toPlaylist(this) ;
                    updateStatus(PlaylistStatus.FRESH) ;
                } // if
            } // if
        } catch(FileNotFoundException e) {
            // Kept apart from other IO errors so the not-loaded reply can tell a missing file from
            // a failed read.
            updateStatus(PlaylistStatus.NOT_FOUND) ;
        } catch(IOException e) {
            e.printStackTrace() ;
            updateStatus(PlaylistStatus.ERROR_LOADING) ;
        } // try
        return result ;
    } // loadPlaylist

    private void savePlaylist(final Playlist inPlaylist, final String inFilename) {
        if(inPlaylist == null || inFilename == null || "".equals(inFilename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING) ;
            broadcastError(inFilename, null) ;
        } else {
            updateStatus(PlaylistStatus.SAVING) ;
            // Replaces any earlier loader; onDestroy leaves this one alone while status is SAVING.
            storage = new Playlist.PlaylistLoader(inPlaylist) ;
            if(storage != null) try {
                storage.save(this, inFilename) ;
                updateStatus(PlaylistStatus.SAVED) ;
                Intent notifyMainThread = new Intent() ;
                notifyMainThread.setAction(broadcastPlaylistSaved) ;
                notifyMainThread.addCategory(Intent.CATEGORY_DEFAULT) ;
                notifyMainThread.putExtra(extraFilename, inFilename) ;
                sendBroadcast(notifyMainThread) ;
            } catch(IOException e) {
                e.printStackTrace() ;
                updateStatus(PlaylistStatus.ERROR_SAVING) ;
                broadcastError(inFilename, null) ;
            } // try
        } // if...else
    } // savePlaylist

    /**
     * Sets the field used in broadcasts and persists the same name for the static query methods.
     */
    private void updateStatus(final PlaylistStatus inStatus) {
        status = inStatus ;
        SharedPreferences savedData = getSharedPreferences(preferencesName, Context.MODE_PRIVATE) ;
        if(savedData != null) {
            SharedPreferences.Editor saver = savedData.edit() ;
            if(saver != null) {
                saver.putString("STATUS", inStatus.name()) ;
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows is sent.
                saver.commit() ;
            } // if
        } // if
    } // updateStatus

} // class Audio275513_PlaylistManager
