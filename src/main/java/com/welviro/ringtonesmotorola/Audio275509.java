package com.welviro.ringtonesmotorola;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welviro.ringtonesmotorola.AudioService.PlaybackState;
import com.welviro.ringtonesmotorola.CacheItem.CacheState;
import com.welviro.ringtonesmotorola.Playlist.RepeatMode;
import com.welviro.ringtonesmotorola.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons and as the PlaylistAdapter's
 * track-click and track-menu listener, so the adapter calls back into onTrackSelected and
 * onCreateTrackMenu with a list position.
 */
public class Audio275509 extends AndromoActivity implements PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener, View.OnClickListener {

	/**
	 * Storage permission request codes, each tied to one RingtoneManager type in
	 * checkStoragePermission and onRequestPermissionsResult: 1 maps to TYPE_RINGTONE (1), 2 to
	 * TYPE_NOTIFICATION (2), 3 to TYPE_ALARM (4). PERMISSION_REQUEST_WRITE_SETTINGS is the
	 * startActivityForResult code for the system write-settings screen, checked in
	 * onActivityResult.
	 */
	private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Ids for the Activity showDialog/onCreateDialog/onPrepareDialog mechanism. Showing
	 * DIALOG_GETTING_TRACK_INFO is what starts a metadata fetch in onPrepareDialog, and the fetch
	 * result then shows DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context menu group ids. Each menu item's own id is the list position, so
	 * onContextItemSelected picks the action from the group id and the track from the item id.
	 * onCreateTrackMenu adds only the track info, ringtone, notification, alarm and share groups;
	 * the rest are handled in onContextItemSelected.
	 */
	private static final int CONTEXT_GROUP_RINGTONE = 1;
	private static final int CONTEXT_GROUP_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_GROUP_ALARM_SOUND = 3;
	private static final int CONTEXT_GROUP_SHARE = 4;
	private static final int CONTEXT_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_GROUP_DOWNLOAD = 11;
	private static final int CONTEXT_GROUP_DOWNLOAD_ONLY = 12;
	private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_GROUP_PLAY_LIST_TRACK = 14;
	private static final int CONTEXT_GROUP_PLAY_LIST_ALBUM = 15;
	private static final int CONTEXT_GROUP_PAUSE = 16;
	private static final int CONTEXT_GROUP_STOP = 17;
	private static final int CONTEXT_GROUP_RESTART = 18;
	private static final int CONTEXT_GROUP_DELETE = 19;

	/**
	 * File name for the named preferences that hold the shuffle and repeat mode names. The list
	 * index, player state and current track keys are written to getPreferences instead, a separate
	 * file.
	 */
	private static final String PREFERENCES_NAME = "com.welviro.ringtonesmotorola.AudioActivity";
	private static final String PREFERENCES_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREFERENCES_KEY_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREFERENCES_KEY_LIST_INDEX = "listIndex";
	private static final String PREFERENCES_KEY_PLAYER_STATE = "playerState";
	private static final String PREFERENCES_KEY_CURRENT_TRACK = "currentTrack";

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String SAVE_STATE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String SAVE_STATE_KEY_LAST_BAD7_HTML = "LastBad7Html";
	private static final String SAVE_STATE_KEY_TRACK_INFO_ITEM = "GettingTrackInfo";
	private static final String SAVE_STATE_KEY_TITLE_TEXT = "TrackInfoTitle";
	private static final String SAVE_STATE_KEY_ALBUM_TEXT = "TrackInfoAlbum";
	private static final String SAVE_STATE_KEY_ARTIST_TEXT = "TrackInfoArtist";
	private static final String SAVE_STATE_KEY_YEAR_TEXT = "TrackInfoYear";
	private static final String SAVE_STATE_KEY_SHOUTCAST_TEXT = "TrackInfoShoutcast";
	private static final String SAVE_STATE_KEY_DESCRIPTION_TEXT = "TrackInfoDescription";
	private static final String SAVE_STATE_KEY_SCROLL_Y = "TrackInfoScrollY";
	private static final String SAVE_STATE_KEY_STATUS_TEXT = "StatusText";
	private static final String SAVE_STATE_KEY_PROGRESS_PENDING = "StartProgressWhenActionReady";
	private static final String SAVE_STATE_KEY_REFRESH_NEEDED = "NeedRefreshAction";
	private static final String SAVE_STATE_KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * EXTRA_TRACK carries the track index in play intents to the service; every intent built here
	 * puts EXTRA_PLAYER_TYPE as 0.
	 */
	private static final String EXTRA_TRACK = "com.welviro.ringtonesmotorola.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.welviro.ringtonesmotorola.extra.PLAYER_TYPE";

	private static boolean firstLaunch = true;

	/**
	 * Text shown by the track info dialog, filled by showTrackInfo or the metadata listener in
	 * onPrepareDialog, rendered by onPrepareDialog and saved across recreation. A null or empty
	 * field hides that section of the dialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
	 * saved and restored; also compared with the no_track string to decide whether a stop should
	 * blank the title.
	 */
	private String statusText;
	private View trackInfoDialogView;
	private Audio275509.CacheStatusTask cacheStatusTask;
	/**
	 * Set by playerConnection once the service binds; null before that and after onDestroy, which
	 * is why most uses check it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set by cacheConnection; when null, download and delete requests fall back to sending intents
	 * to AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;
	private int toolbarColor;

	/**
	 * Set in onCreate from ActivityUtils.getAppNameResId and passed to ActivityUtils.getAppName
	 * for the fallback share text; -1 means not yet set.
	 */
	int listenColor = -1;
	/**
	 * The pending permission step: request code and track index, both -1 when nothing waits. They
	 * survive the rationale dialog, the settings screen round trip and recreation (saved as
	 * "PendingRequestCode" and "PendingItemIndex"), and every end of the chain resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Icon and text tints, white at alpha 0xdf until applyColorTheme replaces them; normalTint
	 * marks an active mode, accentTint an inactive one in the shuffle and repeat indicators.
	 */
	private int normalTint = 0xdfffffff;
	private int accentTint = 0xdfffffff;
	/**
	 * bindRequested is set when bindService is called and serviceBound when the connection
	 * arrives. onStart binds only if neither is set, and onStop unbinds if either is set, so a
	 * binding still waiting to connect is also released.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionVisible = true;
	private boolean blinkOn = false;
	/**
	 * Created when the activity is constructed, so posted runnables run on the main thread; used
	 * to move dialog work out of task callbacks and out of onPrepareDialog.
	 */
	private final Handler uiHandler = new Handler();
	private int displayRotation = -1;
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * True while the track info dialog is showing; cleared by its OK button or cancel. When
	 * restored as true, onCreate loads the playlist with a zero cache window.
	 */
	boolean showingTrackInfo;
	/**
	 * Uri of the last live stream whose info fetch reported an error; isNewHtml skips a fetch for
	 * exactly that uri.
	 */
	volatile String lastBadHtml;
	private Playlist playlist;
	private CacheConnectionHolder cacheConnectionUnused;

