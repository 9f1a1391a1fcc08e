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
 * IntentService runs queued intents one at a time on a worker thread. A CANCEL intent would wait
 * behind the running job, so it is also acted on in onStartCommand on the main thread.
 */
public class Audio275500_PlaylistManager extends IntentService
{
	/**
	 * Volatile because the main thread (onStartCommand, onDestroy) reads these while the worker
	 * thread writes them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; //the status of the operation we're currently handling
	private volatile boolean cancelled = false; //set once a CANCEL request arrives, telling us we ought to stop what we're doing as soon as possible
	private volatile Playlist.PlaylistLoader loader; //the loader used to read or write the playlist file, kept so we can tell it to stop
	private volatile Playlist.PlaylistBuilder expander; //when expanding a playlist this'll contain the 'expander' so we can tell it to stop
	
	/**
	 * Static so it outlives each service instance and the GUI can read it between requests.
	 */
	private static Playlist currentPlaylist; //this is the 'current' playlist as far as the GUI's concerned. Updated at the end of load and expand operations.
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	//constructor
	public Audio275500_PlaylistManager()
	{
		super("Audio275500_PlaylistManager"); //set up intent service stuff
	}
	
	@Override
	public void onCreate() {
		super.onCreate(); //set up Android service stuff etc
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs before the intent is queued, so the running LOAD or EXPAND sees the cancel
		// straight away.
		if ((intent != null) && "com.welviro.ringtonesmotorola.Audio275500.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			//OK, so we've been asked to cancel our current action (loading or expanding). Might not make said action go any quicker, but it keeps us from broadcasting a 'completed' message for said job.
			cancelled = true;
			if (loader != null) loader.cancelReason = Playlist.PlaylistLoader.LoaderCancelReason.STOPPED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		// CANCEL is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId); //queues the intent for onHandleIntent
	}
	
	//service destructor
	@Override
	public void onDestroy() {
		// A save in progress is left to finish, so destroying the service does not cut a file
		// write short.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.cancelReason = Playlist.PlaylistLoader.LoaderCancelReason.STOPPED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/********************************************
	*********** INTENT SERVICE METHODS *********
	********************************************/
	@Override
	protected void onHandleIntent(Intent intent) { //handles LOAD, EXPAND and SAVE requests on the worker thread
		if (intent != null) {
			final String action = intent.getAction(); 
			
			if ("com.welviro.ringtonesmotorola.Audio275500.PlaylistManager.action.LOAD".equals(action)) { // ****** LOADING A PLAYLIST FROM FILE *******
				setStatus(PlaylistStatus.LOADING); 
				
				//where can we find the playlist? What's the max age?
				String playlistFileName = intent.getStringExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is 24 hours. A value of 0 or less turns off the age
				// check in loadPlaylist.
				long maxAge = intent.getLongExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				//try and load it
				if ((playlistFileName!= null) && !"".equals(playlistFileName)) {
					Playlist loadedPlaylist = loadPlaylist(playlistFileName, maxAge);
					
					// Any of the three cancel signals is enough to withhold the loaded playlist.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) { //even if we have a playlist, we do NOT hand it out if the operation was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
					} else {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) { 
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.welviro.ringtonesmotorola.Audio275500.PlaylistManager.broadcast.PLAYLIST_LOADED"); 
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); 
								// The current playlist is set before sending, so receivers calling
								// getCurrentPlaylist see the new one.
								setCurrentPlaylist(loadedPlaylist);
								broadcastIntent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", playlistFileName);
								sendBroadcast(broadcastIntent); // *****> DATA BROADCAST (how GUI is provided with data) <*****
							}
						} else {
							//We couldn't load the playlist (missing, stale or unreadable), so leave the 'current playlist' alone and just notify anyone that's interested.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.welviro.ringtonesmotorola.Audio275500.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING. It is
							// still LOADING when open was cancelled or failed without throwing.
							broadcastIntent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", playlistFileName);
							sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				}
			} else if ("com.welviro.ringtonesmotorola.Audio275500.PlaylistManager.action.EXPAND".equals(action)) { // ****** EXPANDING A PLAYLIST *******
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlistToExpand = getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				
				if (playlistToExpand != null) {
					// Captured here so the broadcasts below can name the playlist even if no
					// expander is created.
					final String playlistId = playlistToExpand.id;
					//resource ids of the arrays the builder is filled from
					final int filesResId = intent.getIntExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILES_RES_ID",0); 
					final int titlesResId = intent.getIntExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.TITLES_RES_ID",0); 
					final int descriptionsResId = intent.getIntExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
					final int trackTypesResId = intent.getIntExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
					final String serialisedPlaylistFileName = intent.getStringExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME"); //the file to save to after expanding, if asked to
					// An empty file name turns off saving. A null name gets through here, but
					// savePlaylist rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(serialisedPlaylistFileName) && intent.getBooleanExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false); 
					
					if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					} else if (playlistToExpand != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Works through a local copy of the field, which onStartCommand
								// and onDestroy may read at the same time.
								final Playlist.PlaylistBuilder builder = expander;
								// The source fields are copied onto the builder before build()
								// runs.
								builder.description = playlistToExpand.description;
								builder.category = playlistToExpand.category;
								builder.author = playlistToExpand.author;
								builder.version = playlistToExpand.version;
								expandedPlaylist = builder.
										addTracks(files, titles, descriptions, trackTypes).
										build(); //******** THIS is the part that actually expands it. ********
							}
						}
					}
					
					if (cancelled || ((expander != null) && expander.isCancelled())) {  //even if we have a playlist, we do NOT hand it out if the operation was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (expandedPlaylist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.welviro.ringtonesmotorola.Audio275500.PlaylistManager.broadcast.PLAYLIST_EXPANDED"); 
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); 
								setCurrentPlaylist(expandedPlaylist);
								broadcastIntent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								sendBroadcast(broadcastIntent); // *****> DATA BROADCAST (how GUI is provided with data) <*****
							}
							// The save runs after the EXPANDED broadcast, so the status then moves
							// on to SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, serialisedPlaylistFileName);
							}
						} else {
							//We couldn't expand the playlist.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					//We couldn't expand the playlist as there is no current playlist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.welviro.ringtonesmotorola.Audio275500.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current. If there is none, this ends in ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME"));
			} else if ("com.welviro.ringtonesmotorola.Audio275500.PlaylistManager.action.CANCEL".equals(action)) {
				//nothing to do here; cancelling is handled in onStartCommand
			}
		}
	}
	
	//this static 'get-er' will allow any component to poll our current status - e.g. is our service EXPANDING now?
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has ever been stored.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The preferences name and the "STATUS" key must match the ones in setStatus.
		final SharedPreferences pm = context.getSharedPreferences("com.welviro.ringtonesmotorola.Audio275500.PlaylistManager", Context.MODE_PRIVATE);
		// valueOf throws if the stored name is not a PlaylistStatus constant, for example after a
		// constant is renamed.
		if ((pm != null) && pm.contains("STATUS")) result = PlaylistStatus.valueOf(pm.getString("STATUS", PlaylistStatus.UNKNOWN.name())); 
		return result;
	}
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)); 
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)); 
	}
	//records the status in memory and in the shared preferences
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus; 
		//save it
		final SharedPreferences pm = getSharedPreferences("com.welviro.ringtonesmotorola.Audio275500.PlaylistManager", Context.MODE_PRIVATE);
		if (pm != null) {
			final SharedPreferences.Editor edit = pm.edit();
			if (edit != null) {
				edit.putString("STATUS", newStatus.name());
				// commit() writes synchronously, so other components polling readStatus see the
				// new value as soon as setStatus returns.
				edit.commit();
			}
		}
	}
	
	//stuff to do when you've encountered an error (expanding a playlist, saving it, etc)
	private void broadcastError(String filenameOrNull, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.welviro.ringtonesmotorola.Audio275500.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Lets receivers tell a cancel from a failure, because the status is set before each call.
		intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.STATUS", status.name());
		if (filenameOrNull != null) {
			intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", filenameOrNull);
		}
		if (playlistId != null) {
			intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}
	
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			// Set again here because the EXPAND path calls this too. While SAVING, onDestroy
			// leaves the loader running.
			setStatus(PlaylistStatus.SAVING);
			// The new loader replaces the field, so a CANCEL now reaches the writer instead of an
			// earlier loader.
			loader = new Playlist.PlaylistLoader(playlist); //the loader also writes the playlist out
			if (loader == null) return;
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction("com.welviro.ringtonesmotorola.Audio275500.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT); // <--- required to be able to receive broadcast messages
				intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(intent);
				return;
			} catch (IOException e) {
				// Falls through to the ERROR_SAVING broadcast below.
				e.printStackTrace();
			}
		}
		// missing playlist or file name, or the write failed >>> broadcast ERROR_SAVING
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	//loads the playlist from the given file; returns null if it's missing, older than maxAge, unreadable or the load was cancelled
	private Playlist loadPlaylist(String playlistFileName, long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before open, so time spent opening does not add to the file's
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, playlistFileName);
				// A cancelled or failed open leaves the result null and the status at LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long dateLoaded = loader.timestamp, 
							playlistAge = (now - dateLoaded);
					// For example, modified 30 minutes ago gives an age of 1800000, which is under
					// the 86400000 default, so the file is read. A negative age (a modified time
					// in the future) also counts as stale.
					if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
						setStatus(PlaylistStatus.STALE); //not an error as such; the caller is told it wasn't loaded
					} else {
						result = loader.toPlaylist(this); //actually load it
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} 	catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} 	catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		return result;
	}

}
