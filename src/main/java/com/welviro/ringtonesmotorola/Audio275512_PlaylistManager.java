/*
 * Background service that runs load, expand, save and cancel requests for one playlist, handling
 * queued intents one at a time on a worker thread. A static currentPlaylist carries the playlist
 * between requests: load sets it, expand reads it and replaces it, and save writes it to disk.
 * Each step records a PlaylistStatus both in memory and in shared preferences, so other components
 * can query progress through the static getStatus helpers without a service instance. Results go
 * out as broadcasts in the default category, carrying the filename or playlist id. A cancel intent
 * is caught in onStartCommand on the main thread, which sets flags that the worker checks after
 * loading or while building.
 */
package com.welviro.ringtonesmotorola;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service runs in the background and is responsible for loading a playlist from disk,
 * expanding it with the tracks listed in the app's resources and saving it back to disk.
 */
public class Audio275512_PlaylistManager extends IntentService
{
	/**
	 * Shared preferences file where setStatus persists the status, so getStatus can read it from
	 * any ContextWrapper.
	 */
	public static final String SHARED_PREFERENCES_FILE_NAME =  "com.welviro.ringtonesmotorola.Audio275512.PlaylistManager";

	private static final String SHARED_PREFS_STATUS = "STATUS";

	/**
	 * Intent actions handled by onHandleIntent; ACTION_CANCEL also takes effect earlier, in
	 * onStartCommand.
	 */
	public static final String ACTION_LOAD = "com.welviro.ringtonesmotorola.Audio275512.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.welviro.ringtonesmotorola.Audio275512.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.welviro.ringtonesmotorola.Audio275512.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.welviro.ringtonesmotorola.Audio275512.PlaylistManager.action.CANCEL";

	/**
	 * The ERROR and NOT_LOADED broadcasts carry EXTRA_KEY_STATUS with the PlaylistStatus name, so
	 * receivers can tell why the request failed.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.welviro.ringtonesmotorola.Audio275512.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.welviro.ringtonesmotorola.Audio275512.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.welviro.ringtonesmotorola.Audio275512.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.welviro.ringtonesmotorola.Audio275512.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.welviro.ringtonesmotorola.Audio275512.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_KEY_FILENAME = "com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_KEY_FILES_RES_ID = "com.welviro.ringtonesmotorola.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_KEY_TITLES_RES_ID = "com.welviro.ringtonesmotorola.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_KEY_DESCRIPTIONS_RES_ID = "com.welviro.ringtonesmotorola.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_KEY_TRACK_TYPES_RES_ID = "com.welviro.ringtonesmotorola.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_KEY_STATUS = "com.welviro.ringtonesmotorola.PlaylistManager.extra.STATUS";
	public static final String EXTRA_KEY_PLAYLIST_ID = "com.welviro.ringtonesmotorola.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * A value of 0 or less turns off the staleness check; when absent, ACTION_LOAD uses one day.
	 */
	public static final String EXTRA_KEY_MAX_AGE_MILLISECS = "com.welviro.ringtonesmotorola.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_KEY_SAVE_AFTER_EXPANDING = "com.welviro.ringtonesmotorola.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


