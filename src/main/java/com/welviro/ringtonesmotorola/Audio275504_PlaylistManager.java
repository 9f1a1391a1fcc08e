/*
 * Loads a playlist from a file, expands it with tracks from string-array resources, and saves it
 * back, all on the IntentService worker thread, reporting each outcome by broadcast. The current
 * playlist is held in a static field shared with callers: LOAD fills it, EXPAND rebuilds it from
 * it, and SAVE writes it out. Each stage records a PlaylistStatus both in a volatile field and in
 * private shared preferences, so other components can poll progress through readStatus and the is*
 * helpers. A CANCEL intent is acted on in onStartCommand on the main thread, because
 * onHandleIntent handles queued intents one at a time and would reach it only after the current
 * work.
 */
package com.welviro.ringtonesmotorola;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio275504_PlaylistManager
	extends IntentService {

	/**
	 * Static, so it outlives each service instance; it is the input to EXPAND and SAVE and is
	 * replaced only after a successful load or expand.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent assigns it on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set by a CANCEL intent on the main thread and checked by LOAD and EXPAND on the worker
	 * thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Returns UNKNOWN when no STATUS key is stored; otherwise the stored name is parsed with
	 * valueOf, which throws IllegalArgumentException for a string that is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus pm_status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.welviro.ringtonesmotorola.Audio275504.PlaylistManager", 0);
		if (preferences != null && preferences.contains("STATUS")) {
			pm_status = PlaylistStatus.valueOf(preferences.getString("STATUS",
			    PlaylistStatus.UNKNOWN.name()));
		}

		return pm_status;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since an expand can finish with
	 * a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus pm_status = readStatus(context);
		return pm_status == PlaylistStatus.LOADING || pm_status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus pm_status = readStatus(context);
		return pm_status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus pm_status = readStatus(context);
		return pm_status == PlaylistStatus.SAVING || pm_status == PlaylistStatus.EXPANDING;
	}

	static void setLoadedPlaylist(Playlist theLoadedPlaylist) {
		Audio275504_PlaylistManager.loadedPlaylist = theLoadedPlaylist;
	}

	public Audio275504_PlaylistManager() {
		super("Audio275504_PlaylistManager");
	}

	/**
	 * The current status name goes into every error broadcast so receivers can tell which stage
	 * failed; the filename and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.welviro.ringtonesmotorola.Audio275504.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			errorIntent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		this.sendBroadcast(errorIntent);
	}

	/**
	 * Loads the playlist from the given file. A saved playlist older than
	 * max_age (when max_age is positive) is reported as stale and not returned.
	 */
	private Playlist loadPlaylist(final String filename, long max_age) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			// The time is taken before reading, so age is measured from when the request started.
			long now = System.currentTimeMillis();
			try {
				loader.load(this, filename);
				// A cancelled or failed loader sets no status here and returns null, leaving the
				// caller to report it.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// Example: with max_age 86,400,000 and a timestamp 90,000,000 ms old, age
					// exceeds max_age and the result is STALE with null returned; a timestamp in
					// the future gives a negative age, also stale unless max_age is zero or less.
					if (max_age <= 0 || (age >= 0 && age <= max_age)) {
						result = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * commit writes synchronously, so the new status is persisted before any broadcast that
	 * follows and receivers calling readStatus see it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = this.getSharedPreferences("com.welviro.ringtonesmotorola.Audio275504.PlaylistManager", 0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips to the ERROR_SAVING tail below, as
		// does an IOException; only a successful save returns early.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction("com.welviro.ringtonesmotorola.Audio275504.PlaylistManager.broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", filename);
				this.sendBroadcast(savedIntent);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running save is left alone so the file is not cut off mid-write; an expander is
		// cancelled in any status.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.cancelReason = Playlist.PlaylistLoader.LoaderCancelReason.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
		    
			if ("com.welviro.ringtonesmotorola.Audio275504.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is recorded before the filename is checked, so an empty filename still
				// passes through LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME");
				// Default maximum age is 86,400,000 ms, which is 24 hours.
				long max_age = intent.getLongExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist result = loadPlaylist(filename, max_age);
					// Cancellation is checked before the result, so a playlist that finished
					// loading after a cancel is dropped rather than published.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (result != null) {
						if (result != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.welviro.ringtonesmotorola.Audio275504.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is set before the broadcast so a receiver calling
							// getLoadedPlaylist sees the new playlist.
							loadedPlaylist = result;
							loadedIntent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", filename);
							this.sendBroadcast(loadedIntent);
						}
					}
					else {
						// Reached with STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
						// the loader failed; that status goes out in the STATUS extra.
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.welviro.ringtonesmotorola.Audio275504.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.STATUS", status.name());
						errorIntent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", filename);
						this.sendBroadcast(errorIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.welviro.ringtonesmotorola.Audio275504.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so a later replacement of the static field does not
				// change which playlist is expanded.
				Playlist basePlaylist = loadedPlaylist;
				String basePlaylistId = null;
				Playlist result = null;
				if (basePlaylist != null) {
					basePlaylistId = basePlaylist.id; 
					// Absent resource id extras default to 0.
					int files_id = intent.getIntExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILES_RES_ID", 0);
					int titles_id = intent.getIntExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptions_id = intent.getIntExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int track_types_id = intent.getIntExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME");
					boolean save = false;
					// A null filename passes this test, so a requested save then ends in
					// ERROR_SAVING inside savePlaylist.
					if (!"".equals(filename) && intent.getBooleanExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
						save = true;
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
					}
					else if (basePlaylist != null) {
						Resources resources = this.getResources();
						if (resources != null) {

							// The builder is stored in the field before building so a CANCEL can
							// reach it; re-checking the flag right after covers a cancel that
							// arrived between the earlier check and this assignment.
							expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
							if (cancelled) expander.cancel();
							if (expander != null) {
								String[] files = resources.getStringArray(files_id);
								String[] titles = resources.getStringArray(titles_id);
								String[] descriptions = resources.getStringArray(descriptions_id);
								String[] track_types = resources.getStringArray(track_types_id);
								Playlist.PlaylistBuilder builder = expander;
								// Metadata is copied from the base playlist so the expanded
								// playlist keeps its id, name, description, author, category and
								// version.
								builder.description = basePlaylist.description;
								builder.author = basePlaylist.author;
								builder.category = basePlaylist.category;
								builder.version = basePlaylist.version;
								Playlist.PlaylistBuilder result_builder = builder.addTracks(files, titles, descriptions, track_types);
								result = result_builder.build();
							}
						}
					}
					
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported before building.
					}
					else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
					else if (result != null) {
						// EXPANDED is broadcast before saving so receivers get the expanded
						// playlist even if the save fails; savePlaylist then moves the status on
						// to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (result != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.welviro.ringtonesmotorola.Audio275504.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = result;
							loadedIntent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.PLAYLIST_ID", result.id);
							this.sendBroadcast(loadedIntent);
						}
						
						if (save) {
							savePlaylist(result, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				}
				else {
					// With no loaded playlist there is nothing to expand, so no ids go into the
					// error.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.welviro.ringtonesmotorola.Audio275504.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME");
				// A null loadedPlaylist here ends in ERROR_SAVING with an error broadcast.
				savePlaylist(loadedPlaylist, filename);
			}
			else if ("com.welviro.ringtonesmotorola.Audio275504.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as the intent arrives; the CANCEL intent is still passed to
		// super and queued, and onHandleIntent ignores it, while stopSelf ends the service even
		// with intents still queued.
		if (intent != null && "com.welviro.ringtonesmotorola.Audio275504.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.cancelReason = Playlist.PlaylistLoader.LoaderCancelReason.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
