/*
 * Background service that loads, expands and saves one shared playlist and reports each outcome by
 * broadcast. LOAD, EXPAND and SAVE intents run one at a time on the worker thread in
 * onHandleIntent, and all of them go through the static currentPlaylist: LOAD sets it, EXPAND
 * reads it as a template and replaces it, and SAVE writes it out, so EXPAND and SAVE need an
 * earlier LOAD or setCurrentPlaylist. Every status change is also stored in private
 * SharedPreferences, so other components can read it through the static helpers without a service
 * instance. CANCEL is handled on the main thread in onStartCommand, which reaches the running
 * loader and expander through the volatile fields.
 */
package com.welviro.ringtonesmotorola;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio275501_PlaylistManager extends IntentService {
	/**
	 * Written by onStartCommand on the main thread and read on the worker thread; it is only ever
	 * set to true, so it stays set for the rest of this instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status;
	
	/**
	 * Static, so the playlist outlives a single service instance and is shared with other classes
	 * through the getter and setter.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public Audio275501_PlaylistManager() {
		super("Audio275501_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Returns a playlist only when the load neither fails nor is cancelled and the file is fresh;
	 * otherwise it returns null with a status that explains why. A maxAge of 0 or less turns the
	 * age check off, and a timestamp in the future counts as stale. For example, with maxAge
	 * 86,400,000 and a file saved 25 hours ago, the age is 90,000,000, so the result is STALE and
	 * null.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				// A failed or cancelled load leaves the caller's LOADING status unchanged.
				if (!(loader.isCancelled() || loader.hasFailed())) {
					long age = now - loader.timestamp;
					
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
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
	 * Gives UNKNOWN when no status has been stored yet; valueOf throws if the stored text is not
	 * an enum name.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
	    SharedPreferences prefs = context.getSharedPreferences("com.welviro.ringtonesmotorola.Audio275501.PlaylistManager", MODE_PRIVATE);
	    if (prefs != null && prefs.contains("STATUS")) {
	    	result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	    }
	    return result;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Sets ERROR_SAVING and broadcasts the error when the playlist is null, the filename is null
	 * or empty, or the save throws. Only a completed save sets SAVED and sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean done = false;
		Intent intent;
		
		if (playlist != null && fileName != null && !"".equals((fileName))) {
			setStatus(PlaylistStatus.SAVING);

	    	loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);

					setStatus(PlaylistStatus.SAVED);
					
			        intent = new Intent();
			        intent.setAction("com.welviro.ringtonesmotorola.Audio275501.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(intent);
					
					done = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else {
				return;
			}
		}
		
		if (!done) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * Uses commit rather than apply, so the status is written before this returns and static
	 * readers see it at once. The field copy supplies the STATUS extra in broadcasts.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		SharedPreferences.Editor editor;
		
		status = newStatus;
	    SharedPreferences prefs = getSharedPreferences("com.welviro.ringtonesmotorola.Audio275501.PlaylistManager", MODE_PRIVATE);
	    if (prefs != null) {
	        editor = prefs.edit();
	        if (editor != null) {
	        	editor.putString("STATUS", newStatus.name());
		        editor.commit();
	        }
	    }
	}
	
	/**
	 * Sends the current status name, so every caller sets the status before calling this.
	 */
	private void broadcastError(String fileName, String playlistID) {
		Intent intent;
		
        intent = new Intent();
        intent.setAction("com.welviro.ringtonesmotorola.Audio275501.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistID != null) {
			intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		sendBroadcast(intent);
	}
	
	/**
	 * These helpers report the last stored status, which stays in preferences after the service
	 * has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStoredStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStoredStatus(context);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStoredStatus(context);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
	    super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// While a save is running, the loader is not given the SERVICE_STOPPED reason.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.cancelReason = Playlist.PlaylistLoader.LoaderCancelReason.SERVICE_STOPPED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Unknown actions and a null intent do nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		String filename, playlistID;
		long maxAge;
		int filesResID, titlesResID, descriptionsResID, trackTypesResID;
		String[] tracks, titles, descriptions, trackTypes;
		Playlist templatePlaylist = null;
		Playlist playlist = null;
		Intent outIntent;
		boolean saveAfterExpand = false;
		
		if (intent != null) {
			action = intent.getAction();
			if ("com.welviro.ringtonesmotorola.Audio275501.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				filename = intent.getStringExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME");
				// The default is one day, 86,400,000 ms.
				maxAge = intent.getLongExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				
					// Cancellation is checked first, so a cancelled request reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
	                        outIntent = new Intent();
	                        outIntent.setAction("com.welviro.ringtonesmotorola.Audio275501.PlaylistManager.broadcast.PLAYLIST_LOADED");
							outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    currentPlaylist = playlist;
							outIntent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(outIntent);
						}
					}
					else {
						// The STATUS extra carries STALE, NOT_FOUND, ERROR_LOADING or the
						// unchanged LOADING, so receivers can tell why nothing was loaded.
						outIntent = new Intent();
						outIntent.setAction("com.welviro.ringtonesmotorola.Audio275501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);
						outIntent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.STATUS", status.name());
						outIntent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(outIntent);
					}
				}
				else {
					// A null or empty filename never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.welviro.ringtonesmotorola.Audio275501.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// The template must already be in currentPlaylist; without it the request ends
				// with ERROR_EXPANDING and no playlist ID.
				templatePlaylist = currentPlaylist;
				if (templatePlaylist != null) {
					playlistID = templatePlaylist.id;
					// All four arrays are needed; a missing extra leaves 0, and getStringArray
					// throws Resources.NotFoundException for that ID.
					filesResID = intent.getIntExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResID = intent.getIntExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResID = intent.getIntExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResID = intent.getIntExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					filename = intent.getStringExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME");
					// A null filename still passes the empty check, so a requested save then goes
					// to savePlaylist with null and ends in ERROR_SAVING.
					saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// When a cancel arrives before building starts, the template is dropped so no
					// expander is made.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templatePlaylist.id);
						templatePlaylist = null;
					}
					
					if (templatePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
	    					expander = new Playlist.PlaylistBuilder(templatePlaylist.id, templatePlaylist.name);
	    					// This covers a cancel that arrives while the expander is being
	    					// created.
	    					if (cancelled) expander.cancel();
							if (expander != null) {
		    					tracks = res.getStringArray(filesResID);
		                        titles = res.getStringArray(titlesResID);
		                        descriptions = res.getStringArray(descriptionsResID);
		                        trackTypes = res.getStringArray(trackTypesResID);
								
		                        // The constructor takes only id and name, so the remaining
		                        // metadata is copied from the template here.
		                        expander.category = templatePlaylist.category;
		                        expander.author = templatePlaylist.author;
		                        expander.description = templatePlaylist.description;
		                        expander.version = templatePlaylist.version;
		                        playlist = expander.addTracks(tracks, titles, descriptions, trackTypes).build();
		                    }
						}
					}
					
					// Cancellation takes precedence over a built playlist.
					if (expander != null && expander.isCancelled()) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlistID);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null) {
	                        outIntent = new Intent();
	                        outIntent.setAction("com.welviro.ringtonesmotorola.Audio275501.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    // The expanded playlist replaces the template, so a later SAVE writes
		                    // the expanded version.
		                    currentPlaylist = playlist;
							outIntent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(outIntent);
						}
						// The save runs only after PLAYLIST_EXPANDED has been sent, and it reports
						// its own result.
						if (saveAfterExpand) {
							savePlaylist(playlist, filename);
						}
					}
					else if (templatePlaylist != null) {
	    				setStatus(PlaylistStatus.ERROR_EXPANDING);
	    				broadcastError(null, playlistID);
					}
				}
				else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, null);
				}
			}
			else if ("com.welviro.ringtonesmotorola.Audio275501.PlaylistManager.action.SAVE".equals(action)) {
				// An invalid filename or empty currentPlaylist then turns this into ERROR_SAVING
				// inside savePlaylist.
				setStatus(PlaylistStatus.SAVING);

    			filename = intent.getStringExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME");
    			savePlaylist(currentPlaylist, filename);
			}
			else if ("com.welviro.ringtonesmotorola.Audio275501.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
		
		return;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		String action;

		if (intent != null) {
			action = intent.getAction();
			if ("com.welviro.ringtonesmotorola.Audio275501.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelReason = Playlist.PlaylistLoader.LoaderCancelReason.SERVICE_STOPPED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
	    
	    return super.onStartCommand(intent, flags, startID);
	}
}
