/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file, EXPAND adds tracks from string-array resources to the current playlist, and SAVE
 * writes the current playlist to a file. The current playlist lives in a static field that LOAD
 * and EXPAND replace and EXPAND and SAVE read, so EXPAND and SAVE need a prior LOAD or
 * setCurrentPlaylist call. Each step is stored as a PlaylistStatus in SharedPreferences so other
 * components can poll it through the static getters. Results go out as broadcasts. CANCEL is
 * handled on the main thread in onStartCommand, so it reaches the job already running.
 */
package com.welviro.ringtonesmotorola;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio275509_PlaylistManager extends IntentService {

	/**
	 * The running builder and loader are volatile because the worker thread assigns them while
	 * onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader fileTask;
	/**
	 * Set by a CANCEL intent and never reset in this class, so every later LOAD or EXPAND handled
	 * by this instance also sees it.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last status, read when filling the STATUS extra of broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Returns UNKNOWN when no status was ever stored; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.welviro.ringtonesmotorola.Audio275509.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	/**
	 * EXPANDING counts as loading, and also as saving in isSaving, so either query is true while
	 * an expansion runs.
	 */
	static boolean isLoading(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSaving(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * commit writes synchronously, so a getStatus call from another component right afterwards
	 * already sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = this.getSharedPreferences("com.welviro.ringtonesmotorola.Audio275509.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

    /**
     * Static, so it survives between intents and service instances for as long as the process
     * lives.
     */
    private static Playlist currentPlaylist = null;
	static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

	/**
	 * The STATUS extra carries whatever status is set at call time, so callers set the failure
	 * status first; null arguments are left out of the intent.
	 */
	private void broadcastError(final String FILENAME, final String PLAYLIST_ID) {
		final Intent playlistIntentError = new Intent();
		playlistIntentError.setAction("com.welviro.ringtonesmotorola.Audio275509.PlaylistManager.broadcast.ERROR");
		playlistIntentError.addCategory(Intent.CATEGORY_DEFAULT);
		playlistIntentError.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.STATUS", status.name());
		if (FILENAME != null) playlistIntentError.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", FILENAME);
		if (PLAYLIST_ID != null) playlistIntentError.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.PLAYLIST_ID", PLAYLIST_ID);
		sendBroadcast(playlistIntentError);
	}

	/**
	 * Returns null unless the file loads and is fresh enough. A cancelled or failed loader leaves
	 * the caller's LOADING status in place. The time is taken before loading, so load time counts
	 * toward the age. With MAX_AGE 86400000 and a file stamped 25 hours ago, the age is 90000000,
	 * which is over the limit, so the status becomes STALE and the method returns null. A
	 * timestamp in the future, giving a negative age, is also STALE. A MAX_AGE of 0 or less skips
	 * the age check.
	 */
	private Playlist loadPlaylist(final String FILENAME, final long MAX_AGE) {
		Playlist playlist = null;
		fileTask = new Playlist.PlaylistLoader();

		if (fileTask != null) {
			try {
				final long CURRENT_TIMESTAMP_IN_MILLISECS = System.currentTimeMillis();

				fileTask.load(Audio275509_PlaylistManager.this,FILENAME);

				if (fileTask.isCancelled() || fileTask.hasFailed()) {
					// nothing was loaded, status stays as it is
				}
				else {

					final long FILE_AGE_MILLISECS = CURRENT_TIMESTAMP_IN_MILLISECS - fileTask.timestamp;
					if (MAX_AGE > 0 && (FILE_AGE_MILLISECS < 0 || FILE_AGE_MILLISECS > MAX_AGE)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = fileTask.toPlaylist(Audio275509_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Only a completed save returns early. A null playlist, a null or empty name, or an
	 * IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String FILENAME) {
		if (playlist != null && FILENAME != null && !"".equals(FILENAME)) {
			setStatus(PlaylistStatus.SAVING);

			fileTask = new Playlist.PlaylistLoader(playlist);
			if (fileTask != null) {
				try {
					fileTask.save(Audio275509_PlaylistManager.this,FILENAME);
					setStatus(PlaylistStatus.SAVED);

					final Intent playlistIntentSaved = new Intent();
					playlistIntentSaved.setAction("com.welviro.ringtonesmotorola.Audio275509.PlaylistManager.broadcast.PLAYLIST_SAVED");
					playlistIntentSaved.addCategory(Intent.CATEGORY_DEFAULT);
					playlistIntentSaved.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", FILENAME);

					sendBroadcast(playlistIntentSaved);
					return;

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(FILENAME, null);
	}

    public Audio275509_PlaylistManager() {
        super("Audio275509_PlaylistManager");
    }

    @Override public void onCreate() {
        super.onCreate();

    }

	/**
	 * Runs on the main thread before the intent is queued. The queued job would otherwise run only
	 * after the current one, so cancelling here flags the running loader and expander at once. The
	 * CANCEL intent is still queued through super, and onHandleIntent ignores it.
	 */
	@Override public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.welviro.ringtonesmotorola.Audio275509.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (fileTask != null) {
					fileTask.cancelReason = Playlist.PlaylistLoader.LoaderCancelReason.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * While the status is SAVING the loader is not flagged, so a save in progress is not marked
	 * cancelled; a running or pending expander is cancelled in every case.
	 */
	@Override public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (fileTask != null && (fileTask.isRunning() || fileTask.isPending())) fileTask.cancelReason = Playlist.PlaylistLoader.LoaderCancelReason.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
	            if ("com.welviro.ringtonesmotorola.Audio275509.PlaylistManager.action.LOAD".equals(action)) {
					setStatus(PlaylistStatus.LOADING);
	                final String FILENAME = intent.getStringExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME");
					// The default maximum age is 86400000 ms, or 24 hours.
					final long MAX_AGE = intent.getLongExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

					if (FILENAME != null && !"".equals(FILENAME)) {
						final Playlist playlist = loadPlaylist(FILENAME, MAX_AGE);

						// A cancel from any of the three sources turns the outcome into
						// CANCELLED_LOADING, even when a playlist was loaded.
						if (!cancelled && (fileTask == null || !fileTask.isCancelled()) && (expander == null || !expander.isCancelled())) {
							if (playlist != null) {
								if (playlist != null) {
									final Intent playlistIntentLoaded = new Intent();
									playlistIntentLoaded.setAction("com.welviro.ringtonesmotorola.Audio275509.PlaylistManager.broadcast.PLAYLIST_LOADED");
									playlistIntentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
									// The playlist is stored before the broadcast goes out, so
									// receivers can fetch it through getCurrentPlaylist.
									setCurrentPlaylist(playlist);
									playlistIntentLoaded.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", FILENAME);

									sendBroadcast(playlistIntentLoaded);
								}
							}
							else {
								// The STATUS extra tells why nothing was loaded: STALE, NOT_FOUND,
								// ERROR_LOADING, or LOADING if the loader was cancelled or failed.
								final Intent playlistIntentNotLoaded = new Intent();
								playlistIntentNotLoaded.setAction("com.welviro.ringtonesmotorola.Audio275509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
								playlistIntentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
								playlistIntentNotLoaded.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.STATUS", status.name());
								playlistIntentNotLoaded.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", FILENAME);
								sendBroadcast(playlistIntentNotLoaded);
							}
						}
						else {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(FILENAME, null);
						}
					}
					else {
						// A missing or empty file name is reported as ERROR_LOADING without
						// touching the file system.
						setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(FILENAME, null);
					}
				}
				else if ("com.welviro.ringtonesmotorola.Audio275509.PlaylistManager.action.EXPAND".equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					final Playlist inPlaylist = getCurrentPlaylist();
					if (inPlaylist != null) {
						final String PLAYLIST_ID = inPlaylist.id;
						// All four ids default to 0. getStringArray throws
						// Resources.NotFoundException for an id that does not exist, so callers
						// must pass every array.
						final int titlesArrayRes = intent.getIntExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.TITLES_RES_ID", 0);
						final int descriptionsArrayRes = intent.getIntExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
						final int trackTypesArrayRes = intent.getIntExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
						final int filesArrayRes = intent.getIntExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILES_RES_ID", 0);
						final Playlist outPlaylist;
						final String FILENAME = intent.getStringExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME");
						// A null FILENAME passes the empty-string test, so a SAVE_AFTER_EXPANDING
						// request without a name reaches savePlaylist and ends in ERROR_SAVING.
						final boolean saveAfterExpanding = !"".equals(FILENAME) && intent.getBooleanExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

						// The flag is snapshotted so the report below can tell a cancel before
						// expansion from one during it.
						final boolean cancelledBeforeExpanding = cancelled;
						if (cancelledBeforeExpanding) {
							outPlaylist = null;
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, inPlaylist.id);
						}
						else if (inPlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistBuilder(inPlaylist.id, inPlaylist.name);
								// Covers a CANCEL that arrives after the snapshot but before the
								// builder exists, when onStartCommand had no expander to cancel.
								if (cancelled) expander.cancel();
								if (expander != null) {
									// carry the loaded playlist's state over to the expanded one
									expander.description = inPlaylist.description;
									expander.category = inPlaylist.category;
									expander.author = inPlaylist.author;
									expander.version = inPlaylist.version;

									// The arrays are passed as files, titles, descriptions, track
									// types, which is not the order the ids were read in.
									outPlaylist = expander.addTracks(resources.getStringArray(filesArrayRes),resources.getStringArray(titlesArrayRes),resources.getStringArray(descriptionsArrayRes),resources.getStringArray(trackTypesArrayRes)).build();
								}
								else outPlaylist = null;
							}
							else outPlaylist = null;
						}
						else outPlaylist = null;

						// A cancel takes precedence over a built playlist, so a playlist built
						// after its expander was cancelled is dropped.
						if (cancelledBeforeExpanding) {
							// already reported as CANCELLED_EXPANDING above
						}
						else if (expander != null && expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, PLAYLIST_ID);
						}
						else if (outPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							if (outPlaylist != null) {
								final Intent playlistIntentLoaded = new Intent();
								playlistIntentLoaded.setAction("com.welviro.ringtonesmotorola.Audio275509.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								playlistIntentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(outPlaylist);
								playlistIntentLoaded.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.PLAYLIST_ID", outPlaylist.id);
								sendBroadcast(playlistIntentLoaded);
							}
							// The save runs after the EXPANDED broadcast, so the final status is
							// SAVED or ERROR_SAVING rather than EXPANDED.
							if (saveAfterExpanding) savePlaylist(outPlaylist, FILENAME);
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, PLAYLIST_ID);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
				}
				else if ("com.welviro.ringtonesmotorola.Audio275509.PlaylistManager.action.SAVE".equals(action)) {
					// When no playlist is current, savePlaylist reports ERROR_SAVING with the file
					// name.
					setStatus(PlaylistStatus.SAVING);
					savePlaylist(getCurrentPlaylist(),intent.getStringExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME"));
				}
				else if ("com.welviro.ringtonesmotorola.Audio275509.PlaylistManager.action.CANCEL".equals(action)) {
					// cancelling is handled in onStartCommand
				}
		}
    }
}
