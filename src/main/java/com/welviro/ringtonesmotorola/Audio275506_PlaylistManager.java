/*
 * Loads, expands and saves a Playlist on IntentService's worker thread, one queued intent at a
 * time, and reports each outcome with a broadcast. The current playlist lives in a static field,
 * so it outlives each service instance; expand reads and replaces it, save writes it out, and
 * other components reach it through getLoadedPlaylist and setLoadedPlaylist. Every step records a
 * PlaylistStatus in a volatile field and also commits it to private SharedPreferences, so callers
 * can query progress statically through getStatus. Cancel requests are caught in onStartCommand on
 * the main thread, which sets a flag, signals the live loader or expander, and stops the service.
 * An expand needs a playlist already in the static field, so it normally follows a load.
 */
package com.welviro.ringtonesmotorola;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio275506_PlaylistManager extends IntentService {
	/**
	 * Preferences file that holds only the "STATUS" key, written by setStatus and read by
	 * getStatus.
	 */
	private static final String PREFS_NAME = "com.welviro.ringtonesmotorola.Audio275506.PlaylistManager";

	public static final String ACTION_LOAD = "com.welviro.ringtonesmotorola.Audio275506.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.welviro.ringtonesmotorola.Audio275506.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.welviro.ringtonesmotorola.Audio275506.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.welviro.ringtonesmotorola.Audio275506.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.welviro.ringtonesmotorola.Audio275506.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.welviro.ringtonesmotorola.Audio275506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.welviro.ringtonesmotorola.Audio275506.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.welviro.ringtonesmotorola.Audio275506.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_ERROR = "com.welviro.ringtonesmotorola.Audio275506.PlaylistManager.broadcast.ERROR";

	/**
	 * Static so the playlist survives after IntentService destroys this instance once its queue is
	 * empty.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread, and both sides read and write them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status, used for broadcast extras and by onDestroy; static
	 * getStatus reads the persisted copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio275506_PlaylistManager() {
		super("Audio275506_PlaylistManager");
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and the file is fresh
	 * enough; otherwise it returns null and leaves STALE, NOT_FOUND or ERROR_LOADING as the
	 * status, or leaves it at LOADING after a cancel or a failure that threw nothing. Example:
	 * with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old, the age exceeds the limit,
	 * so the result is STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		// Stored in the field rather than a local so onStartCommand and onDestroy can signal the
		// running loader.
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			try {
				// The clock is read before loading, so the time spent reading the file does not
				// count toward the playlist's age.
				long currentTime = System.currentTimeMillis();

				playlistLoader.load(this, filename);

				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long playlistAge = currentTime - playlistLoader.timestamp;

					// A non-positive max age disables the staleness check
					if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been saved yet. A stored string that matches no constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	/**
	 * EXPANDING counts as busy for both loading and saving, because an expand may end with a save.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * ACTION_SAVE writes whatever this field holds, so callers can set a playlist here and then
	 * request a save.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all reach the shared tail,
	 * which sets ERROR_SAVING and broadcasts an error. Only a successful save returns early with
	 * SAVED and a PLAYLIST_SAVED broadcast that carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Kept in the field so onDestroy can see it; onDestroy leaves the loader alone while
			// the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				Intent playlistSaved = new Intent();
				// This is the same string as BROADCAST_PLAYLIST_SAVED. Extra keys are spelled out
				// at each use, so receivers must read them with these exact strings.
				playlistSaved.setAction("com.welviro.ringtonesmotorola.Audio275506.PlaylistManager.broadcast.PLAYLIST_SAVED");
				playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSaved.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(playlistSaved);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so a getStatus call made right after this returns already
	 * sees the new value. Blocking here is acceptable because setStatus is only reached from
	 * onHandleIntent's worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The extra carries the current status, which tells the receiver which failure occurred, so
	 * setStatus must run before this is called. Filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent playlistError = new Intent();
		playlistError.setAction(BROADCAST_PLAYLIST_ERROR);
		playlistError.addCategory(Intent.CATEGORY_DEFAULT);
		playlistError.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			playlistError.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			playlistError.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(playlistError);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancel a load that is still running, unless we are saving
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				// The loader is told to stop by setting its cancelReason, whereas the expander is
				// stopped through cancel().
				playlistLoader.cancelReason = Playlist.PlaylistLoader.LoaderCancelReason.CANCELLED;
			}
		}

		// Cancel an expand that is still running
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Called on the worker thread for one queued intent at a time, in arrival order.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the extras are read, so observers see it for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME");
				// The default of 24 × 60 × 60 × 1000 is 86,400,000 ms. A value of 0 or less makes
				// loadPlaylist accept a playlist of any age.
				final long maxAgeMillis = intent.getLongExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);  // Default to 24 hours

				if (filename != null && !"".equals(filename)) {
					// Cancellation is checked first, so it wins even when a playlist came back. A
					// null result sends NOT_LOADED with the status that loadPlaylist left behind.
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// If loading or expanding was cancelled, keep the loaded playlist and report the cancellation
					if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled())
							|| ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent playlistLoaded = new Intent();
							playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
							playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only on a successful, uncancelled
							// load.
							loadedPlaylist = playlist;
							playlistLoaded.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(playlistLoaded);
						}
					} else {
						Intent playlistNotLoaded = new Intent();
						playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						playlistNotLoaded.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.STATUS", status.name());
						playlistNotLoaded.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(playlistNotLoaded);
					}
				} else {
					// A null or empty filename ends the request at once with ERROR_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist newPlaylist = null;
				// Snapshot of the shared playlist, so a setLoadedPlaylist call during the expand
				// cannot change what is expanded. The id is kept for error broadcasts and is null
				// if nothing is loaded.
				final Playlist currentPlaylist = loadedPlaylist;
				final String currentPlaylistId = (currentPlaylist != null) ? currentPlaylist.id : null;

				if (currentPlaylist != null) {
					final Resources resources = getResources();

					// All four resource ids default to 0. A missing or wrong id makes
					// getStringArray throw Resources.NotFoundException.
					final int filesResId = intent.getIntExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descrsResId = intent.getIntExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME");
					// Saving needs the flag to be true and the filename to be non-empty. A null
					// filename passes this check, but savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpand = (!"".equals(filename) && intent.getBooleanExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false));

					// Snapshot of the cancel flag; a cancel that arrives later is caught by the
					// recheck below or by onStartCommand cancelling the expander.
					final boolean cancelledBeforeExpand = cancelled;

					if (cancelledBeforeExpand) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						newPlaylist = null;
					} else if ((currentPlaylist != null) && (resources != null)) {
						playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
						// This closes the window where a cancel lands after the snapshot but
						// before the expander exists, when onStartCommand had no expander to
						// cancel.
						if (cancelled) playlistExpander.cancel();

						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descrsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// The new playlist keeps the current id and name, copies its metadata,
							// and appends tracks from four parallel string arrays.
							Playlist.PlaylistBuilder expander = playlistExpander;
							expander.description = currentPlaylist.description;
							expander.category = currentPlaylist.category;
							expander.author = currentPlaylist.author;
							expander.version = currentPlaylist.version;
							newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}

					// Outcomes are checked in this order: a cancel already reported, then a cancel
					// during the build, then success, then failure.
					if (cancelledBeforeExpand) {
						// The cancellation has already been reported above
					} else if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (newPlaylist != null) {
							Intent playlistExpanded = new Intent();
							playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast goes out, so
							// receivers calling getLoadedPlaylist see the expanded one.
							loadedPlaylist = newPlaylist;
							playlistExpanded.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							sendBroadcast(playlistExpanded);
						}
						
						// The save follows the EXPANDED broadcast, so the status moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpand) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// A null shared playlist leads savePlaylist to ERROR_SAVING.
				final Playlist currentPlaylist = loadedPlaylist;
				final String filename = intent.getStringExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME");

				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread for each start request before the intent is queued, so a cancel
	 * takes effect while an earlier intent is still in onHandleIntent. The cancelled flag is only
	 * ever set to true, so every later intent handled by this same instance sees it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (playlistLoader != null) {
					playlistLoader.cancelReason = Playlist.PlaylistLoader.LoaderCancelReason.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				stopSelf();  // Causes onDestroy() to also be called
			}
		}

		// The superclass still queues the cancel intent, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
