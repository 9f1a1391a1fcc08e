/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. The static loadedPlaylist carries results between
 * requests: LOAD fills it, EXPAND reads it as a shell and replaces it with the full track list,
 * and SAVE writes it out, so EXPAND and SAVE need an earlier successful LOAD or a
 * setLoadedPlaylist call. Every status change is stored in SharedPreferences, so other components
 * can poll it through the static is... helpers. CANCEL is caught in onStartCommand on the main
 * thread, where it can flag the task that onHandleIntent is running.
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

public class Audio275508_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives a single service instance; it is replaced only after a load or expand
	 * that succeeds without being cancelled.
	 */
	private static Playlist loadedPlaylist = null;

	/**
	 * In-memory copy of the last status; broadcastError reads this copy rather than the stored
	 * preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because these tasks are assigned on the worker thread and read in onStartCommand
	 * and onDestroy on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoadTask;
	private volatile Playlist.PlaylistBuilder playlistExpandTask;

	/**
	 * Set by CANCEL and never cleared here, so every later request handled by this instance takes
	 * its cancelled path.
	 */
	private volatile boolean cancelled = false;

	public Audio275508_PlaylistManager() {
		super("Audio275508_PlaylistManager");
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist (Playlist pl) {
		loadedPlaylist = pl;
	}

	/**
	 * A missing preference file or key gives UNKNOWN, and valueOf throws if the stored string is
	 * not a constant name.
	 */
	static PlaylistStatus getStatus (ContextWrapper w) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = w.getSharedPreferences("com.welviro.ringtonesmotorola.Audio275508.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper w) {
		return getStatus(w) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper w) {
		PlaylistStatus s = getStatus(w);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper w) {
		PlaylistStatus s = getStatus(w);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The load task is left alone while SAVING, because savePlaylist reuses playlistLoadTask
		// to write the file.
		if (status != PlaylistStatus.SAVING && playlistLoadTask != null && 
			(playlistLoadTask.isPending() || playlistLoadTask.isRunning())) { 
			playlistLoadTask.cancelReason = Playlist.PlaylistLoader.LoaderCancelReason.CANCELLED;
		}
		if (playlistExpandTask != null && (playlistExpandTask.isRunning() || playlistExpandTask.isPending())) {
			playlistExpandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.welviro.ringtonesmotorola.Audio275508.PlaylistManager.action.LOAD".equals(action)) {
				// LOAD

				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, which is 24 × 60 × 60 × 1000, one day.
				long maxAgeMillis = intent.getLongExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist newPl = null;
				if (filename != null && !"".equals(filename)) {
					newPl = loadPlaylist(filename, maxAgeMillis);

					// Cancellation is checked after the load and wins over a result, so a playlist
					// read just before CANCEL is dropped and loadedPlaylist stays unchanged.
					if (cancelled || (playlistLoadTask != null && playlistLoadTask.isCancelled())
							|| (playlistExpandTask != null && playlistExpandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (newPl != null) {
						Intent i = new Intent();
						i.setAction("com.welviro.ringtonesmotorola.Audio275508.PlaylistManager.broadcast.PLAYLIST_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = newPl;
						i.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(i);
					} else if (newPl == null) {
						Intent i = new Intent();
						i.setAction("com.welviro.ringtonesmotorola.Audio275508.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(i);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.welviro.ringtonesmotorola.Audio275508.PlaylistManager.action.EXPAND".equals(action)) {
				// EXPAND
				setStatus(PlaylistStatus.EXPANDING);
				Playlist shellPlaylist = loadedPlaylist;
				if (shellPlaylist != null) {
					String plid = shellPlaylist.id;
					// The resource IDs default to 0, which getStringArray cannot resolve, so an
					// EXPAND intent must carry all four.
					int filesResId = intent.getIntExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME");
					// A null fileName still lets save be true, and savePlaylist then rejects it
					// with ERROR_SAVING.
					boolean save = !"".equals(fileName) && intent.getBooleanExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist fullPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, shellPlaylist.id);
					} else if (shellPlaylist != null) {

						Resources res = getResources();
						if (res != null) {
							playlistExpandTask = new Playlist.PlaylistBuilder(shellPlaylist.id, shellPlaylist.name);
							// Checked again because a CANCEL that arrived before this builder
							// existed had no task to cancel.
							if (cancelled) playlistExpandTask.cancel();
							if (playlistExpandTask != null) {

								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] types = res.getStringArray(typesResId);

								// Only the tracks come from resources; these fields are copied
								// from the shell so the full playlist keeps them.
								playlistExpandTask.description = shellPlaylist.description;
								playlistExpandTask.category = shellPlaylist.category;
								playlistExpandTask.author = shellPlaylist.author;
								playlistExpandTask.version = shellPlaylist.version;

								fullPlaylist = playlistExpandTask.addTracks(files, titles, descriptions, types).build();
							}
						}
					}

					// As with LOAD, cancellation wins over a built playlist, and the shell stays
					// in loadedPlaylist.
					if (playlistExpandTask != null && playlistExpandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plid);
					} else if (fullPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (fullPlaylist != null) {
							Intent i = new Intent();
							i.setAction("com.welviro.ringtonesmotorola.Audio275508.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded broadcast goes out before any save, so receivers may
							// then see PLAYLIST_SAVED or ERROR as well.
							loadedPlaylist = fullPlaylist;
							i.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.PLAYLIST_ID", fullPlaylist.id);
							sendBroadcast(i);
						}

						if (save) {
							savePlaylist(fullPlaylist, fileName);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plid);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.welviro.ringtonesmotorola.Audio275508.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME");
				// With no playlist loaded this ends in ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if ("com.welviro.ringtonesmotorola.Audio275508.PlaylistManager.action.CANCEL".equals(action)) {
				// CANCEL is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread while onHandleIntent may still be busy, so it flags
			// both tasks directly.
			if ("com.welviro.ringtonesmotorola.Audio275508.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoadTask != null) {
					playlistLoadTask.cancelReason = Playlist.PlaylistLoader.LoaderCancelReason.CANCELLED;
				}
				if (playlistExpandTask != null) {
					playlistExpandTask.cancel();
				}
				stopSelf();
			}
		}
		// CANCEL is still passed to super and queued, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	// SAVE

	private void savePlaylist (Playlist pl, String fileName) {
		if (pl != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so onDestroy and CANCEL can reach the task during the save.
			playlistLoadTask = new Playlist.PlaylistLoader(pl);
			if (playlistLoadTask == null) {
				return;
			}
			try {
				playlistLoadTask.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				
				Intent i = new Intent();
				i.setAction("com.welviro.ringtonesmotorola.Audio275508.PlaylistManager.broadcast.PLAYLIST_SAVED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(i);

				return;

			} catch (IOException e) {
				e.printStackTrace();
			}
			// Reached only after an IOException, because the success path returns early.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);			
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Returns a playlist only when the file loads and is fresh; otherwise it returns null, with
	 * status set to STALE, NOT_FOUND or ERROR_LOADING, or left at its previous value.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist pl = null;
		playlistLoadTask = new Playlist.PlaylistLoader();
		if (playlistLoadTask != null) {
			try {
				// Taken before the load, so the time spent reading does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				playlistLoadTask.load(this, filename);
				if (!playlistLoadTask.isCancelled() && !playlistLoadTask.hasFailed()) {
					long ageMillis = now - playlistLoadTask.timestamp;
					// stale when modified in the future or older than a positive max age
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						pl = playlistLoadTask.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to be told apart.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences("com.welviro.ringtonesmotorola.Audio275508.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", newStatus.name());
				// commit writes synchronously, so getStatus called from another component right
				// after sees the new value.
				edit.commit();
			}
		}
	}

	/**
	 * Filename and playlist id are added only when non-null, so receivers must treat both extras
	 * as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.welviro.ringtonesmotorola.Audio275508.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) i.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) i.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(i);
	}
}