	private boolean freshStart;

	/**
	 * True when the track arrays need expansion through the playlist manager. It selects the load
	 * path in onCreate and gates the playlist save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu replays
	 * it once refreshMenuItem is found.
	 */
	private boolean refreshPending;

	/**
	 * Whether the refresh item stays in the options menu; set for expandable playlists.
	 */
	private boolean refreshNeeded;
	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Connection to AudioService; on connect it reconciles the activity's playlist with whatever
	 * the service already holds.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is a ServiceBinder whose serviceRef yields the service instance.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			// Syncs the seek bar, times, title and play/pause buttons with the service right after
			// binding.
			updateSeekBar();
			// A service already paused when the activity binds gets the paused time blink started
			// here, since no STATE_CHANGED broadcast will arrive for it.
			if (audioService.getState() == PlaybackState.Paused) {
				if (progressBlinker != null) {
					progressBlinker.start();
				}
			}
			// An empty service is given this playlist without autoplay. If the service holds an
			// equivalent playlist (isSameAs), the activity adopts the service's instance and
			// points the adapter at it, so both share one current index. A different non-empty
			// service playlist is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// Same first-launch rule as setupAdapter, run here for the case where the playlist
				// was ready before the binding arrived.
				if (freshStart) {
					boolean isService = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isService)) {
						playTrack(0);
					}
					freshStart = false;
				}
			}

			// Indicators read the modes from preferences, so they reflect the stored choice rather
			// than the service's.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};
	/**
	 * Connection to AudioCacheService; on connect it asks the service to use
	 * "Audio275509_cache.dat" as its cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.requestCacheFile("Audio275509_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheConnectionUnused = null;
		}
	};
	private boolean configRetained = false;

	// Blinks the current time while playback is paused
	private BlinkController progressBlinker = new BlinkController(new Runnable() {

		@Override
		public final void run() {
			// Each run shows the time if it was hidden and hides it otherwise, so repeated runs
			// make it blink; the first run hides it because blinkOn starts false.
			if (currentTimeView != null) {

				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Polls the service position once a second and copies it to the seek bar and current time
	 * label.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// A position of -1 means the service has none; the label then shows "0:00".
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					// Reschedules itself only while playing, so polling ends on pause or stop;
					// updateSeekBar starts it again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text. For example, title "Song" with artist "Band" and album "Live" gives
	 * "Song (Band, Live)". Missing parts drop out together with their commas. An untitled item
	 * uses its uri, or "" when it has none. Non-empty text is wrapped in the listening_to
	 * string, and empty text is returned as it is.
	 */
	private String nowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			text = item.title;
			if (text == null || text.length() <= 0) {
				String s = item.uri;
				if (s != null && s.length() > 0) {
					text = item.uri;
				} else {
					text = "";
				}
			} else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					text = text + " (";
					if (hasArtist) {
						text = text + artist;
						if (hasAlbum) {
							text = text + ", " + album;
						}
						if (hasYear) {
							text = text + ", " + year;
						}
					} else if (hasAlbum) {
						text = text + album;
						if (hasYear) {
							text = text + ", " + year;
						}
					} else if (hasYear) {
						text = text + year;
					}
					text = text + ")";
				}
				// Remote items also get their uri appended after a space, so a shared text points
				// at the stream.
				if (item.isRemote()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.uri;
				}
			}
		}
		return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Stores the request, then checks WRITE_EXTERNAL_STORAGE. If it is missing, either a rationale
	 * dialog asks first or the permission is requested at once, and the method returns with the
	 * pending values kept for onRequestPermissionsResult. If it is granted, the request code is
	 * mapped to a RingtoneManager type, setAsRingtone runs with the stored track index, and the
	 * pending values are cleared.
	 */
	private void checkStoragePermission(int forWhich, int type) {
		pendingRequestCode = forWhich;
		pendingRequestType = type;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// showConfirmDialog passes the same listener to both buttons, so only
						// BUTTON_POSITIVE continues; the cancel button and back-key cancel both
						// drop the pending request.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio275509.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							}
							default: {
								pendingRequestCode = -1;
								pendingRequestType = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, forWhich);
			}
			return;
		}
		switch (forWhich) {
			case PERMISSION_REQUEST_SET_RINGTONE: {
				setAsRingtone(pendingRequestType, 1);
				break;
			}
			case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND: {
				setAsRingtone(pendingRequestType, 2);
				break;
			}
			case PERMISSION_REQUEST_SET_ALARM_SOUND: {
				setAsRingtone(pendingRequestType, 4);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist no older than cacheWindowMillis.
	 * The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
	 * expandPlaylist.
	 */
	private void loadPlaylist(long cacheWindowMillis) {
		Intent intent = new Intent("com.welviro.ringtonesmotorola.Audio275509.PlaylistManager.action.LOAD", null, this, Audio275509_PlaylistManager.class);
		intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", "Audio275509_playlist.json");
		intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheWindowMillis);
		startService(intent);
	}

	/**
	 * Final step of a live-stream or failed metadata fetch. It clears the fetch state, then posts
	 * the dialog work to uiHandler so the progress dialog is removed and the info dialog shown on
	 * the main thread.
	 */
	private void showTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// Stream details are used only when the result is neither null nor
					// TrackInfo2.empty(); otherwise the dialog shows just the item's title and
					// description.
					if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
						String EOL = System.getProperty("line.separator");
						// A reported song title is appended below the item title after a blank
						// line, giving "Item title", an empty line, then "Song title".
						if (trackInfo.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + EOL + EOL + trackInfo.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// The status line reads online when status is nonzero, followed by current
						// and unique listeners, peak, max and bitrate, one per line.
						trackInfoShoutcast = (trackInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + EOL + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + EOL + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + EOL + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + EOL + getString(R.string.metadata_bitrate, trackInfo.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL draws the shuffle icon in accentTint, SHUFFLE keeps the current icon and switches
	 * to normalTint, so the tint marks shuffle as on.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffle) {
		ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			switch (shuffle) {
				case SEQUENTIAL: {
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					btn.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					btn.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					btn.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, which may be a
	 * separate object, then persists it and shows the optional toast.
	 */
	private void setShuffleMode(ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist p = audioService != null ? audioService.getPlaylist() : null;
		if (p != null) {
			p.shuffleMode = mode;
			// The service list is reshuffled only if its order now differs from the activity's.
			// When both fields point to one object it was just shuffled above, so hasSameOrder is
			// true and it is not shuffled twice.
			if (mode == ShuffleMode.SHUFFLE && (playlist != null ? !p.hasSameOrder(playlist) : true)) {
				p.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		// commit writes synchronously, so the next getShuffleMode call already reads the new
		// value.
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(PREFERENCES_KEY_PLAYLIST_MODE, mode.name());
				ed.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * OFF shows the plain repeat icon in accentTint; ONE_TRACK shows the repeat-one icon and
	 * ALL_TRACKS the plain repeat icon, both in normalTint.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
				case OFF: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Pushes the repeat mode to the service and the activity's playlist, redraws the indicator,
	 * persists the name and shows the optional toast.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		// Stored with commit so getRepeatMode, which reads preferences first, sees the new mode at
		// once.
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(PREFERENCES_KEY_REPEAT_MODE, mode.name());
				ed.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the button argument;
	 * cancelListener covers dismissal by back key or outside touch.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause is shown only when playing and the service holds this playlist; in every other
		// case the play button is shown.
		boolean showPause = playing && isPlayingCurrentPlaylist() ? true : false;
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for a non-null uri other than the last one that failed. Only the most recent failure is
	 * remembered, and a null uri never counts as new.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * From API 23, setting a ringtone needs the user to grant write-settings access in system
	 * settings. OK opens that screen for this package with request code 50, and onActivityResult
	 * resumes the chain; any other choice drops the pending request.
	 */
	private void requestWriteSettingsPermission(int forWhich, int type) {
		pendingRequestCode = forWhich;
		pendingRequestType = type;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.welviro.ringtonesmotorola"));
						startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
						break;
					}
					default: {
						pendingRequestCode = -1;
						pendingRequestType = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		});
	}

	/**
	 * Reuses one Toast, created on first use with empty text, and only updates its text before
	 * showing; null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Computes the two tints and applies them to the transport controls. A color of -1 means
	 * derive normalTint from the toolbar theme's text color; otherwise the given color is used.
	 */
	private void applyColorTheme(int color) {

		if (color == -1) {
			int tk = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (tk != 0) {
				normalTint = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, tk));
			}
		} else {
			normalTint = color;
		}
		accentTint = normalTint;
		// accentTint starts equal to normalTint and is replaced by the toolbar theme's accent,
		// with normalTint given to getAccentColor as its fallback argument.
		int tk = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (tk != 0) {
			accentTint = ThemeUtils.getAccentColor(ThemeUtils.themedContext(this, tk), normalTint);
		}
		ImageView img = (ImageView) findViewById(R.id.play);
		if (img != null) {
			img.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.pause);
		if (img != null) {
			img.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
		}
		TextView txt = (TextView) findViewById(R.id.track_title);
		if (txt != null) {
			txt.setTextColor(normalTint);
		}
		txt = (TextView) findViewById(R.id.time_current);
		if (txt != null) {
			txt.setTextColor(normalTint);
		}
		img = (ImageView) findViewById(R.id.prev);
		if (img != null) {
			img.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.next);
		if (img != null) {
			img.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.indicator_shuffle);
		if (img != null) {
			img.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.indicator_repeat);
		if (img != null) {
			img.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}
		txt = (TextView) findViewById(R.id.time_total);
		if (txt != null) {
			txt.setTextColor(normalTint);
		}
	}

	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and for TYPE_RINGTONE a phone-capable device. Each failure shows a long toast; a
	 * passing item is sent to SetRingtoneService with the playlist folder and type.
	 */
	private void setAsRingtone(int track, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.welviro.ringtonesmotorola.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.welviro.ringtonesmotorola.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.welviro.ringtonesmotorola.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Marks the track current in the playlist, then hands the playlist to the service and sends a
	 * play intent with the index. The item is read from the adapter, so recyclerView must already
	 * be set up.
	 */
	private void playTrack(int track) {
		if(playlist != null) {
			playlist.setCurrentIndex(track);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(track) : null;
		if(item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK, track);
			startService(intent);
			// Dropping the cached title view makes updateSeekBar set the title again, since it
			// only sets it when titleView is null.
			titleView = null;
			// Binding with the play intent covers the case where the service was not bound yet;
			// when bound, the seek bar is refreshed at once.
			if(!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String eventName() {
		return "Audio".toLowerCase() + "_event";
	}
	/**
	 * Maps a RingtoneManager type to its display string; any other value throws
	 * IllegalArgumentException. The callers here pass only 1, 2 or 4.
	 */
	private String ringtoneTypeName(int type) {
		String result;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				result = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				result = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				result = getString(R.string.alarm_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return result;
	}

	/**
	 * statusText is stored before the view lookup so it is kept and saved even when the view is
	 * not found.
	 */
	private void setTrackTitle(String text) {
		statusText = text;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public final void onTrackSelected(int position) {
		if (position >= 0) {
			playTrack(position);
			eventName();
			getActivityTitleForAnalytics();

		}
	}

	/**
	 * Every item's id is the list position, read back by onContextItemSelected. An invalid
	 * position yields an empty menu, and a null item gets a generic header with no track info
	 * entry.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on phone-capable devices; the other entries depend
			// only on their menu flags.
			if (ringtoneMenuEnabled && isPhoneCapable()) {
				menu.add(CONTEXT_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(CONTEXT_GROUP_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(CONTEXT_GROUP_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(CONTEXT_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Builds an item-less playlist carrying the id, load mode, stored modes and this class name,
	 * publishes it as the manager's current playlist, then asks the manager to expand it from the
	 * four track arrays and save the result.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.welviro.ringtonesmotorola.Audio275509.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio275509_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.playlistId = "Audio275509/playlist_759630_417767_275509";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		// The manager reads this static current playlist when it handles the intent, so it is set
		// before startService.
		Audio275509_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILES_RES_ID", R.array.Audio275509_track_files);
		intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio275509_track_titles);
		intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio275509_track_descriptions);
		intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio275509_track_types);
		intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", "Audio275509_playlist.json");
		intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The refresh action stays expanded until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
		// calls hideRefreshAction.
		showRefreshAction();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio275509_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared static ParentChecker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Returns from the write-settings screen. If access is now granted and a request is pending,
	 * the chain moves on to the storage permission; otherwise the pending request is dropped.
	 * super is called in every case.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
			// canWriteSettings is queried again because the result code of the settings screen
			// does not say whether access was granted.
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestType != -1) {
					checkStoragePermission(pendingRequestCode, pendingRequestType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the transport buttons; the play/pause pair, previous and next, and the two
	 * indicators each take their own branch.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				// Play re-hands this playlist to the service and starts the playlist's current
				// index, or 0 when there is no playlist, even if the service was on another list.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int track = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra(EXTRA_TRACK, track);
					intent.putExtra(EXTRA_PLAYER_TYPE, 0);
					startService(intent);
					eventName();
					getActivityTitleForAnalytics();

				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service holds this playlist it moves to the previous track itself.
				// Otherwise only the activity's current index moves and the list is redrawn;
				// nothing starts playing.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; each step toasts the
				// new mode.
				RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF: {
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	/**
	 * Dispatches a track context menu choice. The item id is the list position, and -1 marks an
	 * item not created by onCreateTrackMenu, which goes straight to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		int position = item.getItemId();
		if(position == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			// Only records the item and shows the progress dialog; onPrepareDialog starts the
			// actual fetch for pendingTrackInfoItem.
			case CONTEXT_GROUP_TRACK_INFO: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingTrackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			// Ringtone, notification and alarm all use the same two-step chain: write-settings
			// access first if missing, then the storage permission, then setAsRingtone.
			case CONTEXT_GROUP_RINGTONE: {
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(PERMISSION_REQUEST_SET_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
					}
				}
				break;
			}
			case CONTEXT_GROUP_NOTIFICATION_SOUND: {
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, position);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, position);
					}
				}
				break;
			}
			case CONTEXT_GROUP_ALARM_SOUND: {
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(PERMISSION_REQUEST_SET_ALARM_SOUND, position);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, position);
					}
				}
				break;
			}
			// Shares the track's nowPlayingText, or a "listening to" line with the app name when
			// that text is empty; missing items or playlist only show a toast.
			case CONTEXT_GROUP_SHARE: {
				if (shareMenuEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(position);
						if (currentItem != null) {
							String title = nowPlayingText(currentItem);
							if (title.length() == 0) {
								title = getString(R.string.listening_to, ActivityUtils.getAppName(this, listenColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, title);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			}
			case CONTEXT_GROUP_PLAY_LIST_TRACK: {
				playTrack(position);
				eventName();
				getActivityTitleForAnalytics();
				break;
			}
			case CONTEXT_GROUP_PLAY_LIST_ALBUM: {
				playTrack(position);
				eventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Pause and stop act only when the service holds this playlist and the chosen row is
			// its current track; other rows are ignored.
			case CONTEXT_GROUP_PAUSE: {
				if (audioService != null && playlist != null) {
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (samePlaylist && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case CONTEXT_GROUP_STOP: {
				if (audioService != null && playlist != null) {
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (samePlaylist && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			// For the service's current track this seeks to 0 and resets its cached progress; for
			// other rows only the cached progress is reset, which needs the cache service bound.
			// The list is redrawn only if one of these happened.
			case CONTEXT_GROUP_RESTART: {
				if (audioService != null && playlist != null) {
					boolean immediately = false;
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (samePlaylist && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
						}
						immediately = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
							immediately = true;
						}
					}
					if (immediately) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Starts a download for cacheable, non-live items. The third downloadFile argument
			// matches the AUTOPLAY extra of the intent fallback used while the cache service is
			// unbound.
			case CONTEXT_GROUP_DOWNLOAD: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.uri, false, true);
						} else {
							Intent intent = new Intent("com.welviro.ringtonesmotorola.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.welviro.ringtonesmotorola.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.welviro.ringtonesmotorola.extra.AUTOPLAY", true);
							startService(intent);
						}
						eventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}
			// Same as DOWNLOAD but with autoplay false in both the direct call and the intent.
			case CONTEXT_GROUP_DOWNLOAD_ONLY: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.uri, false, false);
						} else {
							Intent intent = new Intent("com.welviro.ringtonesmotorola.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.welviro.ringtonesmotorola.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.welviro.ringtonesmotorola.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			// Cancelling needs the bound cache service; there is no intent fallback.
			case CONTEXT_GROUP_CANCEL_DOWNLOAD: {
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			// Deletes the cached file directly when bound, otherwise through a DELETE intent to
			// AudioCacheService.
			case CONTEXT_GROUP_DELETE: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent intent = new Intent("com.welviro.ringtonesmotorola.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.welviro.ringtonesmotorola.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			// Unknown groups go to super; every handled group returns true.
			default: {
				result = super.onContextItemSelected(item);
				break;
			}
		}
		return result;
	}

	/**
	 * Inflates the controls, wires listeners, restores saved state, then either starts a playlist
	 * load through the manager or builds the playlist from resources, and finally sets the volume
	 * stream, ad and theme.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio275509_activity_title);
		// The music controls are a ViewStub inflated here; if inflation returns null the stub is
		// hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
			stub.setInflatedId(-1);
			View v = stub.inflate();
			if (v == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		// recyclerView must be set before setupAdapter or playTrack run, since both use it without
		// a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Looked up only when unset, so a value already present is kept.
		if (listenColor == -1) {
			listenColor = ActivityUtils.getAppNameResId(this);
		}
		boolean specificTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SAVE_STATE_KEY_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(SAVE_STATE_KEY_LAST_BAD7_HTML);
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(SAVE_STATE_KEY_TRACK_INFO_ITEM);
			// A pending fetch item counts as showing track info, so either one forces a fresh
			// playlist load below.
			specificTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(SAVE_STATE_KEY_TITLE_TEXT);
			trackInfoAlbum = savedInstanceState.getString(SAVE_STATE_KEY_ALBUM_TEXT);
			trackInfoArtist = savedInstanceState.getString(SAVE_STATE_KEY_ARTIST_TEXT);
			trackInfoYear = savedInstanceState.getString(SAVE_STATE_KEY_YEAR_TEXT);
			trackInfoShoutcast = savedInstanceState.getString(SAVE_STATE_KEY_SHOUTCAST_TEXT);
			trackInfoDescription = savedInstanceState.getString(SAVE_STATE_KEY_DESCRIPTION_TEXT);
			trackInfoScrollY = savedInstanceState.getInt(SAVE_STATE_KEY_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(SAVE_STATE_KEY_STATUS_TEXT);
			// A restored title is shown at once, before any service broadcast arrives.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshPending = savedInstanceState.getBoolean(SAVE_STATE_KEY_PROGRESS_PENDING);
			refreshNeeded = savedInstanceState.getBoolean(SAVE_STATE_KEY_REFRESH_NEEDED);
			playlistExpandable = savedInstanceState.getBoolean(SAVE_STATE_KEY_PLAYLIST_EXPANDABLE);
			pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
			pendingRequestType = savedInstanceState.getInt("PendingItemIndex", -1);
		}
		// freshStart is true only on a fresh create. It means track 0 should be started once,
		// either by setupAdapter when the service is already bound or by onServiceConnected, and
		// both clear it afterwards.
		freshStart = savedInstanceState == null;
		// When the manager is not already loading, an expandable playlist is requested from it and
		// the adapter is set up later by the broadcast; a plain playlist is built from the
		// resource arrays and set up at once.
		if (!Audio275509_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio275509_track_types, R.array.Audio275509_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; it drops to 0 when track info has
				// to be restored.
				long cacheWindowMillis = 24 * 60 * 60 * 1000;
				if (showingTrackInfo || specificTrackInfo) {
					cacheWindowMillis = 0;
				}
				loadPlaylist(cacheWindowMillis);
			} else {
				// The playlist id here matches the one used in expandPlaylist.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.playlistId = "Audio275509/playlist_759630_417767_275509";
				builder = builder.fromResources(this, R.array.Audio275509_track_files, R.array.Audio275509_track_titles, R.array.Audio275509_track_descriptions, R.array.Audio275509_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();
				playlist = builder.build();
				setupAdapter();
			}
		} else {
			// While the manager is still loading, no second load is started and playlist stays
			// null until its broadcast. Expandability is computed only on a fresh create;
			// otherwise the restored flags are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio275509_track_types, R.array.Audio275509_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio275509_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdLayout);
		Display activityDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (activityDisplay != null) {
			displayRotation = activityDisplay.getRotation();
		}
		// -1 makes applyColorTheme derive the tints from the toolbar theme.
		applyColorTheme(-1);
	}

	/**
	 * Builds the two dialogs on first showDialog; Activity then caches them until removeDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			// Cancelling the progress dialog cancels a running fetch and removes the dialog, so
			// the next showDialog builds a new one and onPrepareDialog starts a new fetch.
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);

							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}
			// The inflated view is kept in trackInfoDialogView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll position.
			case DIALOG_TRACK_INFO: {
				trackInfoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				dialog = builder
						.setView(trackInfoDialogView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * Pins the share item as an action with its icon, or removes it; keeps the refresh item only
	 * for expandable playlists and replays a refresh that was requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels any running metadata task and drops the service reference; unbinding itself already
	 * happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	/**
	 * Handles options menu items; result false lets super also see the item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			// Saves the scroll position and current track before rebuilding the playlist by
			// expansion.
			case R.id.refresh: {
				savePlaybackState();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			// Shuffle items change the mode but return false, so super.onOptionsItemSelected also
			// runs for them.
			case R.id.shuffle_mode_off: {
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			}
			// Repeat items work only with a playlist; without one they fall through to super.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
				} else {
					result = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				} else {
					result = false;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				} else {
					result = false;
				}
				break;
			}
			// Share text prefers the service's now-playing text when it is prepared, skipping the
			// no_track placeholder, and appends the uri for remote items.
			case R.id.share: {
				String title = "";
				if (audioService != null && audioService.isPrepared()) {
					String desc = audioService.getNowPlayingText();
					if (desc != null && desc.length() > 0 && !desc.equals(getString(R.string.no_track))) {
						title = getString(R.string.listening_to, desc);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (title.length() > 0) {
							title = title + " ";
						}
						title = title + audioItem.uri;
					}
				} else {
					// Without a prepared service, the text comes from the playlist's current item,
					// if it has one.
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						title = nowPlayingText(playlist.getCurrentItem());
					}
				}
				// Any empty result falls back to a "listening to" line with the app name.
				if (title.length() == 0) {
					title = getString(R.string.listening_to, ActivityUtils.getAppName(this, listenColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(intent);
				break;
			}
			default: {
				result = false;
				break;
			}
		}
		return result || super.onOptionsItemSelected(item);
	}
	/**
	 * Saves the list position and current track on every pause, so setupAdapter can restore them
	 * on the next create.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		configRetained = false;
	}

	/**
	 * Runs each time a dialog is shown: DIALOG_TRACK_INFO fills its sections from the trackInfo
	 * fields, and DIALOG_GETTING_TRACK_INFO starts the fetch for pendingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Skipped when showingTrackInfo is false, so a dialog shown without fresh data keeps
			// its old contents.
			if (showingTrackInfo && trackInfoDialogView != null) {
				View view;
				TextView textView = (TextView) trackInfoDialogView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));

					}
				}
				// Each section (artist, album, year, stream status, description) shows heading,
				// divider line and text together when its field is non-empty, and hides all three
				// otherwise.
				View heading = trackInfoDialogView.findViewById(R.id.artist_heading);
				View line = trackInfoDialogView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoDialogView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				view = trackInfoDialogView.findViewById(R.id.album_heading);
				line = trackInfoDialogView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoDialogView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				view = trackInfoDialogView.findViewById(R.id.year_heading);
				line = trackInfoDialogView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoDialogView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				view = trackInfoDialogView.findViewById(R.id.shoutcast_heading);
				line = trackInfoDialogView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoDialogView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				view = trackInfoDialogView.findViewById(R.id.description_heading);
				line = trackInfoDialogView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoDialogView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// Only the description section restores trackInfoScrollY, saved in
						// onSaveInstanceState.
						ScrollView a = (ScrollView) trackInfoDialogView.findViewById(R.id.scrollview);
						if (a != null) {
							// Posted rather than called directly so the scroll happens after the
							// text set above is laid out.
							a.post(new Runnable() {
								@Override
								public final void run() {
									a.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// The item is captured in a final local so the listeners below keep it after
			// pendingTrackInfoItem is cleared.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// Live streams use TrackInfoFetchTask on the uri, unless that uri is the last one
				// that failed; then the info dialog opens at once with empty details.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingTrackInfoItem = item;
						TrackInfoFetchTask.AudioItemListener listener = new TrackInfoFetchTask.AudioItemListener() {
							@Override
							public void onTrackInfo(TrackInfo2 info) {
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String html, int code) {
								// Only the failing uri is recorded; the progress dialog stays
								// until cancelled.
								lastBadHtml = item.uri;
							}
						};
						TrackInfoFetchTask task = new TrackInfoFetchTask(listener);
						trackInfoTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					final TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							// A null info leaves album, artist and year null, which
							// onPrepareDialog hides; the title falls back to the item's title when
							// the metadata title is null or empty.
							String title = info != null ? info.title : null, album = info != null ? info.album : null, artist = info != null ? info.artist : null, year = info != null ? info.year : null;
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
							trackInfoAlbum = album;
							trackInfoArtist = artist;
							trackInfoYear = year;
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					};
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							String name = item.uri;
							// Assets live under the playlist folder when one is set, for example
							// folder "tones" and uri "a.mp3" open "tones/a.mp3".
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								name = folder + "/" + name;
							}
							AssetFileDescriptor afd = getAssets().openFd(name);
							task.execute(afd);
						} catch (IOException ioe) {
							ioe.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, TrackInfo2.empty());
									}
								});
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				// No pending item, for example after recreation without one, so the progress
				// dialog is removed, deferred through the handler because this runs while the
				// dialog is being shown.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}


	/**
	 * Checks the submenu entries that match the shuffle and repeat modes stored in preferences.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				ShuffleMode shuffleMode = getShuffleMode();
				int shuffleId = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = submenu.findItem(shuffleId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int repeatId;
				switch (repeatMode) {
					case OFF: {
						repeatId = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						repeatId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						repeatId = R.id.repeat_mode_all;
						break;
					}
					default: {
						repeatId = R.id.repeat_mode_off;
						break;
					}
				}
				item = submenu.findItem(repeatId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A grant runs setAsRingtone with the stored track index and the matching RingtoneManager
	 * type. An empty grantResults array, as when the request is interrupted, counts as a denial.
	 * The pending values are cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_SET_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRequestType, 1);
				}
				break;
			}
			case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRequestType, 2);
				}
				break;
			}
			case PERMISSION_REQUEST_SET_ALARM_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRequestType, 4);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	/**
	 * When an expandable playlist's activity comes back from stopped, the manager status decides:
	 * EXPANDED re-expands from resources, SAVED reloads the saved file within one day; other
	 * statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio275509_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long cacheWindowMillis = 24 * 60 * 60 * 1000;
				loadPlaylist(cacheWindowMillis);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the fetch item, last failed uri, dialog flag and all dialog texts, plus refresh flags,
	 * status text and the pending permission request.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Written only when a fetch is pending; onCreate reads null otherwise.
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable(SAVE_STATE_KEY_TRACK_INFO_ITEM, pendingTrackInfoItem);
		}
		savedInstanceState.putString(SAVE_STATE_KEY_LAST_BAD7_HTML, lastBadHtml);
		savedInstanceState.putBoolean(SAVE_STATE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows; otherwise no key is
		// written and onCreate uses 0.
		if (showingTrackInfo && trackInfoDialogView != null) {
			View scroller = trackInfoDialogView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				savedInstanceState.putInt(SAVE_STATE_KEY_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(SAVE_STATE_KEY_TITLE_TEXT, trackInfoTitle);
		savedInstanceState.putString(SAVE_STATE_KEY_ALBUM_TEXT, trackInfoAlbum);
		savedInstanceState.putString(SAVE_STATE_KEY_ARTIST_TEXT, trackInfoArtist);
		savedInstanceState.putString(SAVE_STATE_KEY_YEAR_TEXT, trackInfoYear);
		savedInstanceState.putString(SAVE_STATE_KEY_SHOUTCAST_TEXT, trackInfoShoutcast);
		savedInstanceState.putString(SAVE_STATE_KEY_DESCRIPTION_TEXT, trackInfoDescription);
		savedInstanceState.putBoolean(SAVE_STATE_KEY_PROGRESS_PENDING, refreshPending);
		savedInstanceState.putBoolean(SAVE_STATE_KEY_REFRESH_NEEDED, refreshNeeded);
		savedInstanceState.putBoolean(SAVE_STATE_KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(SAVE_STATE_KEY_STATUS_TEXT, statusText);
		savedInstanceState.putInt("PendingRequestCode", pendingRequestCode);
		savedInstanceState.putInt("PendingItemIndex", pendingRequestType);
	}

	/**
	 * Binds to the player service and registers the three broadcast receivers; onStop undoes each,
	 * so every start sets them up again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// BIND_AUTO_CREATE creates the service if it is not running; the START intent carries
		// player type 0.
		if(!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent shimIntent = new Intent("com.welviro.ringtonesmotorola.audio.action.START", null, this, AudioService.class);
			shimIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(shimIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null, and onStop nulls the fields
		// after unregistering, so none is registered twice.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.welviro.ringtonesmotorola.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.welviro.ringtonesmotorola.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.welviro.ringtonesmotorola.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.welviro.ringtonesmotorola.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.welviro.ringtonesmotorola.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if(ringtoneReceiver == null) {
			IntentFilter ringToneFilter = new IntentFilter("com.welviro.ringtonesmotorola.SetRingtoneService.RINGTONE_SET");
			ringToneFilter.addAction("com.welviro.ringtonesmotorola.SetRingtoneService.ERROR");
			ringToneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringToneFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.welviro.ringtonesmotorola.Audio275509.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.welviro.ringtonesmotorola.Audio275509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.welviro.ringtonesmotorola.Audio275509.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.welviro.ringtonesmotorola.Audio275509.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.welviro.ringtonesmotorola.Audio275509.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}
		// Refreshes the seek bar from the service if it is already bound; otherwise
		// onServiceConnected does it.
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless a save is already running, stops background work,
	 * unbinds the player, unregisters receivers, ends the blink and drops cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio275509_PlaylistManager.isSaving(this)) {
			savePlaylistFile();
		}
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
		// unbindService does not trigger onServiceDisconnected, so the flags are reset here by
		// hand.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (progressBlinker != null) {
			progressBlinker.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
		// titleView and seekBar are dropped so the next updateSeekBar looks them up again and
		// re-sets the title.
		titleView = null;

		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int primary, int accent) {
		// A primary of -1 means no color; otherwise it paints the music controls bar, and the
		// accent becomes the controls' tint.
		if (primary != -1) {
			toolbarColor = primary;
			LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (contentAdLayout != null) {
				contentAdLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyColorTheme(accent);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}
	/**
	 * Background pass that reconciles cache records for every playlist item with files on disk and
	 * with the service's playback state; it returns whether any record changed so onPostExecute
	 * can redraw the list.
	 */
	final class CacheStatusTask extends AsyncTask<Object, Void, Object> {
		Audio275509 activity;
		@Override
		protected final Object doInBackground(Object[] args) {
			// updated becomes true whenever a cache record is changed; it is the task's result.
			boolean updated = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// wifiDownloadAllowed holds CacheSettings.isCacheEnabled() and freeCacheAllowed
				// holds CacheSettings.isAutoDownloadEnabled().
				boolean wifiDownloadAllowed = CacheSettings.isCacheEnabled();
				boolean freeCacheAllowed = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					AudioItem currentItem;
					// When the service plays another playlist, AudioItem.empty() is used as the
					// current item, and the later samePlaylist checks skip the playback status
					// updates.
					boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					if (samePlaylist) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					int count = activity.playlist.size();
					// The loop checks isCancelled on each item, so cancel(true) from onStop ends
					// it early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							String uri = playlistItem.uri;
							boolean newPlayback = playlistItem.matches(currentItem);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A record marked cached is reset when caching is disabled, the
								// uri is empty or the file at getFilePath is missing.
								if (cacheItem.cached) {
									boolean isCached = false;
									if (wifiDownloadAllowed && activity.audioCacheService != null && uri != null && uri.length() > 0 && new File(activity.audioCacheService.getFilePath(uri)).exists()) {
										isCached = true;
									}
									if (!isCached) {
										activity.audioCacheService.setItemCached(uri, false);
										updated = true;
									}
								}
								CacheState state = cacheItem.state;
								// Queued items start downloading when auto-download is on and the
								// item is cacheable and not live; otherwise a record still showing
								// PLAYING or STREAMING for an item that is not being played is set
								// to STOPPED.
								if (freeCacheAllowed && state == CacheState.QUEUED) {
									if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(playlistItem.uri, false, false);
									}
								} else {
									if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
										if (!samePlaylist || !newPlayback) {
											activity.audioCacheService.setItemStatus(uri, CacheState.STOPPED);
											updated = true;
										}
									}
								}
							}
							// The service's current item gets STREAMING or PLAYING while playing,
							// PAUSED while paused; a stopped service leaves its status unchanged.
							if (samePlaylist && newPlayback) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri, CacheState.STREAMING);
										updated = true;
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheState.PLAYING);
										updated = true;
									}
								} else {
									if (activity.audioService.isPaused()) {
										activity.audioCacheService.setItemStatus(uri, CacheState.PAUSED);
										updated = true;
									}
								}
							}
						}
					}
				} else {
					// Without a bound player, only the cached-file check runs.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri) && activity.audioCacheService.getItem(uri).cached) {
								boolean isCached = false;
								if (wifiDownloadAllowed && activity.audioCacheService != null && uri != null && uri.length() > 0 && new File(activity.audioCacheService.getFilePath(uri)).exists()) {
									isCached = true;
								}
								if (!isCached) {
									activity.audioCacheService.setItemCached(uri, false);
									updated = true;
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService audioCacheService = activity.audioCacheService;
				}
			}
			return new Boolean(updated);
		}
		@Override
		protected final void onCancelled() {
		}
		/**
		 * Redraws the list only when the pass changed something and was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;
			if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Reflects player broadcasts in the UI; every broadcast is ignored unless the service holds
	 * this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.welviro.ringtonesmotorola.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.welviro.ringtonesmotorola.extra.STATE");
					intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
					// The state name must match a PlaybackState constant; valueOf throws
					// otherwise.
					PlaybackState state = PlaybackState.valueOf(stateName);
					switch (state) {
						// Preparing shows the new now-playing text, switches to the pause button,
						// stops the blink and resets the bar and time.
						case Preparing: {
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						}
						// Stopped resets the bar and time, shows play, stops the blink and blanks
						// the title unless it already shows no_track.
						case Stopped: {
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							stopBlinking();
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						}
						// Playing restarts the position polling through updateSeekBar.
						case Playing: {
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						}
						// Paused shows play and starts the blink.
						case Paused: {
							updatePlayPauseButtons(false);
							if (progressBlinker != null) {
								progressBlinker.start();
							}
							break;
						}
						default: {
							break;
						}
					}
					// The list is redrawn after any state change so rows reflect the new playback
					// state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.welviro.ringtonesmotorola.broadcast.POSITION_CHANGED".equals(action)) {
					// Position defaults to 0 when the extra is missing, and the broadcast is
					// ignored until seekBar has been looked up.
					if (seekBar != null) {
						int position = intent.getIntExtra("com.welviro.ringtonesmotorola.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				}
				else if ("com.welviro.ringtonesmotorola.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Empty text shows the no_track string.
					String text = intent.getStringExtra("com.welviro.ringtonesmotorola.extra.NOW_PLAYING_TEXT");
					if ((text == null || text.length() == 0 )) {
						text = getString(R.string.no_track);
					}
					else {
						// While stopped, non-empty text is blanked unless the title already shows
						// no_track, which keeps a stopped player from showing a stale track name.
						if(audioService != null && audioService.getState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
					setTrackTitle(text);
				}
				else if ("com.welviro.ringtonesmotorola.broadcast.ERROR".equals(action)) {
					// A non-null error message replaces the track title.
					String message = intent.getStringExtra("com.welviro.ringtonesmotorola.extra.ERROR_MESSAGE");
					if(message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}
	/**
	 * True when the service holds a playlist that isSameAs this one, whether it is playing, paused
	 * or stopped; it gates the UI updates from the service.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	/**
	 * Below API 23 the write-settings permission is granted at install, so this is always true
	 * there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}
	/**
	 * A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE, such as a Wi-Fi-only
	 * tablet, is treated as unable to take a ringtone.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Does nothing until currentTimeView has been looked up; otherwise stops the blink and leaves
	 * the time visible.
	 */
	private void stopBlinking() {
		if (progressBlinker != null && currentTimeView != null) {
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise records the request
	 * for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	/**
	 * Clears the pending flag even when there is no menu item, so a later menu creation does not
	 * expand it.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshPending = false;
	}

	/**
	 * Syncs the seek bar, times, title and play/pause buttons with the service, and starts
	 * position polling while playing.
	 */
	private void updateSeekBar() {
		// Looked up on every call because onStop drops the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null) {
			// The bar is enabled only while the service holds this playlist; otherwise it is
			// disabled and left as it is.
			if(audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				// Until the service is prepared the bar only resets to 0; max, times and polling
				// need a known duration.
				if(audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if(titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getPosition();
					// Position or duration -1 shows "0:00".
					if(currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime((TimeFormatter.format(currentPosition)));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if(duration != -1) {
						setTotalTime((TimeFormatter.format(duration)));
					}
					else {
						setTotalTime("0:00");
					}
					// Starts the once-a-second progressUpdater loop; the broadcast receiver calls
					// updateSeekBar on every Playing state.
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// A new listener replaces the previous one on each call.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// User drags seek the service only while it still holds this playlist, but
						// the time label follows the thumb in every case.
						if(fromUser && audioService != null) {
							if(isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				// audioService is non-null here because isPlayingCurrentPlaylist checked it.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.welviro.ringtonesmotorola.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.welviro.ringtonesmotorola.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Stores the first fully visible row in the activity's own preferences, plus the player state
	 * name and current index when a playlist exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible; that
			// is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt(PREFERENCES_KEY_LIST_INDEX, listIndex);
					if (playlist != null) {
						ed.putString(PREFERENCES_KEY_PLAYER_STATE, playlist.playerState.name());
						ed.putInt(PREFERENCES_KEY_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * Publishes the playlist through the manager's static current-playlist slot, then asks the
	 * manager to save it as JSON; the slot is set first so it holds this playlist when the save
	 * runs.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.welviro.ringtonesmotorola.Audio275509.PlaylistManager.action.SAVE", null, this, Audio275509_PlaylistManager.class);
		intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", "Audio275509_playlist.json");
		Audio275509_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Creates the adapter once and later only swaps its playlist, then scrolls to the row saved by
	 * savePlaybackState.
	 */
	private void setupAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio275509));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Defaults to row 0 when nothing was saved.
				int scrollTo = prefs.getInt(PREFERENCES_KEY_LIST_INDEX, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(scrollTo);
				}
			}
			// On a fresh launch, track 0 starts only if the service is stopped, or paused on a
			// different playlist. A service already playing, or paused on this list, is left
			// alone. freshStart stays set while the service is unbound so that onServiceConnected
			// can do the start.
			if (freshStart && playlist != null) {
				if (audioService != null) {
					boolean isService = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isService)) {
						playTrack(0);
					}
					freshStart = false;
				}
			}
		}
	}

	/**
	 * The stored preference wins; a missing key gives OFF. A stored name that is not a RepeatMode
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			mode = RepeatMode.valueOf(prefs.getString(PREFERENCES_KEY_REPEAT_MODE, RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				} else {
					mode = RepeatMode.OFF;
				}
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			mode = ShuffleMode.valueOf(prefs.getString(PREFERENCES_KEY_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				} else {
					mode = ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	// Hands the new playlist to the service, keeping the service's current track selected where possible
	private void sameTrackMaybe(Playlist newPlaylist) {
		// A service with no playlist simply receives the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// If the service's playlist matches the activity's old one, no index search is
				// needed and only the player state is copied.
				if (!servicePlaylist.matches(playlist)) {
					// A service playing some other list keeps it, and the new playlist is not
					// handed over.
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's own index is reused when it points at the service's current
					// item. Otherwise the item is searched in the new list, first by item, then by
					// uri. For example, index -1 with the current item at position 4 of the new
					// list gives 4.
					int currentTrack = servicePlaylist.getCurrentIndex();
					if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentTrack = newPlaylist.indexOf(currentItem);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					// An index that could not be found (-1) leaves the new list's current index
					// untouched.
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// The new list takes over the service's playback state so saved state and UI agree
				// with the player.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Handles the playlist manager's results: a loaded or expanded playlist replaces the
	 * activity's playlist and is reconciled with the service, a missing saved playlist triggers
	 * expansion, and an expansion error hides the refresh action.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean playerRestart = false;
			Playlist servicePlaylist;
			if ("com.welviro.ringtonesmotorola.Audio275509.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before playlist is replaced: the service is re-handed the playlist only
				// if it had none or already held this one.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					playerRestart = true;
				}
				// Modes are read from preferences so the user's stored choice overrides whatever
				// the saved file held.
				RepeatMode activityRepeat = getRepeatMode();
				ShuffleMode activityShuffle = getShuffleMode();
				servicePlaylist = Audio275509_PlaylistManager.getCurrentPlaylist();
				if (servicePlaylist != null) {
					playlist = servicePlaylist;

					playlist.repeatMode = activityRepeat;
					playlist.shuffleMode = activityShuffle;
					// Nothing happens when the manager has no current playlist; playlist then
					// stays as it was.
					sameTrackMaybe(playlist);
					setupAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Saved right away so the file also carries the stored modes and current
					// index.
					savePlaylistFile();
					// audioService is non-null here because playerRestart is only set when it was.
					if (playerRestart) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					// Resyncs the bar and restarts the paused blink for the newly adopted
					// playlist.
					updateSeekBar();
					if (audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							if (audioService.getState() == PlaybackState.Paused) {
								if (progressBlinker != null) {
									progressBlinker.start();
								}
							}
						}
					}
				}
			} else if ("com.welviro.ringtonesmotorola.Audio275509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so it is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.welviro.ringtonesmotorola.Audio275509.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same reconciliation as PLAYLIST_LOADED, without an extra save because
				// expandPlaylist already asks the manager to save after expanding.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					playerRestart = true;
				}
				RepeatMode activityRepeat = getRepeatMode();
				ShuffleMode activityShuffle = getShuffleMode();
				servicePlaylist = Audio275509_PlaylistManager.getCurrentPlaylist();
				if (servicePlaylist != null) {
					playlist = servicePlaylist;
					playlist.repeatMode = activityRepeat;
					playlist.shuffleMode = activityShuffle;

					sameTrackMaybe(playlist);
					setupAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playerRestart) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Ends the refresh action shown by expandPlaylist.
				hideRefreshAction();
			} else if ("com.welviro.ringtonesmotorola.Audio275509.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.welviro.ringtonesmotorola.Audio275509.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an ERROR_EXPANDING status has an effect; a status name that is not a
				// PlaylistStatus constant makes valueOf throw.
				String statusName = intent.getStringExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING: {
							hideRefreshAction();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}
}
