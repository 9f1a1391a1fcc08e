/*
 * Keeps a map of audio items keyed by source URI and drives their life cycle as an Android
 * service. Downloads go to FileDownloader, deletions to FileDeleteTask, and writing and reading
 * the map to AudioCacheSaver and AudioCacheLoader. Their results come back as broadcasts to three
 * inner receivers registered in onCreate. These receivers update item state in the map and send
 * AudioCache-level broadcasts. The saving, loading, loaded and pending file name fields sequence a
 * switch of cache file: requestCacheFile saves the loaded file first, and the saver receiver then
 * starts the queued load. Every status change reported by the map is broadcast and then passed to
 * an optional outside listener.
 */
package com.welviro.ringtonesmotorola;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.welviro.ringtonesmotorola.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/*
 * Holds the audio cache map and coordinates downloading, deleting, saving and loading
 * of cached files through helper services and broadcasts.
 */

public class AudioCacheService extends Service implements CacheBinding {
	
	/**
	 * Default file name for SAVE_CACHE and LOAD_CACHE when the intent carries no file name or an
	 * empty one.
	 */
	private static final String FILENAME_URISMAP = "com.welviro.ringtonesmotorola_cache.dat";
	
	private boolean saving;
	/**
	 * Name of the file whose save is in flight, or empty. It makes saveCache drop a second request
	 * for the same file, and it makes the saver receiver ignore broadcasts about other files.
	 */
	private String savingFileName;
	
	private boolean loading;
	/**
	 * Name of the file whose load is in flight, or empty; the loader receiver ignores results for
	 * any other name.
	 */
	private String loadingFileName;
	/**
	 * Last file that finished loading; it stays empty until the first LOADED broadcast.
	 * requestCacheFile and onDestroy save to this name.
	 */
	private String loadedFileName = "";
	/**
	 * File queued by requestCacheFile while the loaded file is being saved; empty means nothing is
	 * queued.
	 */
	private String pendingFileName = "";
	
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	
	/**
	 * Starts as a fresh map and is replaced wholesale by the instance delivered in a LOADED
	 * broadcast. onDestroy sets it to null, which is why the delegating methods below check it.
	 */
	private CacheBinding cacheStore = new AudioCacheMap();
	/**
	 * Outside callback that receives each status change after it has been broadcast; it may be
	 * null.
	 */
	private CacheListener listener;
	private final Handler handler = new Handler();
	
	/*
	 * Registers a receiver that only takes broadcasts sent from within this application.
	 */
	
	private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
		// On Android 13 and later, RECEIVER_NOT_EXPORTED stops other apps from delivering to these
		// receivers. Earlier versions lack the flag, so the two-argument form is used there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}
	
	/*
	 * Saves the cache map to the given file through a background service.
	 */
	
	private void saveCache(final String filename) {
		if (filename != null && filename.length() > 0) {
			// Once the saver answers, savingFileName is reset to empty, so a later save of the
			// same name goes through again. The cast assumes the store is an AudioCacheMap, which
			// travels to the saver as a parcelable extra.
			if (cacheStore != null && !filename.equals(savingFileName)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				intent.putExtra("com.welviro.ringtonesmotorola.extra.AUDIO_CACHE", (AudioCacheMap)cacheStore);
				intent.putExtra("com.welviro.ringtonesmotorola.extra.FILENAME", filename);
				saving = true;
				savingFileName = filename;
				startService(intent);
			}
		}
	}
	
	/**
	 * The getters delegate to the map and return neutral fallbacks when cacheStore is null: an
	 * empty item, an empty string, false or NONE.
	 */
	@Override
	public final CacheItem getItem(final String fromUri) {
		return (cacheStore != null)? cacheStore.getItem(fromUri) : CacheItem.empty();
	}
	
	@Override
	public final String getCacheDirectory() {
		return (cacheStore != null)? cacheStore.getCacheDirectory() : "";
	}
	
