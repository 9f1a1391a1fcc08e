/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread. LOAD reads a saved
 * playlist and keeps it only if it is recent enough. EXPAND rebuilds the current playlist with
 * tracks from string-array resources and can then save it, while SAVE writes the current playlist
 * to a file. Each step records a PlaylistStatus both in a field and in private shared preferences,
 * so other components can poll it through the static readers, and each outcome is reported by a
 * broadcast carrying the status, filename or playlist id. CANCEL is caught in onStartCommand, on
 * the main thread, so it can flag a job already running.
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

public class Audio275503_PlaylistManager extends IntentService 
{
        
	static final String ACTION_CANCEL = "com.welviro.ringtonesmotorola.Audio275503.PlaylistManager.action.CANCEL";
	static final String ACTION_EXPAND = "com.welviro.ringtonesmotorola.Audio275503.PlaylistManager.action.EXPAND";
	static final String ACTION_LOAD = "com.welviro.ringtonesmotorola.Audio275503.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "com.welviro.ringtonesmotorola.Audio275503.PlaylistManager.action.SAVE";
	
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.welviro.ringtonesmotorola.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_FILENAME = "com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "com.welviro.ringtonesmotorola.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.welviro.ringtonesmotorola.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.welviro.ringtonesmotorola.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.welviro.ringtonesmotorola.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.welviro.ringtonesmotorola.PlaylistManager.extra.STATUS";
	static final String EXTRA_TITLES_RES_ID = "com.welviro.ringtonesmotorola.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.welviro.ringtonesmotorola.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	static final String BROADCAST_ERROR = "com.welviro.ringtonesmotorola.Audio275503.PlaylistManager.broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.welviro.ringtonesmotorola.Audio275503.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_LOADED = "com.welviro.ringtonesmotorola.Audio275503.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.welviro.ringtonesmotorola.Audio275503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.welviro.ringtonesmotorola.Audio275503.PlaylistManager.broadcast.PLAYLIST_SAVED";

