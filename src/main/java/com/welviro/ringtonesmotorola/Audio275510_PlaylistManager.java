/*
 * Runs playlist work in the background, chosen by the intent action: load a stored playlist,
 * expand the current playlist from four string-array resources, or save it. IntentService handles
 * these requests one at a time on a worker thread. Cancel and destroy arrive on the main thread
 * and reach the running work only through the volatile fields. Each outcome is written as a
 * PlaylistStatus to a field and to private SharedPreferences, so the static getStatus helpers can
 * read it. Results go out as broadcasts, and a loaded or expanded playlist is stored in the static
 * currentPlaylist before its broadcast is sent.
 */
package com.welviro.ringtonesmotorola;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio275510_PlaylistManager extends IntentService {
	
	/**
	 * Mirrors the last value written by setStatus and is read when building error and not-loaded
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives a service instance; it is replaced after a successful load or expand
	 * and read by the save action.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	/**
	 * Reads the value persisted by setStatus, so no service instance is needed, and returns
	 * UNKNOWN when nothing is stored. A stored name that matches no PlaylistStatus constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.welviro.ringtonesmotorola.Audio275510.PlaylistManager", MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, since an expand can end
	 * with a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
    // Constants for Intent actions
    public static final String ACTION_LOAD = "com.welviro.ringtonesmotorola.Audio275510.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.welviro.ringtonesmotorola.Audio275510.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.welviro.ringtonesmotorola.Audio275510.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.welviro.ringtonesmotorola.Audio275510.PlaylistManager.action.CANCEL";

    // Constants for Intent broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED = "com.welviro.ringtonesmotorola.Audio275510.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.welviro.ringtonesmotorola.Audio275510.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.welviro.ringtonesmotorola.Audio275510.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.welviro.ringtonesmotorola.Audio275510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.welviro.ringtonesmotorola.Audio275510.PlaylistManager.broadcast.ERROR";

    // Constants for intent action parameters
    public static final String EXTRA_FILENAME = "com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.welviro.ringtonesmotorola.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.welviro.ringtonesmotorola.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.welviro.ringtonesmotorola.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.welviro.ringtonesmotorola.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.welviro.ringtonesmotorola.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.welviro.ringtonesmotorola.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Constants for intent broadcast parameters
    public static final String EXTRA_STATUS = "com.welviro.ringtonesmotorola.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.welviro.ringtonesmotorola.PlaylistManager.extra.PLAYLIST_ID";

    public Audio275510_PlaylistManager() {
        super("Audio275510_PlaylistManager");
    }

    /**
     * Writes the field first, then commits the name synchronously to the preferences file that
     * getStatus reads.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.welviro.ringtonesmotorola.Audio275510.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
    }
    
    /**
     * Includes the current status name so receivers can tell which stage failed; filename and
     * playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		intent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
		sendBroadcast(intent);
    }
    
    /**
     * Holds the most recent loader, whether it is loading or saving. It is volatile because
     * onStartCommand and onDestroy use it on the main thread while onHandleIntent runs on the
     * worker.
     */
    private volatile Playlist.PlaylistLoader storage;
    /**
     * Set when a cancel arrives and never cleared for the life of this instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistBuilder expander;
    
    @Override
    public void onCreate() {
    	super.onCreate();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here, when the intent is delivered, because onHandleIntent would only
		// reach it after the running request finishes.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (storage != null) {
				storage.cancelReason = Playlist.PlaylistLoader.LoaderCancelReason.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// The cancel intent is still passed to super below, and onHandleIntent ignores it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);    	
    }
    
    @Override
    public void onDestroy() {
		// A save in progress is not interrupted; only a load that is still running or pending is
		// flagged as cancelled.
		if ((status != PlaylistStatus.SAVING)
		&&  (storage != null)
		&&  (storage.isRunning() || storage.isPending())) {
			storage.cancelReason = Playlist.PlaylistLoader.LoaderCancelReason.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
    }
    
	/**
	 * Loads the playlist stored in the given file.
	 * Returns null if the file is missing, older than maxAge (when maxAge is positive),
	 * unreadable, or loading was cancelled or failed; the outcome is recorded as the service status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// Taken before loading, so the age is measured from when the load started.
				long now = System.currentTimeMillis();
				storage.load(this, filename);
				// A cancelled or failed load sets no status here, so the caller's LOADING remains
				// and null is returned.
				if (!storage.isCancelled() && !storage.hasFailed()) {
					long age = (now - storage.timestamp); 
					// A maxAge of zero or less turns the check off, and a negative age (a
					// timestamp in the future) counts as stale. Example: with the default
					// 86,400,000 ms and a file saved 25 hours ago, age is 90,000,000, so the
					// status becomes STALE and null is returned.
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
						playlist = storage.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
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
	 * Saves a playlist to the given file.
	 * On success BROADCAST_PLAYLIST_SAVED is sent, otherwise BROADCAST_ERROR.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null or empty filename, or an IOException falls through to
		// ERROR_SAVING and an error broadcast.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			// Set before the save starts, so onDestroy does not flag this loader as cancelled.
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage == null) {
				return;
			}
			try {
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is missing, the limit defaults to 24 hours, which is 86,400,000 ms.
				final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
					// Cancellation is checked before the result, so a cancel that arrives after
					// the file was read still reports CANCELLED_LOADING.
					if (cancelled
					||  ((storage != null) && storage.isCancelled())
					||  ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent	intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_LOADED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							intent2.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(intent2);
						}
					} else {
						Intent	intent2 = new Intent();
						intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing loaded, for example STALE or
						// NOT_FOUND, or LOADING when the loader failed without throwing.
						intent2.putExtra(EXTRA_STATUS, status.name());
						intent2.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(intent2);
					}
				} else {
					// A null or empty filename skips loading altogether.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expansion works on the playlist from an earlier load or expand; without one it
				// ends in ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				String originalPlaylistUid = null;
				if (playlist != null) {
					originalPlaylistUid = playlist.id;
					// A missing resource extra defaults to 0, which getStringArray cannot resolve,
					// so it throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null, which passes the empty-string test. With
					// SAVE_AFTER_EXPANDING true, the later save then gets null and reports
					// ERROR_SAVING after the EXPANDED broadcast.
					final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							// Checks the flag again in case a cancel arrived while the builder was
							// being created.
							if (cancelled) expander.cancel();
							if (expander != null) {
								String[] fileNames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistBuilder builder = expander;
								// The builder keeps the source playlist's id, name and these
								// metadata fields, while the tracks come from the four arrays.
								builder.description = playlist.description;
								builder.author = playlist.author;
								builder.category = playlist.category;
								builder.version = playlist.version;
								expandedPlaylist = builder
										.addTracks(fileNames, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// A cancel signalled through the builder takes priority over any built result.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistUid);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent	intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, and the save runs only afterwards, so
							// a SAVED broadcast follows EXPANDED.
							currentPlaylist = expandedPlaylist;
							intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(intent2);
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistUid);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistUid);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and itself handles a null currentPlaylist or
				// filename.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancel is handled in onStartCommand rather than here
			}
		}
	}

}