	@Override
	public final void setListener(final CacheListener listener) {
		this.listener = listener;
	}

	/**
	 * The setters delegate to the map and quietly do nothing when cacheStore is null.
	 */
	@Override
	public final void setItemProgress(final String fromUri, final int progress) {
		if (cacheStore != null)
			cacheStore.setItemProgress(fromUri, progress);
	}
	
	@Override
	public final void setItemProgressStatus(final String fromUri, final int progress, final CacheState status) {
		if (cacheStore != null)
			cacheStore.setItemProgressStatus(fromUri, progress, status);
	}
	
	@Override
	public final void setItemStatus(final String fromUri, final CacheState status) {
		if (cacheStore != null)
			cacheStore.setItemStatus(fromUri, status);
	}
	
	@Override
	public final void setItemPath(final String fromUri, final String toPath) {
		if (cacheStore != null)
			cacheStore.setItemPath(fromUri, toPath);
	}
	
	@Override
	public final void setItemCached(final String fromUri, final boolean setCached) {
		if (cacheStore != null)
			cacheStore.setItemCached(fromUri, setCached);
	}
	
	@Override
	public final boolean hasItem(final String fromUri) {
		return (cacheStore != null)? cacheStore.hasItem(fromUri) : false;
	}
	
	@Override
	public final boolean isCached(final String fromUri) {
		return (cacheStore != null)? cacheStore.isCached(fromUri) : false;
	}
	
	@Override
	public final CacheState getStatus(final String fromUri) {
		return (cacheStore != null)? cacheStore.getStatus(fromUri) : CacheState.NONE;
	}
	
	@Override
	public final String getFilePath(final String fromUri) {
		return (cacheStore != null)? cacheStore.getFilePath(fromUri) : "";
	}
	
	@Override
	public final String getDisplayName(final String fromUri) {
		return (cacheStore != null)? cacheStore.getDisplayName(fromUri) : "";
	}
	
	@Override
	public final String assignFilePath(final String fromUri) {
		return (cacheStore != null)? cacheStore.assignFilePath(fromUri) : "";
	}
	
	/**
	 * Sent with an empty FILE extra, so receivers cannot tell which request failed.
	 */
	final void broadcastError() {
		// Something went wrong, we can't proceed with this request.
		
		Intent intent = new Intent();
		
		intent.setAction("com.welviro.ringtonesmotorola.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.welviro.ringtonesmotorola.extra.FILE", "");
		sendBroadcast(intent);
	}
	
	/**
	 * Carries the name under FILENAME, whereas the error broadcast uses FILE.
	 */
	final void broadcastCancelled(final String fromFile) {
		// The request was cancelled.
		
		Intent intent = new Intent();
		
		intent.setAction("com.welviro.ringtonesmotorola.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.welviro.ringtonesmotorola.extra.FILENAME", fromFile);
		sendBroadcast(intent);
	}
	