	/**
	 * Static, so the playlist outlives the service instance; it is replaced only after a
	 * successful load or expand, before the broadcast goes out.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand touches these fields on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status, used for broadcast extras and by onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when loading succeeded and the save is fresh. Otherwise it returns
	 * null and leaves STALE, NOT_FOUND, ERROR_LOADING or, after a failed or cancelled load, the
	 * LOADING set by the caller.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so time spent reading the file does not count toward the age.
				long time = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// Loading was cancelled or failed
				}
				else {
					// A saved playlist older than the allowed age (or saved in the future) is stale
					long saveAge = time - loader.timestamp;
					// Example: maxAge 86,400,000 (one day), saved 25 hours ago, saveAge
					// 90,000,000, so STALE and null. A maxAge of 0 skips this test entirely.
					if ((maxAgeInMilliseconds > 0L) && ((saveAge < 0L) || (saveAge > maxAgeInMilliseconds))) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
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
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. Enum.valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(SHARED_PREFS_STATUS)) {
				status = PlaylistStatus.valueOf(sp.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since an expansion may end in a
	 * save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * The status extra comes from the in-memory field, so callers set the failure status first, as
	 * every call site does.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent errIntent = new Intent();
		errIntent.setAction(BROADCAST_ERROR);
		errIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errIntent.putExtra(EXTRA_KEY_STATUS, status.name());
		if (filename != null) {
			errIntent.putExtra(EXTRA_KEY_FILENAME, filename);
		}
		if (playlistID != null) {
			errIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlistID);
		}
		sendBroadcast(errIntent);
	}

	/**
	 * commit() writes synchronously, so a getStatus call made right after this returns already
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences(SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(SHARED_PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException from save all end in
	 * ERROR_SAVING plus an error broadcast. Only success returns early, after the SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_KEY_FILENAME, filename);
					sendBroadcast(savedIntent);
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	public Audio275512_PlaylistManager()
	{
		// The name is used for the IntentService worker thread.
		super("Audio275512_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.cancelReason = Playlist.PlaylistLoader.LoaderCancelReason.CANCELLED;
			}
			if (builder != null) {
				builder.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startID);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
				final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_KEY_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((filename != null) && (!"".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
					// Cancellation wins over a result: even a loaded playlist is dropped and
					// reported as CANCELLED_LOADING.
					if (cancelled || ((loader != null) && (loader.isCancelled())) || ((builder != null) && (builder.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending, so receivers can fetch the new playlist with
							// getCurrentPlaylist.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_KEY_FILENAME, filename);
							sendBroadcast(loadedIntent);
						}
					}
					else {
						// Here the status is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING if the loader reported failure.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_KEY_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_KEY_FILENAME, filename);
						sendBroadcast(notLoadedIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist result = null;
				Playlist playlist = getCurrentPlaylist();
				String playlistID = null;
				if (playlist != null) {
					playlistID = playlist.id;
					// The four resource ids default to 0 when absent; callers must supply all of
					// them, because each is passed straight to getStringArray.
					final int filesArrayResID = intent.getIntExtra(EXTRA_KEY_FILES_RES_ID, 0);
					final int titlesArrayResID = intent.getIntExtra(EXTRA_KEY_TITLES_RES_ID, 0);
					final int descriptionsArrayResID = intent.getIntExtra(EXTRA_KEY_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesArrayResID = intent.getIntExtra(EXTRA_KEY_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					final boolean saveAfterExpansion = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_KEY_SAVE_AFTER_EXPANDING, false);
					// Checked before reading resources, so a cancel that arrived early skips the
					// build entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The builder starts from the current id and name, and the lines
								// below copy the remaining metadata, so only the track list
								// changes.
								builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
								if (cancelled) builder.cancel();
								if (builder != null) {
									String[] files = resources.getStringArray(filesArrayResID);
									String[] titles = resources.getStringArray(titlesArrayResID);
									String[] descriptions = resources.getStringArray(descriptionsArrayResID);
									String[] trackTypes = resources.getStringArray(trackTypesArrayResID);
									builder.description = playlist.description;
									builder.author = playlist.author;
									builder.category = playlist.category;
									builder.version = playlist.version;
									result = builder.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancelled builder is reported as cancelled even if build() returned a
					// playlist.
					if ((builder != null) && (builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (result != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							expandedIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, result.id);
							sendBroadcast(expandedIntent);
						}
						// The save runs after the EXPANDED broadcast, so receivers see EXPANDED
						// first and then SAVED or ERROR.
						if (saveAfterExpansion) {
							savePlaylist(result, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again on valid input, or ERROR_SAVING when there is no
				// current playlist or no filename.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
				savePlaylist(getCurrentPlaylist(), filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if ((loader.isRunning()) || (loader.isPending())) {
					loader.cancelReason = Playlist.PlaylistLoader.LoaderCancelReason.CANCELLED;
				}
			}
		}
		if (builder != null) {
			if ((builder.isRunning()) || (builder.isPending())) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}
}