	static final String SHAREDPREFS_FILE = "com.welviro.ringtonesmotorola.Audio275503.PlaylistManager";
	static final String SHAREDPREFS_KEY_STATUS = "STATUS";
	
	
	/**
	 * Static, so the playlist outlives any one service instance; LOAD and EXPAND replace it only
	 * on success, and EXPAND takes it as input, so a LOAD or setCurrentPlaylist must come first.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread, and both sides read and write them.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile PlaylistStatus status;
	/**
	 * Set by a CANCEL intent; the shown code never sets it back to false, so it stays true for the
	 * rest of this instance's life.
	 */
	private volatile boolean cancelled;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist ;
	}
	
	/**
	 * These helpers read the persisted status rather than the field, so any Activity can ask even
	 * when no service instance exists.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Tries to read status from shared preferences.
	 * If that's not possible, returns {@link PlaylistStatus#UNKNOWN}
	 * 
	 * @param contextWrapper any context
	 * @return status, from shared preferences if available
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Returned when the key has never been written.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(SHAREDPREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHAREDPREFS_KEY_STATUS)) {
			// setStatus stores the enum's name(), so valueOf maps it straight back.
			status = PlaylistStatus.valueOf(prefs.getString(SHAREDPREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	

	/**
	 * The string names the IntentService worker thread; the initial UNKNOWN goes only into the
	 * field, not into preferences.
	 */
	public Audio275503_PlaylistManager() {
		super("Audio275503_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		
		// While saving, the loader is left alone so the save runs on; otherwise a busy loader is
		// marked cancelled through its cancelReason field rather than a method call.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null) {
				if (playlistStore.isRunning() || playlistStore.isPending()) {
					// Cancel the store if it's still busy
					playlistStore.cancelReason = Playlist.PlaylistLoader.LoaderCancelReason.CANCELLED;
				}
			}
		}
		
		// Cancel it, if it's running jobs 
		if (playlistExpander != null) {
			// The expander is cancelled whatever the status.
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}
	

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first so pollers see it before the file is touched.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, the limit is 86400000 ms, which is 24 hours.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long) 86400000);
				
				// Step 1: Validate arguments, if necessary
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// argument error
					broadcastError(filename, null);
				}
				else {
					Playlist loadedlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after loading and takes precedence: a list that did
					// load is discarded and CANCELLED_LOADING is broadcast as an error.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null
							&& playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// loading cancelled
						broadcastError(filename, null);
					}
					else if (loadedlist != null) {
						if (loadedlist != null) {
							Intent i = new Intent(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before the broadcast so receivers calling
							// getCurrentPlaylist get the new list; the status stays FRESH, as set
							// by loadPlaylist.
							currentPlaylist = loadedlist;
							i.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(i);
						}
					}
					else {
						Intent i = new Intent(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Here the status is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the loader reported failure without
						// throwing.
						i.putExtra(EXTRA_STATUS, status.name());									
						i.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(i);										
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Step 1: get details from the current playlist
				final Playlist loadedlist = currentPlaylist;

				if (loadedlist != null) {
					// The id is captured now so every error broadcast below can name the playlist.
					final String plid = loadedlist.id; 

					// All four ids must be supplied: 0 is not a valid resource id, and
					// getStringArray throws Resources.NotFoundException for an unknown id.
					final int filesresid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesresid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsresid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off without reading the flag; a null filename
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean savePlaylist = !"".equals(filename) ?
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

					Playlist expandedlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// expanding cancelled before it started
						broadcastError(null, loadedlist.id);
						return;
					}
					else if (loadedlist != null) {
						Resources r = getResources();
						if (r != null) {
							// The builder keeps the loaded id and name and is stored in the field
							// so onStartCommand or onDestroy can cancel it mid-build.
							playlistExpander = new Playlist.PlaylistBuilder(loadedlist.id, loadedlist.name);
							// This second check covers a CANCEL that arrived between the earlier
							// check and the builder's creation.
							if (cancelled) playlistExpander.cancel();
							if (playlistExpander != null) {

								String[] entries = r.getStringArray(filesresid);
								String[] titles = r.getStringArray(titlesresid);
								String[] descriptions = r.getStringArray(descriptionsresid);
								String[] tracktypes = r.getStringArray(trackTypesResid);
								// The loaded playlist's metadata is copied so the expanded list
								// keeps it.
								playlistExpander.description = loadedlist.description;
								playlistExpander.author = loadedlist.author;
								playlistExpander.category = loadedlist.category;
								playlistExpander.version = loadedlist.version;
								expandedlist = playlistExpander.addTracks(entries, titles, descriptions, tracktypes).build();
							}
						}
					}
					
					// A cancel during the build wins even if build() returned a list, and
					// currentPlaylist then stays the unexpanded one.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// expanding cancelled
						broadcastError(null, plid);
					}
					else {
						if (expandedlist != null) {
							// EXPANDED is set and broadcast before any save, so listeners get the
							// expanded list even if saving fails; the save then moves the status
							// on to SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);						
							if (expandedlist != null) {

								//Report playlist expanded
								Intent i = new Intent(BROADCAST_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedlist;
								i.putExtra(EXTRA_PLAYLIST_ID, expandedlist.id);
								sendBroadcast(i);
							}
							
							if (savePlaylist) {
								savePlaylist(expandedlist, filename);
							}
						} 
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							// expanding error
							broadcastError(null, plid);
						}
					}
				}
				else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// argument error
					broadcastError(null, null);													
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// SAVE always writes currentPlaylist; a null playlist or a null or empty filename
				// ends as ERROR_SAVING inside savePlaylist.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	/**
	 * Success broadcasts PLAYLIST_SAVED and returns early; every failure path (null playlist, null
	 * or empty filename, IOException) falls through to one ERROR_SAVING broadcast naming the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null
			&& filename != null
			&& !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so a CANCEL in onStartCommand can mark the saving loader.
			playlistStore = new Playlist.PlaylistLoader(playlist);	
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);					
					//Report playlist saved
					Intent i = new Intent(BROADCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(i);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		//file error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);							
	}

	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the file is young
	 * enough; otherwise it returns null and the status says why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs ) {
		Playlist loadedList = null;

		// Load playlist
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				
				// Check the age of the playlist
				final long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long age = now - playlistStore.timestamp;

					// A limit of 0 or less turns the age check off, and a negative age (timestamp
					// ahead of now) counts as stale; for example, with the 86400000 limit an age
					// of 7200000 is FRESH and 90000000 is STALE.
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {										
						loadedList = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {						
				// Caught before IOException because it is a subclass, so a missing file is
				// reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedList;
	}

	/**
	 * The field is updated first for broadcasts from this instance; commit() writes synchronously
	 * on the calling thread, so other components reading preferences see the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SHAREDPREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHAREDPREFS_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status comes from the field, so callers must call setStatus first; filename and id are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistid) {
		Intent i = new Intent(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);				
		}
		if (playlistid != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistid);
		}						
		sendBroadcast(i);
	}

	/**
	 * Delivered on the main thread before the intent is queued, so CANCEL can flag the job that is
	 * running now instead of waiting its turn; the intent is still passed to the superclass.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.cancelReason = Playlist.PlaylistLoader.LoaderCancelReason.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