	final void broadcastStatusChange(final String fromUri, final CacheState status) {
		final Intent intent = new Intent();
		
		intent.setAction("com.welviro.ringtonesmotorola.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as the enum constant's name, not as its ordinal.
		intent.putExtra("com.welviro.ringtonesmotorola.extra.STATUS", status.name());
		intent.putExtra("com.welviro.ringtonesmotorola.extra.FILE", fromUri);
		sendBroadcast(intent);
	}
	
	
	/*
	 * Loads the cache map from the given file through a background service.
	 */
	
	final void loadCache(final String filename) {
		if (filename != null && filename.length() > 0) {
			// A repeated request for the file already loading is dropped; the loader receiver
			// resets loadingFileName when the load ends.
			if (cacheStore != null && !filename.equals(loadingFileName)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.welviro.ringtonesmotorola.extra.FILENAME", filename);
				loading = true;
				loadingFileName = filename;
				startService(intent);
				
				// If this is the load queued by requestCacheFile, the queue is cleared so the
				// saver receiver does not start it a second time.
				if (filename.equals(pendingFileName))
					pendingFileName = "";
			}
		}
	}
	
	/*
	 * Switches to another cache file: saves the loaded one first and loads the requested one afterwards.
	 */
	
	public final void requestCacheFile(final String filename) {
		// Three cases apply. If nothing is loaded yet, the file loads at once. If a different file
		// is loaded, the request is queued and the loaded file is saved first. If the same file is
		// requested, any queued switch is dropped. Example: with "a.dat" loaded, a request for
		// "b.dat" sets pending to "b.dat" and saves "a.dat"; the SAVED, CANCELLED or ERROR reply
		// for "a.dat" then calls loadCache("b.dat").
		if (filename.length() > 0) {
			if (loadedFileName == null || loadedFileName.length() == 0) {
				loadCache(filename);
			} else if (!filename.equals(loadedFileName)) {
				pendingFileName = filename; // Queue this request.
				saveCache(loadedFileName); // Save this cache, start loading when done.
			} else {
				pendingFileName = ""; // Already loaded!
			}
		}
	}
	
	/*
	 * Cancels a running download.
	 */
	
	public final void cancelDownload(final String fromUri) {
		if (cacheStore != null && fromUri != null && fromUri.length() > 0) {
			// A cancel is sent only for an item in DOWNLOADING. Items still QUEUED, and items in
			// any other state, are left untouched.
			final CacheState cacheStatus = cacheStore.getStatus(fromUri);
			
			if (cacheStatus == CacheState.QUEUED) {
				return;
			}
			
			if (cacheStatus != CacheState.DOWNLOADING)
				return;
			
			// The resulting CANCELLED broadcast from FileDownloader is what moves the item to
			// CANCELLED, in FileDownloaderReceiver.
			Intent intent = new Intent("com.welviro.ringtonesmotorola.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.welviro.ringtonesmotorola.extra.FROM_URI", fromUri);
			
			startService(intent);
		}
	}
	
	/*
	 * Downloads an audio file to the cache.
	 */
	
	public final boolean downloadFile(final String fromUri, final boolean overwriteExisting, final boolean playAutomatically) {
		// Returns false for a null or empty URI, a null store, or a disabled cache when no usable
		// cached copy exists. Returns true when a copy is reused or a download is started.
		if (cacheStore != null && fromUri != null && fromUri.length() > 0) {
			// Don't overwrite existing files unless explicitly stated.
			
			if (overwriteExisting == false) {
				if (cacheStore.isCached(fromUri)) {
					final String toPath = cacheStore.getFilePath(fromUri);
					File file = new File(toPath);
					
					// The cached flag alone is not enough: if the file has vanished from disk, the
					// code falls through and downloads it again.
					if (file.exists()) {
						cacheStore.setItemStatus(fromUri, CacheState.READY);
						
						Intent intent = new Intent();
						
						intent.setAction("com.welviro.ringtonesmotorola.AudioCache.broadcast.ALREADY_IN_CACHE");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("com.welviro.ringtonesmotorola.extra.FROM_URI", fromUri);
						intent.putExtra("com.welviro.ringtonesmotorola.extra.TO_PATH", toPath);
						intent.putExtra("com.welviro.ringtonesmotorola.extra.AUTOPLAY", playAutomatically);
						sendBroadcast(intent);
						
						return true;
					}
				}
			}
		
			if (CacheSettings.isCacheEnabled()) {
				// The item is only QUEUED here; it becomes DOWNLOADING when FileDownloader
				// broadcasts DOWNLOADING.
				cacheStore.setItemStatus(fromUri, CacheState.QUEUED);
				
				File path = new File(cacheStore.getCacheDirectory());
				// The result of mkdirs is not checked, and an existing directory is fine.
				path.mkdirs(); // Ensure we have a valid directory to save to.
				
				final String filePath = cacheStore.assignFilePath(fromUri);
				// The assigned path is stored in the map first and then read back for the TO_PATH
				// extra, so the downloader and the map agree on the path.
				cacheStore.setItemPath(fromUri, filePath);
				
				Intent intent = new Intent(this, FileDownloader.class);
				
				intent.putExtra("com.welviro.ringtonesmotorola.extra.FROM_URI", fromUri);
				intent.putExtra("com.welviro.ringtonesmotorola.extra.TO_PATH", cacheStore.getFilePath(fromUri));
				intent.putExtra("com.welviro.ringtonesmotorola.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.welviro.ringtonesmotorola.extra.AUTOPLAY", playAutomatically);
				intent.putExtra("com.welviro.ringtonesmotorola.extra.OVERWRITE", false);
				
				ArrayList<String> unnaceptableMimes = new ArrayList<String>();
				unnaceptableMimes.add("text/html");
				
				intent.putStringArrayListExtra("com.welviro.ringtonesmotorola.extra.UNACCEPTABLE_MIME_TYPES", unnaceptableMimes);
				
				startService(intent);
				
				return true;
			}
		}
		
		return false;
	}
	
	/*
	 * Deletes a file from the cache.
	 */
	
	public final boolean deleteCachedFile(final String fromUri) {
		// A true result means the cached entry was handled, not that the file is gone. Deletion on
		// disk runs asynchronously, and true is returned even when the stored path is empty. False
		// means a bad URI, a disabled cache, or an item that is not cached.
		if (cacheStore != null && fromUri != null && fromUri.length() > 0) {
			if (CacheSettings.isCacheEnabled()) {
				if (cacheStore.isCached(fromUri)) {
					final String filePath = cacheStore.getFilePath(fromUri);
					
					if (filePath != null && filePath.length() > 0) {
						File file = new File(filePath);
						
						if (file.exists()) {
							// On success the item becomes uncached and READY, and DELETED is
							// broadcast. On failure an ERROR broadcast carries a localized message
							// under ERROR_MESSAGE and the URI under FILE.
							new FileDeleteTask(new FileDeleteTask.DeleteListener() {
								@Override
								public final void onResult(final boolean success) {
									if (success) {
										cacheStore.setItemCached(fromUri, false);
										cacheStore.setItemStatus(fromUri, CacheState.READY);
										
										Intent intent = new Intent();
										intent.setAction("com.welviro.ringtonesmotorola.AudioCache.broadcast.DELETED");
										intent.addCategory(Intent.CATEGORY_DEFAULT);
										intent.putExtra("com.welviro.ringtonesmotorola.extra.FROM_URI", fromUri);
										intent.putExtra("com.welviro.ringtonesmotorola.extra.TO_PATH", filePath);
										sendBroadcast(intent);
									} else {
										final String message = getString(R.string.unable_to_delete_file, filePath);
										Intent intent = new Intent();
										intent.setAction("com.welviro.ringtonesmotorola.AudioCache.broadcast.ERROR");
										intent.addCategory(Intent.CATEGORY_DEFAULT);
										intent.putExtra("com.welviro.ringtonesmotorola.extra.ERROR_MESSAGE", message);
										intent.putExtra("com.welviro.ringtonesmotorola.extra.FILE", fromUri);
										sendBroadcast(intent);
									}
								}
							}).execute(filePath);
						} else {
							// The file is already missing, so only the map is corrected and no
							// broadcast is sent.
							cacheStore.setItemCached(fromUri, false);
							cacheStore.setItemStatus(fromUri, CacheState.READY);
						}
					} // if filePath is not empty
					
					return true;
				} // if fromUri is cached
			} // if cache is enabled
		} // if we have a valid fromUri
		
		return false;
	}
	
	/**
	 * All three outcomes act only for the file in savingFileName. Each one clears the saving state
	 * and then starts any queued load, so a switch of cache file goes ahead even after a cancelled
	 * or failed save.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if ("com.welviro.ringtonesmotorola.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("com.welviro.ringtonesmotorola.extra.FILENAME");
				
				if (filename == null || !filename.equals(savingFileName)) {
					return;
				}
				
				Intent savedIntent = new Intent();
				
				savedIntent.setAction("com.welviro.ringtonesmotorola.AudioCache.broadcast.SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra("com.welviro.ringtonesmotorola.extra.FILENAME", filename);
				sendBroadcast(savedIntent);
				
				saving = false;
				savingFileName = "";
				
				// Starting the queued load here, after the saver has answered, is what completes a
				// switch begun in requestCacheFile.
				if (pendingFileName != null && pendingFileName.length() > 0) {
					loadCache(pendingFileName);
					// loadCache clears the queue itself when it starts that file. This reset also
					// covers the case where loadCache dropped the request because that file was
					// already loading.
					pendingFileName = "";
				}
			} else if ("com.welviro.ringtonesmotorola.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.welviro.ringtonesmotorola.extra.FILENAME");
				
				if (filename == null || !filename.equals(savingFileName)) {
					return;
				}
				
				broadcastCancelled(filename);
				
				saving = false;
				savingFileName = "";
				
				if (pendingFileName != null && pendingFileName.length() > 0) {
					loadCache(pendingFileName);
					pendingFileName = "";
				}
			} else if ("com.welviro.ringtonesmotorola.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.welviro.ringtonesmotorola.extra.FILENAME");
				
				if (filename == null || !filename.equals(savingFileName)) {
					return;
				}
				
				broadcastError();
				
				saving = false;
				savingFileName = "";
				
				
				if (pendingFileName != null && pendingFileName.length() > 0) {
					loadCache(pendingFileName);
					pendingFileName = "";
				}
			}
		}
	}
	
	/**
	 * All three outcomes act only for the file in loadingFileName. Only LOADED changes
	 * loadedFileName and the map; a cancelled or failed load keeps the current map.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.welviro.ringtonesmotorola.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.welviro.ringtonesmotorola.extra.FILENAME");
				
				if (filename == null || !filename.equals(loadingFileName)) {
					return;
				}
				
				loadedFileName = filename;
				// The whole map is replaced by the one from the broadcast. The new map has no
				// listener yet, so the same forwarding listener as in onCreate is attached below.
				cacheStore = (AudioCacheMap) intent.getParcelableExtra("com.welviro.ringtonesmotorola.extra.AUDIO_CACHE");
				
				if (filename.equals(pendingFileName)) {
					pendingFileName = "";
				}
				
				cacheStore.setListener(new CacheListener() {
					@Override
					public final void onStatusChanged(final String fromUri, final CacheState status) {
						broadcastStatusChange(fromUri, status);
						
						if (listener != null) {
							listener.onStatusChanged(fromUri, status);
						}
					}
				});
				
				Intent loadedIntent = new Intent();
				
				loadedIntent.setAction("com.welviro.ringtonesmotorola.AudioCache.broadcast.LOADED");
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				loadedIntent.putExtra("com.welviro.ringtonesmotorola.extra.FILENAME", filename);
				sendBroadcast(loadedIntent);
				
				loading = false;
				loadingFileName = "";
			} else if ("com.welviro.ringtonesmotorola.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.welviro.ringtonesmotorola.extra.FILENAME");
				
				if (filename == null || !filename.equals(loadingFileName)) {
					return;
				}
				
				broadcastCancelled(filename);
				
				loading = false;
				loadingFileName = "";
			} else if ("com.welviro.ringtonesmotorola.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.welviro.ringtonesmotorola.extra.FILENAME");
				
				if (filename == null || !filename.equals(loadingFileName)) {
					return;
				}
				
				broadcastError();
				
				loading = false;
				loadingFileName = "";
			}
		}
	}
	
	// DOWNLOADER
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			// This is a separate if rather than else-if, but the actions differ, so at most one
			// branch runs per broadcast.
			if ("com.welviro.ringtonesmotorola.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.welviro.ringtonesmotorola.extra.FROM_URI");
				
				if (fromUri == null || fromUri.length() == 0)
					return;
				
				if (!cacheStore.hasItem(fromUri))
					return; // Ignore this error and move on.
				
				final String toPath = intent.getStringExtra("com.welviro.ringtonesmotorola.extra.TO_PATH");
				
				cacheStore.setItemStatus(fromUri, CacheState.DOWNLOADING);
				
				Intent downloadingIntent = new Intent();
				downloadingIntent.setAction("com.welviro.ringtonesmotorola.AudioCache.broadcast.DOWNLOADING");
				downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
				downloadingIntent.putExtra("com.welviro.ringtonesmotorola.extra.FROM_URI", fromUri);
				downloadingIntent.putExtra("com.welviro.ringtonesmotorola.extra.TO_PATH", toPath);
				sendBroadcast(downloadingIntent);
			}
			
			if ("com.welviro.ringtonesmotorola.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.welviro.ringtonesmotorola.extra.FROM_URI");
				
				if (fromUri == null || fromUri.length() == 0)
					return;
				
				if (!cacheStore.hasItem(fromUri))
					return; // Ignore this error and move on.
				
				final String toPath = intent.getStringExtra("com.welviro.ringtonesmotorola.extra.TO_PATH");
				
				cacheStore.setItemCached(fromUri, true);
				cacheStore.setItemStatus(fromUri, CacheState.DOWNLOADED);
				
				final boolean autoPlay = intent.getBooleanExtra("com.welviro.ringtonesmotorola.extra.AUTOPLAY", false);
				
				Intent downloadedIntent = new Intent();
				downloadedIntent.setAction("com.welviro.ringtonesmotorola.AudioCache.broadcast.DOWNLOADED");
				downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				downloadedIntent.putExtra("com.welviro.ringtonesmotorola.extra.FROM_URI", fromUri);
				downloadedIntent.putExtra("com.welviro.ringtonesmotorola.extra.TO_PATH", toPath);
				downloadedIntent.putExtra("com.welviro.ringtonesmotorola.extra.AUTOPLAY", autoPlay);
				sendBroadcast(downloadedIntent);
			} else if ("com.welviro.ringtonesmotorola.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.welviro.ringtonesmotorola.extra.FROM_URI");
				
				if (fromUri == null || fromUri.length() == 0)
					return;
				
				if (!cacheStore.hasItem(fromUri))
					return; // Ignore this error and move on.
				
				// Only the map status changes here; no AudioCache-level CANCELLED broadcast is
				// sent for downloads.
				cacheStore.setItemStatus(fromUri, CacheState.CANCELLED);
			} else if ("com.welviro.ringtonesmotorola.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.welviro.ringtonesmotorola.extra.FROM_URI");
				
				if (fromUri == null || fromUri.length() == 0)
					return;
				
				if (!cacheStore.hasItem(fromUri))
					return; // Ignore this error and move on.
				
				cacheStore.setItemStatus(fromUri, CacheState.ERROR);
				
				final String errorMessage = intent.getStringExtra("com.welviro.ringtonesmotorola.extra.ERROR_MESSAGE");
				
				// The downloader's message is forwarded in the FILE extra. Without a message, the
				// generic error with an empty FILE is sent.
				if (errorMessage != null && errorMessage.length() > 0) {
					Intent failedIntent = new Intent();
					failedIntent.setAction("com.welviro.ringtonesmotorola.AudioCache.broadcast.ERROR");
					failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					failedIntent.putExtra("com.welviro.ringtonesmotorola.extra.FILE", errorMessage);
					sendBroadcast(failedIntent);
				} else {
					broadcastError();
				}
			} // download error
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder wrapping this instance, so bound clients call the public
		// methods directly.
		final ServiceBinder<AudioCacheService> serviceBinder = new ServiceBinder<AudioCacheService>(this);
		return serviceBinder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again later.
		return true;
	}
	
	@Override
	public void onCreate() {
		// The field initializer already created a map; this replaces it only if it is null or the
		// shared EMPTY instance.
		if (cacheStore == null || cacheStore == AudioCacheMap.EMPTY) {
			cacheStore = new AudioCacheMap();
		}
		
		// Every status change in the map becomes a STATUS_CHANGE broadcast first and is then
		// passed to the outside listener, if one is set.
		cacheStore.setListener(new CacheListener() {
			@Override
			public final void onStatusChanged(final String fromUri, final CacheState status) {
				broadcastStatusChange(fromUri, status);
				
				if (listener != null) {
					listener.onStatusChanged(fromUri, status);
				}
			}
		});
		
		// Each receiver is created and registered only while its field is null; onDestroy
		// unregisters each one and sets it back to null.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.welviro.ringtonesmotorola.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.welviro.ringtonesmotorola.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.welviro.ringtonesmotorola.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.welviro.ringtonesmotorola.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, filter);
			}
		}
		
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.welviro.ringtonesmotorola.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.welviro.ringtonesmotorola.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.welviro.ringtonesmotorola.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				// The saving state is reset together with registering its receiver, so no stale
				// file name blocks the first save.
				saving = false;
				savingFileName = "";
			}
		}
		
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.welviro.ringtonesmotorola.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.welviro.ringtonesmotorola.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.welviro.ringtonesmotorola.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFileName = "";
			}
		}
	}
	
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		// The saver receiver is unregistered before the final save below, so that save's reply is
		// not handled and any queued load is dropped. Clearing savingFileName here means a save of
		// the same file already in flight does not block the final one.
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		
		// If no file was ever loaded, loadedFileName is empty and saveCache does nothing, so a map
		// built without a LOAD is not written out.
		saveCache(loadedFileName);
		
		if (cacheStore != null) {
			cacheStore.setListener(null);
		}
		
		// From here on, every delegating method returns its fallback value.
		cacheStore = null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		
		// INIT
		if (action.equals("com.welviro.ringtonesmotorola.AudioCache.action.START")) {
			return START_NOT_STICKY;
		}
		
		// CACHE
		if (action.equals("com.welviro.ringtonesmotorola.AudioCache.action.SAVE_CACHE")) {
			// Unlike requestCacheFile, these two actions neither save the loaded file first nor
			// touch the pending queue.
			String filename = intent.getStringExtra("com.welviro.ringtonesmotorola.extra.FILENAME");
			if (filename == null || filename.length() == 0)
				filename = FILENAME_URISMAP;
			
			saveCache(filename);
			
			return START_NOT_STICKY;
		} else if (action.equals("com.welviro.ringtonesmotorola.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.welviro.ringtonesmotorola.extra.FILENAME");
			if (filename == null || filename.length() == 0)
				filename = FILENAME_URISMAP;
			
			loadCache(filename);
			
			return START_NOT_STICKY;
		}
		
		// SETTERS
		if (action.equals("com.welviro.ringtonesmotorola.AudioCache.action.SET_ITEM")) {
			
		}
		
		// ACTIONS
		if (action.equals("com.welviro.ringtonesmotorola.AudioCache.action.DOWNLOAD")) {
			// A missing OVERWRITE or AUTOPLAY extra counts as false, and the boolean result of
			// downloadFile is discarded.
			downloadFile(intent.getStringExtra("com.welviro.ringtonesmotorola.extra.FROM_URI"),
					intent.getBooleanExtra("com.welviro.ringtonesmotorola.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.welviro.ringtonesmotorola.extra.AUTOPLAY", false));
			
			return START_NOT_STICKY;
		} else if (action.equals("com.welviro.ringtonesmotorola.AudioCache.action.DELETE")) {
			deleteCachedFile(intent.getStringExtra("com.welviro.ringtonesmotorola.extra.FROM_URI"));
			
			return START_NOT_STICKY;
		}
		
		// No action asks the system to recreate the service after it is killed.
		return Service.START_NOT_STICKY;
	}
}
