/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent's action, and reports each outcome as a broadcast. A load reads a file
 * through a PlaylistLoader and keeps the result in the static currentPlaylist. Expand and save
 * both start from that playlist, and an expand rebuilds it with tracks from four string-array
 * resources and can go on to a save. Every status change is also committed to private shared
 * preferences, so the static read and is helpers can check progress from any context. CANCEL is
 * acted on in onStartCommand, on the calling thread, so it can reach work the worker is still
 * doing.
 */
package com.welviro.ringtonesmotorola;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio275505_PlaylistManager extends IntentService {
	/**
	 * Set by a CANCEL intent and never reset in this class, so every later load or expand handled
	 * by the same instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the latest loader, whether it was made for a load or a save; volatile because
	 * onStartCommand and onDestroy read it from another thread than the worker.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Mirrors the last value passed to setStatus; onDestroy reads it to let a save keep running.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives the service instance; it is set by a successful load or expand or by
	 * setCurrentPlaylist, and read by expand and save.
	 */
	private static Playlist currentPlaylist;
	
	public Audio275505_PlaylistManager() {
		super("Audio275505_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	/**
	 * Returns a playlist only when the loader neither failed nor was cancelled and the data is not
	 * too old. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or leaves
	 * the caller's status unchanged if the loader failed or was cancelled without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// load.
				long system_time = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageInMilliseconds = system_time - loader.timestamp;
					
					// A max age of zero or less turns the check off. With max age 86400000 and a
					// stored timestamp 90000000 ms old, the age exceeds the limit and the result
					// is STALE. A timestamp in the future gives a negative age and is also STALE.
					if ((0 < maxAgeInMilliseconds) && ((0 > ageInMilliseconds) || (ageInMilliseconds > maxAgeInMilliseconds)))
						setStatus(PlaylistStatus.STALE);
					else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			
			catch (FileNotFoundException fnfe) { setStatus(PlaylistStatus.NOT_FOUND); }
			
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has ever been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.welviro.ringtonesmotorola.Audio275505.PlaylistManager", MODE_PRIVATE);
		
		if ((null != sharedPreferences) && sharedPreferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	/**
	 * A null playlist, or a null or empty filename, skips the loader and goes straight to
	 * ERROR_SAVING. The error broadcast carries the filename only if it is non-null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean failed = (null == playlist) || (null == filename) || "".equals(filename);
		
		if (!failed) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
		
			if (null != loader) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent intent = new Intent();
					intent.setAction("com.welviro.ringtonesmotorola.Audio275505.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
				}
				
				catch (IOException ioe) {
					ioe.printStackTrace(); //-- Drop through to the "failed" logic below.
					failed = true;
				}
			}
		}
		
		if (failed) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Commits rather than applies, so the write is finished before later steps or other readers
	 * check the status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences("com.welviro.ringtonesmotorola.Audio275505.PlaylistManager", MODE_PRIVATE);
		
		if (null != sharedPreferences) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
		
			if (null != editor) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra is taken from the field, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent intent = new Intent();
		intent.setAction("com.welviro.ringtonesmotorola.Audio275505.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.STATUS", status.name());
		if (null != filename) intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", filename);
		if (null != playlist_id) intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
		sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) { return readStatus(contextWrapper) == PlaylistStatus.EXPANDING; }
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since an expand can end in a
	 * save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() { super.onCreate(); }

	@Override
	public void onDestroy() {
		// A save in progress is left to run. Otherwise a pending or running loader is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((null != loader) && (loader.isPending() || loader.isRunning())) loader.cancelReason = Playlist.PlaylistLoader.LoaderCancelReason.CANCELLED;
		}
		
		// The expander is cancelled even while a save is in progress.
		if ((null != expander) && (expander.isPending() || expander.isRunning())) expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			
			if ("com.welviro.ringtonesmotorola.Audio275505.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME");
				// The default max age is 86400000 ms, which is 24 hours.
				long maxAgeInMilliseconds = intent.getLongExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if ((null != filename) && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
					
					// Cancellation is checked before the result is looked at, so a playlist that
					// loaded fine is still dropped if CANCEL arrived meanwhile. A cancelled
					// expander left over from an earlier request also counts.
					if (cancelled || ((null != loader) && loader.isCancelled()) || ((null != expander) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					
					else if (null != playlist) {
						if (null != playlist) {
							Intent finished = new Intent();
							finished.setAction("com.welviro.ringtonesmotorola.Audio275505.PlaylistManager.broadcast.PLAYLIST_LOADED");
							finished.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast is sent, so
							// receivers find the new one.
							currentPlaylist = playlist;
							finished.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(finished);
						}
					}
					
					else {
						Intent failed = new Intent();
						failed.setAction("com.welviro.ringtonesmotorola.Audio275505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						failed.addCategory(Intent.CATEGORY_DEFAULT);
						// STATUS is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the
						// loader failed without throwing.
						failed.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.STATUS", status.name());
						failed.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(failed);
					}
				}
				
				else {
					// A missing filename is reported with no FILENAME extra when it is null.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			
			else if ("com.welviro.ringtonesmotorola.Audio275505.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = ((null == currentPlaylist) ? null : currentPlaylist);
				
				if (null != playlist) {
					Playlist expandedPlaylist = null;
					final String playlist_id = playlist.id;
					// Each resource id defaults to 0 when the extra is absent.
					final int files_res_id = intent.getIntExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titles_res_id = intent.getIntExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptions_res_id = intent.getIntExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int track_types_res_id = intent.getIntExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty check, so the save still runs and
					// savePlaylist reports ERROR_SAVING.
					final boolean after_expanding = !"".equals(filename) && intent.getBooleanExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					
					else {
						Resources resources = getResources();
						
						if (null != resources) {
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							// Catches a CANCEL that arrived between the check above and the
							// creation of the expander.
							if (cancelled) expander.cancel();
						
							if (expander != null) {
								final String[] files = resources.getStringArray(files_res_id);
								final String[] titles = resources.getStringArray(titles_res_id);
								final String[] descriptions = resources.getStringArray(descriptions_res_id);
								final String[] track_types = resources.getStringArray(track_types_res_id);
								// Only the metadata is copied from the old playlist; the tracks
								// come from the resources alone.
								expander.description = playlist.description;
								expander.version = playlist.version;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, track_types).build();
							}
						}
					}
					
					if (PlaylistStatus.CANCELLED_EXPANDING == status) {
						// The cancel was already reported above.
					}
					
					else if ((null != expander) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					}
					
					else if (null == expandedPlaylist) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
					
					else {
						setStatus(PlaylistStatus.EXPANDED);
						if (null != expandedPlaylist) {
							Intent intent2 = new Intent();
							intent2.setAction("com.welviro.ringtonesmotorola.Audio275505.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, so receivers see the expanded playlist.
							currentPlaylist = expandedPlaylist;
							intent2.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(intent2);
						}
						
						// Status then moves from EXPANDED to SAVING and ends at SAVED or
						// ERROR_SAVING.
						if (after_expanding) savePlaylist(expandedPlaylist, filename);
					}
				}
				
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			
			else if ("com.welviro.ringtonesmotorola.Audio275505.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again only if its inputs are valid; otherwise it goes
				// straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = (null == currentPlaylist) ? null : currentPlaylist;
				final String filename = intent.getStringExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
			
			else if ("com.welviro.ringtonesmotorola.Audio275505.PlaylistManager.action.CANCEL".equals(action)) {
				//-- Don't need to do anything here... the check for `if cancelled' above in the IntentService loop
				//-- will prevent taking any action in the service.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			final String action = intent.getAction();
			
			if ("com.welviro.ringtonesmotorola.Audio275505.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (null != loader) loader.cancelReason = Playlist.PlaylistLoader.LoaderCancelReason.CANCELLED;
				if (null != expander) expander.cancel();
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
