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
import android.support.v4.content.ContextCompat;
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

public class Audio275500 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
	/**
	 * getAnalyticsEventName joins this suffix to the lower-cased type, so "Audio" becomes "audio"
	 * and the result is "audio_event".
	 */
	private static final String ANALYTICS_EVENT_NAME_SUFFIX = "_event";

	/**
	 * Passed under the FILENAME extra to every LOAD, SAVE and EXPAND request, so the playlist
	 * manager reads and writes one file for this screen.
	 */
	private static final String PLAYLIST_FILENAME = "Audio275500_playlist.json";
	/**
	 * Handed to the cache service in cacheConnection.onServiceConnected through requestCacheFile.
	 */
	private static final String CACHE_FILENAME = "Audio275500_cache.dat";

	/**
	 * Preferences file for the shuffle and repeat modes; it is separate from
	 * getPreferences(MODE_PRIVATE), which stores the list scroll position and current track.
	 */
	private static final String SHARED_PREFS_NAME = "com.welviro.ringtonesmotorola.AudioActivity";

	/**
	 * Both keys store an enum constant's name(), and the getters read it back with valueOf, so
	 * renaming an enum constant breaks values already stored.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	private static boolean sEnabled = true;

	/**
	 * Static, so one checker serves every instance of this screen; isParentReachable asks it about
	 * the "material" parent.
	 */
	private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + ANALYTICS_EVENT_NAME_SUFFIX;
	}

	/**
	 * -1 means the app name resource has not been resolved yet; onCreate fills it once, and the
	 * share actions pass it to ActivityUtils.getAppName.
	 */
	int appVariant = -1;

	/**
	 * Holds REQUEST_CODE_SET_RINGTONE, _NOTIFICATION or _ALARM while a write-settings or
	 * storage-permission dialog is open, so the request can be finished from onActivityResult or
	 * onRequestPermissionsResult; -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Despite its name this carries the playlist position of the chosen track, as its use as the
	 * first argument of setAsSound shows; it is saved under "PendingItemIndex" and -1 means none.
	 */
	private int pendingRingtoneType = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created on first use by showToast and then reused, so a new shuffle or repeat message
	 * replaces the text of the one Toast instead of creating another.
	 */
	private Toast toast = null;
	/**
	 * Both start as the same colour and are replaced by applyThemeColor; activeColor tints the
	 * transport controls and enabled indicators, inactiveColor tints indicators whose mode is off.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * Set only when onToolbarSwatchReady receives a colour other than -1, and then painted behind
	 * the music controls.
	 */
	private int toolbarColor;

	/**
	 * Set in onServiceConnected and cleared only in onDestroy, so after onStop it can still refer
	 * to the service while serviceBound is false.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * serviceBound turns true only when the connection arrives; bindRequested turns true as soon
	 * as bindService is called, which stops onStart from binding a second time while the first
	 * bind is still pending.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Each receiver field is null while unregistered; onStart registers only when the field is
	 * null and onStop unregisters and clears it, so registration pairs with one start/stop cycle.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Receives the AudioService through ServiceBinder on the main thread and reconciles the
	 * service's playlist with the one this screen shows, then refreshes the controls.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			// Runs first so the seek bar, times and title reflect the service as soon as it
			// becomes reachable; before the connection updateSeekBar could only disable the bar.
			updateSeekBar();

			// A service that is already paused gets the blinking current-time display back, since
			// onStop stopped the blinker.
			if(audioService.getState() == PlaybackState.Paused)
			{
				if(blinker != null)
				{
					blinker.start();
				}
			}

			if(playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				if(servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// The service has no tracks, so hand it this playlist
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else
				{
					// The service is already holding a playlist; adopt it if it is the same one
					if(playlist.isSameAs(servicePlaylist))
					{
						// From here the activity and the service share one Playlist object, so
						// index changes made by the service show in the list without copying.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						// The adapter is pointed at the shared instance too, otherwise the rows
						// would keep drawing the discarded copy.
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

						if(adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// Whichever of this callback and refreshList sees both the playlist and the
				// service first decides whether to start track 0 and clears firstLoad. That way
				// the first track is started at most once per fresh launch.
				if(firstLoad)
				{
					// Only start the player the first time we load the playlist
					boolean playlistSame = playlist.isSameAs(audioService.getPlaylist());

					// Track 0 is started when the service is stopped, or when it is paused on a
					// different playlist; a paused service on this same playlist, or a playing
					// one, is left as it is so the user's session is not restarted.
					if(audioService.isStopped() || (audioService.isPaused() && !playlistSame))
					{
						playTrackAt(0);
					}

					firstLoad = false;
				}
			}

			// The indicators are read from preferences rather than the service so they match what
			// the menus show.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its reference, so callers cannot rely
			// on a null check alone to know the binding is live.
			serviceBound = false;
		}
	};

	/**
	 * Inflated in onCreateDialog and filled in onPrepareDialog; onSaveInstanceState reads its
	 * scroll offset while the info dialog is showing.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's text, saved across recreation and reapplied by a posted
	 * scrollTo.
	 */
	int trackInfoScrollY;
	/**
	 * These strings are what the info dialog shows; each empty or null value hides that row, and
	 * all are saved and restored through the instance-state bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose details are being fetched while the progress dialog is up; it is parcelled into
	 * the saved state so a recreated activity restarts the fetch from onPrepareDialog.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running fetch task; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose fetch came back empty, compared by isNewHtml to avoid
	 * querying it again; volatile so a write from the fetch callback is seen wherever it is read.
	 */
	volatile String lastBadHtml;
	/**
	 * Result of Playlist.isExpandable for this screen's resources; when true the playlist is
	 * obtained through the manager, the refresh menu item is kept, and onStop and onRestart save
	 * or reload it.
	 */
	private boolean playlistExpandable;
	/**
	 * True only for a fresh launch with no saved state; it lets exactly one of onServiceConnected
	 * and refreshList start track 0.
	 */
	private boolean firstLoad;

	private boolean retainingInstance;

	/**
	 * Handles the playlist manager's broadcasts: a loaded or expanded playlist is installed, a
	 * failed load triggers expansion, and an expansion error hides the refresh spinner.
	 * PLAYLIST_SAVED is registered in onStart but matches none of the branches, so it has no
	 * effect.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.welviro.ringtonesmotorola.Audio275500.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed against the old playlist before it is replaced: true when the service
				// had no playlist or was following this one, false when there is no service, so
				// the later setPlaylist only redirects a service that was already tied to this
				// screen.
				boolean audioServiceIsSameAsPlaylist = false;

				if(audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();

					if(servicePlaylist != null)
					{
						audioServiceIsSameAsPlaylist = servicePlaylist.isSameAs(playlist);
					}
					else
					{
						audioServiceIsSameAsPlaylist = true;
					}
				}

				// The modes come from preferences so the freshly loaded playlist takes the user's
				// current choices rather than whatever was stored in the file.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				// The manager leaves its result in a static slot rather than in the intent, so a
				// null here means nothing usable was produced and the broadcast is ignored.
				Playlist playlistFromManager = Audio275500_PlaylistManager.getCurrentPlaylist();

				if(playlistFromManager != null)
				{
					playlist = playlistFromManager;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Runs before refreshList so the list opens on the service's current track and
					// the service is given the new instance.
					recoverPlayerState(playlist);

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Writes the playlist, now carrying the current modes, back through the
					// manager.
					savePlaylist();

					if(audioServiceIsSameAsPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					// Restores the paused blink once the new playlist is known to be the one the
					// service plays.
					if(audioService != null && isPlayingCurrentPlaylist())
					{
						PlaybackState playbackState = audioService.getState();

						if(playbackState == PlaybackState.Paused)
						{
							if(blinker != null)
							{
								blinker.start();
							}
						}
					}
				}
			}
			else if("com.welviro.ringtonesmotorola.Audio275500.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no stored playlist to load, it is rebuilt from the resource arrays; the
				// result comes back as PLAYLIST_EXPANDED.
				startPlaylistExpand();
			}
			else if("com.welviro.ringtonesmotorola.Audio275500.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handling as PLAYLIST_LOADED except that nothing is saved here, because the
				// expand request asked the manager to save after expanding.
				boolean audioServiceIsSameAsPlaylist = false;

				if(audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();

					if(servicePlaylist != null)
					{
						audioServiceIsSameAsPlaylist = servicePlaylist.isSameAs(playlist);
					}
					else
					{
						audioServiceIsSameAsPlaylist = true;
					}
				}

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlistFromManager = Audio275500_PlaylistManager.getCurrentPlaylist();

				if(playlistFromManager != null)
				{
					playlist = playlistFromManager;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					recoverPlayerState(playlist);

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if(audioServiceIsSameAsPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Ends the spinner that startPlaylistExpand started, whether or not a playlist
				// came back.
				hideRefreshItem();
			}
			else if("com.welviro.ringtonesmotorola.Audio275500.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.STATUS");

				if(statusString != null)
				{
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant; only ERROR_EXPANDING has a reaction.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch(status)
					{
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if(!"com.welviro.ringtonesmotorola.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.welviro.ringtonesmotorola.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * The view fields are found lazily by their setters; onStop nulls trackTitleView and seekBar
	 * so they are looked up again after restart.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	/**
	 * Last text given to setTrackTitle, kept even if the view is missing, saved in the instance
	 * state and used to decide whether a stop should blank the title.
	 */
	private String statusText;

	/**
	 * Routes taps from the transport buttons and the two mode indicators, which onCreate
	 * registered with this listener.
	 */
	@Override
	public void onClick(View v)
	{
		if(v != null)
		{
			int id = v.getId();

			// Play always hands this screen's playlist to the service first, so pressing it takes
			// over from any other playlist the service was playing.
			if(id == R.id.play)
			{
				if(audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					if(playlist != null)
					{
						// Resumes at the playlist's current index, which prev and next may have
						// moved while nothing was playing; without a playlist index 0 is sent.
						serviceIntent.putExtra("com.welviro.ringtonesmotorola.extra.TRACK_INDEX", playlist.getCurrentIndex());
					}
					else
					{
						serviceIntent.putExtra("com.welviro.ringtonesmotorola.extra.TRACK_INDEX", 0);
					}

					serviceIntent.putExtra("com.welviro.ringtonesmotorola.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if(id == R.id.pause)
			{
				if(audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if(id == R.id.stop)
			{
				if(audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if(id == R.id.prev)
			{
				// When the service plays this playlist it moves the track itself; otherwise only
				// the local cursor moves and the list is redrawn, and no playback starts.
				if(isPlayingCurrentPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else
				{
					if(playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(id == R.id.next)
			{
				if(isPlayingCurrentPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else
				{
					if(playlist != null)
					{
						// MANUAL tells the playlist the step came from the user, as opposed to
						// reaching the end of a track.
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(id == R.id.indicator_shuffle)
			{
				ShuffleMode mode = getShuffleMode();

				// Shuffle has two states, so the indicator toggles between them and shows a toast
				// naming the new state.
				if(mode == ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if(id == R.id.indicator_repeat)
			{
				RepeatMode mode = getRepeatMode();

				// Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch(mode)
				{
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * True while the info dialog should be visible; cleared by its OK button or by cancelling, and
	 * saved so the dialog is rebuilt after recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * A phone type of PHONE_TYPE_NONE counts as no phone service; the result hides the ringtone
	 * context-menu entry and blocks setting a ringtone in setAsSound.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasPhoneService = true;

		// A device whose phone type is unknown is treated as able to make calls
		if(telManager != null)
		{
			hasPhoneService = telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return hasPhoneService;
	}

	/**
	 * Stores an empty playlist shell carrying id, modes and class name in the manager's slot, then
	 * sends EXPAND with the four resource array ids so the manager can fill it. The outcome
	 * arrives as PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs until then.
	 */
	private void startPlaylistExpand()
	{
		Intent intent = new Intent("com.welviro.ringtonesmotorola.Audio275500.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio275500_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// The id is the same string onCreate gives the playlist it builds directly from resources.
		builder.playlistId = "Audio275500/playlist_759630_417767_275500";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();

		Audio275500_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILES_RES_ID", R.array.Audio275500_track_files);
		intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio275500_track_titles);
		intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio275500_track_descriptions);
		intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio275500_track_types);
		intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// Asks the manager to write the expanded result to PLAYLIST_FILENAME itself, which is why
		// the PLAYLIST_EXPANDED handler does not call savePlaylist.
		intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		// If the options menu does not exist yet, showRefreshItem only records the request and
		// onCreateOptionsMenu starts the spinner later.
		showRefreshItem();
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio275500_activity_title);
	}

	@Override
	protected boolean isParentReachable()
	{
		return sParentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * All four context-menu features are enabled here; each flag is checked both when the menu is
	 * built and when an item is chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuShown = true;

	/**
	 * Null whenever the menu has not been created or the refresh item was removed; showRefreshItem
	 * and hideRefreshItem check it before expanding or collapsing.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the menu existed; onCreateOptionsMenu honours it and
	 * it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True when the playlist can be expanded; onCreateOptionsMenu removes the refresh item when it
	 * is false.
	 */
	private boolean needRefreshAction;

	/**
	 * Attaches an adapter on the first call and afterwards only swaps its playlist, restores the
	 * scroll position saved by saveListState, and settles the first-load autoplay if the service
	 * is already connected.
	 */
	private void refreshList()
	{
		if(recyclerView != null)
		{
			if(recyclerView.getAdapter() == null)
			{
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio275500);
				recyclerView.setAdapter(adapter);
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

				if(adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);

			if(sharedPrefs != null)
			{
				// Defaults to row 0 when nothing was saved yet.
				int listIndex = sharedPrefs.getInt("listIndex", 0);

				if(layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// Runs only when the service is already connected; otherwise firstLoad stays true and
			// onServiceConnected makes the same decision later.
			if(firstLoad)
			{
				if(playlist != null && audioService != null)
				{
					boolean playlistSame = playlist.isSameAs(audioService.getPlaylist());

					if(audioService.isStopped() || (audioService.isPaused() && !playlistSame))
					{
						playTrackAt(0);
					}

					firstLoad = false;
				}
			}
		}
	}

	/**
	 * Makes position current, asks the service to play it and keeps the seek bar in step;
	 * recyclerView must already exist, so this may only run after onCreate.
	 */
	private void playTrackAt(int position)
	{
		if(playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

		// The adapter decides whether the position holds a track; an out-of-range position yields
		// no item and nothing is sent to the service.
		AudioItem item = adapter != null ? adapter.getItem(position) : null;

		if(item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.welviro.ringtonesmotorola.extra.TRACK_INDEX", position);
			startService(serviceIntent);

			// Nulling the title view makes updateSeekBar, which only writes the title when that
			// field is null, show the new track's now-playing text.
			trackTitleView = null;

			// If the service is not bound yet, the play intent itself is used to bind, and
			// onServiceConnected refreshes the seek bar once the connection arrives.
			if(!serviceBound)
			{
				bindRequested = true;
				bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	/**
	 * Inflates the controls, wires the buttons and list, restores saved state, then chooses how to
	 * obtain the playlist: wait for a busy manager, ask it to load, or build it from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio275500_activity_title);

		// The stub is looked up before the buttons because the play, pause and other controls only
		// exist after it is inflated.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		if(stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// -1 leaves the inflated root with the id from its own layout; onToolbarSwatchReady
			// later finds the controls by R.id.music_controls.
			stub.setInflatedId(-1);
			View inflatedView = stub.inflate();

			if(inflatedView == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// The two button fields may already be set by updatePlayPauseButtons, so they are only
		// looked up when still null.
		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

		if(prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);

		if(nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

		if(shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);

		if(repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}

		// The recycler is assumed to exist; later code calls recyclerView.getAdapter without a
		// null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once per instance; the value is only read when building share text.
		if(appVariant == -1)
		{
			appVariant = ActivityUtils.getAppNameResId(this);
		}

		boolean needTrackInfo;

		// The bundle keys must match those written in onSaveInstanceState; "PendingItemIndex"
		// brings back pendingRingtoneType.
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// Track info must be restored when a fetch was running or the info dialog was showing.
			needTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			if(statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			// Restoring the pending request lets a permission result that arrives after recreation
			// still finish setting the sound.
			pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
			pendingRingtoneType = savedInstanceState.getInt("PendingItemIndex", -1);
		}
		else
		{
			needTrackInfo = false;
		}

		// A recreated activity never autoplays, so a rotation does not restart track 0.
		firstLoad = savedInstanceState == null;

		// While the manager is loading or expanding, no new request is made; its broadcast
		// delivers the playlist when it finishes.
		boolean savingOrExpanding = Audio275500_PlaylistManager.isLoadingOrExpanding(this);

		if(!savingOrExpanding)
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio275500_track_types, R.array.Audio275500_track_files);

			if(playlistExpandable)
			{
				// The refresh menu item is offered only for expandable playlists; the maximum age
				// used below works out as 24 × 60 × 60 × 1000 = 86,400,000 ms.
				needRefreshAction = true;
				// Reload at once when track info has to be restored, otherwise accept a playlist up to a day old
				loadPlaylistIfStale(showingTrackInfo || needTrackInfo ? 0 : 24/*hours*/ * 60/*minutes*/ * 60/*seconds*/ * 1000/*milliseconds*/);
			}
			else
			{
				// A non-expandable playlist is built synchronously from the four resource arrays,
				// with no round trip through the manager.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.playlistId = "Audio275500/playlist_759630_417767_275500";
				builder = builder.fromResources(this, R.array.Audio275500_track_files, R.array.Audio275500_track_titles, R.array.Audio275500_track_descriptions, R.array.Audio275500_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();

				playlist = builder.build();

				refreshList();
			}
		}
		else
		{
			// On a fresh start the flags are computed here; after recreation they were already
			// restored from the bundle.
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio275500_track_types, R.array.Audio275500_track_files);
				needRefreshAction = playlistExpandable;
			}

			boolean expanding = Audio275500_PlaylistManager.isExpanding(this);

			if(expanding)
			{
				showRefreshItem();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The rotation at creation is kept in displayRotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if(display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 tells applyThemeColor to take the text colour from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyThemeColor(-1);
	}

	/**
	 * Toggles the current-time text between visible and invisible on each tick of the
	 * BlinkController; it is started for a paused service and stopped on preparing, stopped or
	 * playing, and in onStop, where the text is made visible again.
	 */
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			// The view may not have been looked up yet, in which case a tick does nothing and
			// blinkOn does not change.
			if(currentTimeView != null)
			{
				// Blink on and off
				if(blinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Builds the two managed dialogs: the info dialog over trackInfoView and the indeterminate
	 * progress dialog shown while details are fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch(id)
		{
			case DIALOG_TRACK_INFO_ID:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept in a field because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll position.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Clearing the flag on OK or cancel keeps a recreated activity from
						// reopening a dialog the user already closed.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				})
				.create();
				break;
			}
			case DIALOG_TRACK_TASK_ID:
			{
				// The fetch itself starts in onPrepareDialog, so a managed dialog re-shown after
				// recreation restarts it from the restored pendingTrackInfoItem.
				ProgressDialog progDialog = new ProgressDialog(this);
				progDialog.setMessage(this.getString(R.string.getting_track_info));
				progDialog.setIndeterminate(true);
				progDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the spinner cancels the task and clears pendingTrackInfoItem,
						// so neither a late result nor a recreation reopens the info dialog.
						if(trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							// removeDialog discards the managed dialog so it is not restored when
							// the activity is recreated.
							Audio275500.this.removeDialog(DIALOG_TRACK_TASK_ID);
						}
					}
				});

				dialog = progDialog;
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Inflates the options menu, pins the share item as an action when sharing is on, and keeps or
	 * removes the refresh item according to needRefreshAction.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if(shareMenuShown)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if(shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists, and its reference is stored for
		// the spinner helpers.
		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Starts a spinner that was requested before the menu existed.
			if(startProgressWhenReady)
			{
				showRefreshItem();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels any running fetch and drops the service reference after the superclass has torn
	 * down.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Cancelling prevents a late result from posting dialog work to a destroyed activity.
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;

		audioService = null;
	}

	/**
	 * Handles the options menu; returning false for an item passes it to the superclass as well.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		switch(item.getItemId())
		{
			// Repeat items require a playlist; without one they are left to the superclass.
			case R.id.repeat_mode_off:
				if(playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
				}
				else
				{
					handled = false;
				}

				break;
			case R.id.repeat_mode_single:
				if(playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				}

				break;
			case R.id.repeat_mode_all:
				if(playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}

				break;
			// The shuffle items set the mode but report unhandled, so the superclass also receives
			// them.
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			// Saves the scroll position before the list is rebuilt by expansion, so refreshList
			// can restore it.
			case R.id.refresh:
				saveListState();
				startPlaylistExpand();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// This item only shows the no-current-track message.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			// Builds the share text from the service's now-playing text when a track is prepared,
			// otherwise from the playlist's current item, and falls back to a message naming the
			// app.
			case R.id.share:
			{
				String msg = "";

				if(audioService != null && audioService.isPrepared())
				{
					String audioTitle = audioService.getNowPlayingText();

					// A now-playing text equal to the no_track string counts as nothing playing.
					if(audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track)))
					{
						msg = getString(R.string.listening_to, audioTitle);
					}

					AudioItem item2 = audioService.getCurrentItem();

					// Remote items add their uri so the recipient can reach the stream; local
					// tracks do not.
					if(item2 != null && item2.isRemote())
					{
						if(msg.length() > 0)
						{
							msg += " ";
						}

						msg += item2.uri;
					}
				}
				else
				{
					// An index of -1 means no current track, and msg stays empty.
					if(playlist != null && playlist.getCurrentIndex() != -1)
					{
						msg = buildNowPlayingText(playlist.getCurrentItem());
					}
				}

				// An empty message at this point means no track could be described, so the app
				// name is shared instead.
				if(msg.length() == 0)
				{
					msg = getString(R.string.listening_to, ActivityUtils.getAppName(this, appVariant));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(shareIntent);
				break;
			}
			case R.id.stop:
				if(audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				break;
			default:
				handled = false;
		}

		// Only unhandled items reach the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position and the current track whenever the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	/**
	 * Fills the info dialog from the trackInfo strings, or, for the progress dialog, starts the
	 * fetch that will later fill them.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch(id)
		{
			case DIALOG_TRACK_INFO_ID:
			{
				// Runs only while the dialog is meant to be visible and its view has been
				// inflated.
				if(showingTrackInfo && trackInfoView != null)
				{
					TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);

					if(tv != null)
					{
						// A missing title falls back to the track_has_no_title text instead of an
						// empty heading.
						if(trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							tv.setText(trackInfoTitle);
						}
						else
						{
							tv.setText(this.getString(R.string.track_has_no_title));
						}
					}

					// Artist, album, year, stream statistics and description each have a heading,
					// a divider and a text view; all three are shown only when the value is
					// non-empty, otherwise all three are hidden.
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView)trackInfoView.findViewById(R.id.artist_text);

					if(trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if(heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if(line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if(tv != null)
						{
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if(line != null)
						{
							line.setVisibility(View.GONE);
						}

						if(tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView)trackInfoView.findViewById(R.id.album_text);

					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if(heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if(line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if(tv != null)
						{
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if(line != null)
						{
							line.setVisibility(View.GONE);
						}

						if(tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView)trackInfoView.findViewById(R.id.year_text);

					if(trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if(heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if(line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if(tv != null)
						{
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if(line != null)
						{
							line.setVisibility(View.GONE);
						}

						if(tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if(heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if(line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if(tv != null)
						{
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if(line != null)
						{
							line.setVisibility(View.GONE);
						}

						if(tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView)trackInfoView.findViewById(R.id.description_text);

					if(trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if(heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if(line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if(tv != null)
						{
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);

							// The scroll view lives inside the description block, so the saved
							// offset is only reapplied when a description exists.
							final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

							if(scrollview != null)
							{
								// Posted so the scroll happens after layout; scrolling before the
								// text has been measured would have no effect.
								scrollview.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollview.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if(heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if(line != null)
						{
							line.setVisibility(View.GONE);
						}

						if(tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			// Starts the fetch for pendingTrackInfoItem by one of three routes: live streams go
			// through TrackInfoFetchTask, assets are read from an AssetFileDescriptor, and other
			// uris go through StreamInfoTask.
			case DIALOG_TRACK_TASK_ID:
			{
				// Copied into a final local so the callbacks keep the item even after the field is
				// cleared.
				final AudioItem item = pendingTrackInfoItem;

				if(item != null)
				{
					if(item.type.isLiveStream())
					{
						// A stream whose last query came back empty is not queried again; its
						// dialog is shown at once with empty statistics.
						if(isNewHtml(item.uri))
						{
							pendingTrackInfoItem = item;

							TrackInfoFetchTask task = new TrackInfoFetchTask(new TrackInfoFetchTask.AudioItemListener()
							{
								@Override
								public void onTrackInfo(TrackInfo2 trackInfo)
								{
									// Identity comparison: only the TrackInfo2.empty() instance
									// marks the result as empty.
									if(trackInfo == TrackInfo2.empty())
									{
										// Remember the address so it is not queried again
										lastBadHtml = item.uri;
									}

									showTrackInfo(item, trackInfo);
								}

								@Override
								public void onError(String html, int code)
								{
								}
							});
							trackInfoTask = task;
							task.execute(new String[] {item.uri});
						}
						else
						{
							showTrackInfo(item, TrackInfo2.empty());
						}
					}
					else
					{
						pendingTrackInfoItem = item;

						// Shared by the asset and stream routes; the metadata fields are copied
						// out before the UI work is posted.
						TrackInfoListener listener = new TrackInfoListener()
						{
							@Override
							public void onTrackInfo(TrackInfo info)
							{
								// A null info is accepted and treated as all fields missing.
								final String title = (info != null) ? info.title : null;
								final String album = (info != null) ? info.album : null;
								final String artist = (info != null) ? info.artist : null;
								final String year = (info != null) ? info.year : null;
								trackInfoTask = null;
								pendingTrackInfoItem = null;

								// The dialog work goes through uiHandler, which was created with
								// the activity, so it runs on the thread that owns the dialogs.
								if(uiHandler != null)
								{
									uiHandler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(DIALOG_TRACK_TASK_ID);
											// An empty or missing metadata title falls back to the
											// playlist title, for example "" becomes item.title.
											trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
											trackInfoAlbum = album;
											trackInfoArtist = artist;
											trackInfoYear = year;
											// Non-stream tracks never have stream statistics, so
											// that row is hidden.
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO_ID);
										}
									});
								}
							}
						};

						// Tracks bundled as assets are opened from the APK; anything else is
						// handed to StreamInfoTask by uri.
						if(item.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoTask = task;

							try
							{
								String filename = item.uri;
								String folder = (playlist != null) ? playlist.folder : null;
								// With folder "tones" and uri "a.mp3" the asset path becomes
								// "tones/a.mp3"; a null or empty folder leaves just "a.mp3".
								String filepath = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;

								// openFd throws IOException for a missing asset or one stored
								// compressed, which is handled below.
								task.execute(new AssetFileDescriptor[] {getAssets().openFd(filepath)});
							}
							catch(IOException e1)
							{
								// On failure the dialog still opens, showing what the playlist
								// itself knows about the track.
								e1.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;

								if(uiHandler != null)
								{
									uiHandler.post(new Runnable()
									{
										@Override
										public void run()
										{
											// Fall back to what the playlist knows about the track
											showTrackInfo(item, TrackInfo2.empty());
										}
									});
								}
							}
						}
						else
						{
							// Non-asset, non-live tracks have their metadata read from the uri by
							// StreamInfoTask.
							StreamInfoTask task = new StreamInfoTask(listener);
							trackInfoTask = task;
							task.execute(new String[] {item.uri});
						}
					}
				}
				else
				{
					// With no item to fetch, for example a restored spinner without a saved item,
					// the spinner is just dismissed.
					if(uiHandler != null)
					{
						uiHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_TRACK_TASK_ID);
							}
						});
					}
				}
				break;
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * is about to show.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

		if(shuffleModeItem != null)
		{
			SubMenu shuffleModeSubmenu = shuffleModeItem.getSubMenu();

			if(shuffleModeSubmenu != null)
			{
				ShuffleMode mode = getShuffleMode();
				MenuItem item;

				if(mode == ShuffleMode.SEQUENTIAL)
				{
					item = shuffleModeSubmenu.findItem(R.id.shuffle_mode_off);

					if(item != null)
					{
						item.setChecked(true);
					}
				}
				else
				{
					item = shuffleModeSubmenu.findItem(R.id.shuffle_mode_on);

					if(item != null)
					{
						item.setChecked(true);
					}
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

		if(repeatModeItem != null)
		{
			SubMenu repeatModeSubmenu = repeatModeItem.getSubMenu();

			if(repeatModeSubmenu != null)
			{
				RepeatMode mode = getRepeatMode();
				int id;

				// Any other mode checks the OFF entry.
				switch(mode)
				{
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}

				MenuItem item = repeatModeSubmenu.findItem(id);

				if(item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * False for a null uri and for the one uri stored in lastBadHtml; only the latest failure is
	 * remembered, so after A fails and then B fails, A is queried again.
	 */
	private boolean isNewHtml(String uri)
	{
		boolean isNew = uri != null && !uri.equals(lastBadHtml);

		return isNew;
	}

	/**
	 * Fills the info fields for a live stream: the song title is appended to the item title, and
	 * the listener and bitrate statistics become the stream text.
	 */
	private void setTrackInfo(AudioItem item, TrackInfo2 trackInfo)
	{
		if(trackInfo != null && trackInfo != TrackInfo2.empty())
		{
			// Uses the platform line separator between lines.
			String newLine = System.getProperty("line.separator");

			// For example item title "Radio One" and song "Tune" give "Radio One", an empty line,
			// then "Tune".
			if(trackInfo.getSongTitle().length() > 0)
			{
				trackInfoTitle = item.title + newLine + newLine + trackInfo.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}

			// Any non-zero status shows as online and zero as offline.
			String status = trackInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);

			// Five lines: status, current and unique listeners, peak, maximum and bitrate, each
			// formatted by its string resource.
			trackInfoShoutcast = status + newLine
			+ getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine
			+ getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine
			+ getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine
			+ getString(R.string.metadata_bitrate, trackInfo.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		// Cleared so the artist, album and year rows are hidden for streams.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the fetch state at once, then posts the swap from spinner to info dialog to the
	 * handler's thread.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
	{
		// Clearing these before the post stops a later cancel of the spinner from affecting a
		// fetch that has already finished.
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if(uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_TRACK_TASK_ID);
					setTrackInfo(item, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_ID);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Finishes a ringtone request after the storage permission answer; the request code says which
	 * sound type and pendingRingtoneType says which track.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch(requestCode)
		{
			// The three request codes double as permission request codes, as
			// saveWithStoragePermission passes them to requestPermissions.
			case REQUEST_CODE_SET_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// pendingRingtoneType holds the track position stored before the permission
					// prompt.
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			case REQUEST_CODE_SET_NOTIFICATION:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			case REQUEST_CODE_SET_ALARM:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}

				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared on every outcome, including codes passed on to the
		// superclass.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Receives toolbar colours; a background of -1 leaves the controls' background unchanged.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor)
	{
		// -1 is treated as no colour.
		if(bgColor != -1)
		{
			toolbarColor = bgColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

			if(layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(textColor);
	}

	/**
	 * Picks activeColor, either from the argument or, for -1, from the toolbar theme's text
	 * colour, then derives inactiveColor and tints the controls with them.
	 */
	private void applyThemeColor(int defaultColor)
	{
		// When the theme attribute cannot be resolved, activeColor keeps its previous value.
		if(defaultColor == -1)
		{
			int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if(attr != 0)
			{
				activeColor = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, attr));
			}
		}
		else
		{
			activeColor = defaultColor;
		}

		// inactiveColor equals activeColor unless the toolbar theme provides an accent;
		// activeColor is passed along with the themed context to getAccentColor.
		inactiveColor = activeColor;

		int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if(attr != 0)
		{
			inactiveColor = ThemeUtils.getAccentColor(ThemeUtils.themedContext(this, attr), activeColor);
		}

		ImageView playImage = (ImageView)findViewById(R.id.play);

		if(playImage != null)
		{
			playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		playImage = (ImageView)findViewById(R.id.pause);

		if(playImage != null)
		{
			playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);

		if(textView != null)
		{
			textView.setTextColor(activeColor);
		}

		textView = (TextView)findViewById(R.id.time_current);

		if(textView != null)
		{
			textView.setTextColor(activeColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.prev);

		if(imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);

		if(imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// The indicators start in the inactive colour; updateShuffleIndicator and
		// updateRepeatIndicator recolour them once the modes are known.
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);

		if(imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);

		if(imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);

		if(textView != null)
		{
			textView.setTextColor(activeColor);
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Cancelled in onStop.
	 */
	private CacheCheckTask cacheCheckTask;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheConnectionHolder pendingPlaylistLoad;

	/**
	 * Returns from the system write-settings screen and continues a pending ringtone request with
	 * the storage-permission step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == REQUEST_CODE_WRITE_SETTINGS)
		{
			// The permission is checked again rather than trusting the result code, since that
			// screen reports the grant only through the setting itself.
			if(canWriteSettings())
			{
				if(pendingRequestCode != -1 && pendingRingtoneType != -1)
				{
					saveWithStoragePermission(pendingRequestCode, pendingRingtoneType);
				}
			}
			else
			{
				// Declining write access drops the pending request.
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}

		// The superclass still sees every result, including this one.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * On return from a stopped state, an expandable playlist is expanded again or reloaded
	 * depending on the status the manager recorded.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Non-expandable playlists were built from resources and need no reload.
		if(playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus saveStatus = Audio275500_PlaylistManager.readStatus(this);

			// An EXPANDED status triggers a new expansion, while a SAVED playlist is only reloaded
			// if its file is older than the limit.
			if(saveStatus == PlaylistStatus.EXPANDED)
			{
				startPlaylistExpand();
			}
			else if(saveStatus == PlaylistStatus.SAVED)
			{
				// The limit is 24 × 60 × 60 × 1000 = 86,400,000 ms.
				loadPlaylistIfStale(24/*hours*/ * 60/*minutes*/ * 60/*seconds*/ * 1000/*milliseconds*/);
			}
		}
	}

	/**
	 * Asks the manager to load PLAYLIST_FILENAME subject to the age limit; the answer comes back
	 * as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to expansion.
	 */
	private void loadPlaylistIfStale(long maxAgeMilliseconds)
	{
		Intent intent = new Intent("com.welviro.ringtonesmotorola.Audio275500.PlaylistManager.action.LOAD", null, this, Audio275500_PlaylistManager.class);
		intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// onCreate passes 0 when track info has to be restored, and one day otherwise.
		intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

		startService(intent);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * The flag is cleared again in onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes every piece of state that onCreate reads back; the keys must stay in step with that
	 * method.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// The item is written only when a fetch is running, so its absence after restore means
		// nothing was pending.
		if(pendingTrackInfoItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll position is read from the live view only while the info dialog is showing;
		// otherwise the stored value is saved unchanged.
		if(showingTrackInfo && trackInfoView != null)
		{
			View scrollview = trackInfoView.findViewById(R.id.scrollview);

			if(scrollview != null)
			{
				trackInfoScrollY = scrollview.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
		savedInstanceState.putInt("PendingRequestCode", pendingRequestCode);
		savedInstanceState.putInt("PendingItemIndex", pendingRingtoneType);
	}

	/**
	 * Binds the playback service and registers the three broadcast receivers; onStop undoes each
	 * step.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Re-read on each start so a change made elsewhere takes effect.
		playerType = PodcastPreferences.getPlayerType(this);

		// Skipped when playTrackAt already started a bind that has not connected yet.
		if(!serviceBound && !bindRequested)
		{
			bindRequested = true;
			// The START action with BIND_AUTO_CREATE creates the service if needed; the connection
			// arrives in playbackConnection.
			Intent intent = new Intent("com.welviro.ringtonesmotorola.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.welviro.ringtonesmotorola.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Service state, now-playing text, position, track and error broadcasts drive the controls
		// through AudioServiceReceiver.
		if(audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.welviro.ringtonesmotorola.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.welviro.ringtonesmotorola.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.welviro.ringtonesmotorola.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.welviro.ringtonesmotorola.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.welviro.ringtonesmotorola.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if(audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if(setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.welviro.ringtonesmotorola.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.welviro.ringtonesmotorola.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if(setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		// Covers every broadcast the playlist manager sends for this screen.
		if(playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.welviro.ringtonesmotorola.Audio275500.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.welviro.ringtonesmotorola.Audio275500.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.welviro.ringtonesmotorola.Audio275500.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.welviro.ringtonesmotorola.Audio275500.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.welviro.ringtonesmotorola.Audio275500.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if(playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Called immediately so the bar is disabled until the service is connected and known to
		// play this playlist.
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist, cancels the cache check, unbinds, unregisters, stops blinking
	 * and resets the view references.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Skipped while the manager reports saving or expanding; an expansion started with
		// SAVE_AFTER_EXPANDING writes the file itself.
		if(playlistExpandable && !Audio275500_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// Cancelling stops the loop at its next isCancelled check.
		if(cacheCheckTask != null)
		{
			cacheCheckTask.cancel(true);
			cacheCheckTask = null;
		}

		// The service is unbound whenever a bind was requested. bindRequested is reset
		// together with it, so that onStart binds again.
		if(serviceBound || bindRequested)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if(audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if(playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Stopping the blinker could leave the time hidden, so it is made visible again.
		if(blinker != null)
		{
			blinker.stop();
		}

		if(currentTimeView != null)
		{
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// These are looked up again after restart; setTrackTitle and updateSeekBar re-find them
		// when null.
		trackTitleView = null;
		seekBar = null;

		// Any spinner is collapsed, and startProgressWhenReady is cleared with it.
		hideRefreshItem();
	}

	/**
	 * Expanding the refresh action view shows the spinner; without a menu item only the request is
	 * recorded.
	 */
	private void showRefreshItem()
	{
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the deferred request too, so a later menu creation does not start a spinner that is
	 * no longer needed.
	 */
	private void hideRefreshItem()
	{
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Updates the seek bar, time texts, title and play or pause button from the service, and
	 * enables the bar only when the service plays this screen's playlist.
	 */
	private void updateSeekBar()
	{
		// Looked up on every call because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if(seekBar != null)
		{
			// Seeking is offered only for this screen's own playlist; a service playing a
			// different list leaves the bar disabled.
			if(audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				if(audioService.isPrepared())
				{
					// The track duration is the bar's maximum, and positions are given in the same
					// unit.
					seekBar.setMax(audioService.getDuration());

					// The title is written only when the view reference is null, which playTrackAt
					// arranges before a new track starts.
					if(trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();

					// -1 means the position is unknown and is shown as 0:00; the same applies to
					// the duration below.
					if(position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();

					if(duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					// While playing, seekUpdater is scheduled one second later and keeps
					// rescheduling itself.
					if(audioService.isPlaying())
					{
						seekBar.postDelayed(seekUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Only drags made by the user seek the service, and only when it plays this
				// playlist; programmatic progress updates are ignored.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if(fromUser && audioService != null)
						{
							// The time text follows the drag even when the service is playing
							// another list.
							if(isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				// Refreshes the play and pause buttons from the actual service state.
				boolean playing = audioService.isPlaying();
				updatePlayPauseButtons(playing);
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Ids for the managed dialogs that onCreateDialog and onPrepareDialog switch on.
	 */
	private static final int DIALOG_TRACK_INFO_ID = 2;
	private static final int DIALOG_TRACK_TASK_ID = 3;

	/**
	 * Moves the seek bar once a second while the service plays; it stops rescheduling when
	 * playback halts, and updateSeekBar starts it again on the next Playing state.
	 */
	private Runnable seekUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int position = audioService.getPosition();

					if(position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// Returning without reposting is what ends the cycle.
					if(audioService.isPlaying())
					{
						seekBar.postDelayed(seekUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * The list shown by this screen; it may be replaced by the manager's result or by the
	 * service's own instance when they are the same playlist.
	 */
	private Playlist playlist;

	// Carries the service's current track and state over to a freshly loaded playlist and hands it to the service
	private void recoverPlayerState(Playlist newPlaylist)
	{
		// Without a service there is nothing to align, and the new playlist is not handed over.
		if(audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if(servicePlaylist != null)
			{
				Playlist.prepare();

				// Both callers have already set the playlist field to newPlaylist; when the
				// service's list fails matches, its position is carried over only if it isSameAs
				// the new one.
				if(!servicePlaylist.matches((Object)playlist))
				{
					// A service playing an unrelated playlist is left untouched, and the method
					// returns without calling setPlaylist.
					if(!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					// The service list's index is reused when it still points at the item the
					// service is playing; for example, index 3 holding the playing item gives
					// index 3 in the new list.
					int index = servicePlaylist.getCurrentIndex();

					// Otherwise the playing item is searched in the new list, first as an item and
					// then by uri, so a track that moved from row 3 to row 5 is still found.
					if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if(currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);

							if(index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					// An index of -1 or one outside the new list leaves its current index as it
					// was.
					if(newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// Copies the service's playback state so the list rows can show it.
				newPlaylist.playerState = audioService.getState();
			}

			// Gives the new instance to the service whenever the method has not returned early,
			// including when the service had no playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Places the playlist in the manager's static slot and asks the manager to write it to
	 * PLAYLIST_FILENAME.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.welviro.ringtonesmotorola.Audio275500.PlaylistManager.action.SAVE", null, this, Audio275500_PlaylistManager.class);
		intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// Must be set before startService, because the manager takes the playlist from the slot
		// and not from the intent.
		Audio275500_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stores the first fully visible row, the player state and the current track in
	 * getPreferences, where refreshList reads the row back.
	 */
	private void saveListState()
	{
		if(layoutManager != null)
		{
			// Returns -1 when no row is fully visible, for example with an empty list.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			// -1 is stored as 0 so restoring scrolls to the top.
			if(listIndex == -1)
			{
				listIndex = 0;
			}

			SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);

			if(sharedPrefs != null)
			{
				SharedPreferences.Editor editor = sharedPrefs.edit();

				if(editor != null)
				{
					editor.putInt("listIndex", listIndex);

					// Without a playlist only the row position is written.
					if(playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Row taps from the adapter start that track at once.
	 */
	@Override
	public void onTrackSelected(int position)
	{
		// Negative positions, such as a row that is no longer in the adapter, are ignored.
		if(position >= 0)
		{
			playTrackAt(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Context-menu group ids: the group picks the action, while the item id carries the track's
	 * position.
	 */
	private static final int MENU_GROUP_SET_RINGTONE = 1;
	private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY_STREAM = 14;
	private static final int MENU_GROUP_PLAY_FILE = 15;
	private static final int MENU_GROUP_PLAY_PAUSE = 16;
	private static final int MENU_GROUP_PLAY_STOP = 17;
	private static final int MENU_GROUP_PLAY_RESET = 18;
	private static final int MENU_GROUP_DELETE_CACHED_FILE = 19;

	/**
	 * Builds the long-press menu for a track; invalid positions and missing playlists produce no
	 * entries.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position)
	{
		if(playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);

			if(item != null)
			{
				menu.setHeaderTitle(item.title);
				// The info entry is offered only for a track that exists.
				menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone is offered only on devices with phone service.
			if(ringtoneEnabled && hasPhoneService())
			{
				menu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}

			if(notificationEnabled)
			{
				menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if(alarmEnabled)
			{
				menu.add(MENU_GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if(shareEnabled)
			{
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Runs the context-menu action chosen for the track whose position is the item id.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled;
		// The item id is the playlist position set in onCreateTrackMenu, so -1 goes straight to
		// the superclass.
		int position = item.getItemId();

		if(position != -1)
		{
			switch(item.getGroupId())
			{
				case MENU_GROUP_SET_RINGTONE:
				{
					// The enabled flag is checked again, so disabling a feature also blocks its
					// handling.
					if(ringtoneEnabled)
					{
						// Write-settings access is checked first; without it the user is asked,
						// and the request resumes from onActivityResult.
						if(canWriteSettings())
						{
							saveWithStoragePermission(REQUEST_CODE_SET_RINGTONE, position);
						}
						else
						{
							showWriteSettingsDialog(REQUEST_CODE_SET_RINGTONE, position);
						}
					}

					break;
				}
				case MENU_GROUP_SET_NOTIFICATION_SOUND:
				{
					if(notificationEnabled)
					{
						if(canWriteSettings())
						{
							saveWithStoragePermission(REQUEST_CODE_SET_NOTIFICATION, position);
						}
						else
						{
							showWriteSettingsDialog(REQUEST_CODE_SET_NOTIFICATION, position);
						}
					}

					break;
				}
				case MENU_GROUP_SET_ALARM_SOUND:
				{
					if(alarmEnabled)
					{
						if(canWriteSettings())
						{
							saveWithStoragePermission(REQUEST_CODE_SET_ALARM, position);
						}
						else
						{
							showWriteSettingsDialog(REQUEST_CODE_SET_ALARM, position);
						}
					}

					break;
				}
				case MENU_GROUP_SHARE:
				{
					if(shareEnabled)
					{
						Intent intent = null;

						if(playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);

							if(audioItem != null)
							{
								String msg = buildNowPlayingText(audioItem);

								if(msg.length() == 0)
								{
									msg = getString(R.string.listening_to, ActivityUtils.getAppName(this, appVariant));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, msg);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if(intent != null)
						{
							startActivity(intent);
						}
					}

					break;
				}
				// Only sets the pending item and shows the spinner; onPrepareDialog performs the
				// fetch.
				case MENU_GROUP_TRACK_INFO:
				{
					if(playlist != null)
					{
						AudioItem playlistItem = playlist.getItem(position);

						if(playlistItem != null)
						{
							playlistItem.type.isLiveStream();
							pendingTrackInfoItem = playlistItem;
							showDialog(DIALOG_TRACK_TASK_ID);
						}
					}

					break;
				}
				case MENU_GROUP_DOWNLOAD_AND_PLAY:
				{
					if(playlist != null)
					{
						AudioItem playlistItem = playlist.getItem(position);

						// Only cacheable, non-live tracks are downloaded.
						if(playlistItem != null && playlistItem.isCacheable() && !playlistItem.type.isLiveStream())
						{
							if(audioCacheService != null)
							{
								// A bound cache service is called directly; otherwise the download
								// is requested by intent, with AUTOPLAY true here and false for
								// the plain download.
								audioCacheService.downloadFile(playlistItem.uri, false, true);
							}
							else
							{
								Intent intent = new Intent("com.welviro.ringtonesmotorola.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.welviro.ringtonesmotorola.extra.FROM_URI", playlistItem.uri);
								intent.putExtra("com.welviro.ringtonesmotorola.extra.AUTOPLAY", true);
								this.startService(intent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}

					break;
				}
				case MENU_GROUP_DOWNLOAD:
				{
					if(playlist != null)
					{
						AudioItem playlistItem = playlist.getItem(position);

						if(playlistItem != null && playlistItem.isCacheable() && !playlistItem.type.isLiveStream())
						{
							if(audioCacheService != null)
							{
								audioCacheService.downloadFile(playlistItem.uri, false, false);
							}
							else
							{
								Intent intent = new Intent("com.welviro.ringtonesmotorola.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.welviro.ringtonesmotorola.extra.FROM_URI", playlistItem.uri);
								intent.putExtra("com.welviro.ringtonesmotorola.extra.AUTOPLAY", false);
								this.startService(intent);
							}
						}
					}

					break;
				}
				case MENU_GROUP_CANCEL_DOWNLOAD:
				{
					if(playlist != null && audioCacheService != null)
					{
						AudioItem item2 = playlist.getItem(position);

						if(item2 != null)
						{
							audioCacheService.cancelDownload(item2.uri);
						}
					}

					break;
				}
				case MENU_GROUP_PLAY_STREAM:
				{
					playTrackAt(position);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case MENU_GROUP_PLAY_FILE:
				{
					playTrackAt(position);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}
				// Pause and stop act only when the chosen track is the current one of the playlist
				// the service is playing.
				case MENU_GROUP_PLAY_PAUSE:
				{
					if(audioService != null && playlist != null)
					{
						// The choice of track matters because the service's pause and stop actions
						// apply to whatever it is playing.
						if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}

					break;
				}
				case MENU_GROUP_PLAY_STOP:
				{
					if(audioService != null && playlist != null)
					{
						if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}

					break;
				}
				// Resets the saved progress of a track to zero and rewinds it if it is playing
				// now; the list is redrawn only when something was reset.
				case MENU_GROUP_PLAY_RESET:
				{
					if(audioService != null && playlist != null)
					{
						boolean reset;

						if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							// Rewinds the live playback as well as the stored progress.
							audioService.seekTo(0);

							if(audioCacheService != null)
							{
								audioCacheService.setItemProgress(playlist.getUri(position), 0);
							}

							reset = true;
						}
						else if(audioCacheService != null)
						{
							// A track that is not playing only has its stored progress cleared,
							// which needs the cache service.
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
							reset = true;
						}
						else
						{
							reset = false;
						}

						// Without the cache service and without a playing match, nothing changes
						// and the list is left as it is.
						if(reset)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if(adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}

					break;
				}
				case MENU_GROUP_DELETE_CACHED_FILE:
				{
					if(playlist != null)
					{
						AudioItem playlistItem = playlist.getItem(position);

						if(playlistItem != null)
						{
							if(audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(playlistItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.welviro.ringtonesmotorola.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.welviro.ringtonesmotorola.extra.FROM_URI", playlistItem.uri);
								this.startService(intent);
							}
						}
					}

					break;
				}
				default:
				{
					return super.onContextItemSelected(item);
				}
			}

			handled = true;
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	// Brings the cache state of each playlist entry in line with the player and the cached files
	final class CacheCheckTask extends AsyncTask
	{
		Audio275500 activity;

		/**
		 * Walks the playlist in the background and returns Boolean true when any cache entry
		 * changed; cancellation is checked before each track.
		 */
		@Override
		protected Object doInBackground(Object[] arg)
		{
			boolean changed;

			// Without a playlist or cache service the task reports no change.
			if(activity.playlist != null && activity.audioCacheService != null)
			{
				// The cached flag is kept only when caching is enabled and the file exists; queued
				// downloads are resumed only when auto-download is on.
				boolean deleteCachedFiles = CacheSettings.isCacheEnabled();
				boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();

				if(activity.audioService != null)
				{
					// The service's current item is considered only when the service plays this
					// playlist; otherwise the status update at the end of the loop is skipped.
					boolean useAudioServiceItem = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem audioServiceItem = useAudioServiceItem ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					changed = false;

					// Bounded by the size read before the loop; a cancelled task stops at the next
					// track.
					for(int i = 0; i < count && !this.isCancelled(); i++)
					{
						AudioItem playlistItem = activity.playlist.getItem(i);

						if(playlistItem != null)
						{
							String uri = playlistItem.uri;
							boolean isSameAsServiceItem = playlistItem.matches(audioServiceItem);

							if(activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								// For example, with caching enabled and the file deleted, or
								// caching disabled while the file still exists, the cached flag is
								// cleared.
								if(cacheItem.cached && !(deleteCachedFiles && activity.isCachedFile(uri)))
								{
									activity.audioCacheService.setItemCached(uri, false);
									changed = true;
								}

								CacheState state = cacheItem.state;

								// A queued entry restarts its download only for cacheable,
								// non-live tracks.
								if(resumeQueued && state == CacheState.QUEUED)
								{
									if(playlistItem.isCacheable() && !playlistItem.type.isLiveStream())
									{
										activity.audioCacheService.downloadFile(playlistItem.uri, false, false);
									}
								}
								else if((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!useAudioServiceItem || !isSameAsServiceItem))
								{
									// Entries still marked playing or streaming that are not the
									// service's current track are marked stopped.
									activity.audioCacheService.setItemStatus(uri, CacheState.STOPPED);
									changed = true;
								}
							}

							// The service's current track gets STREAMING, PLAYING or PAUSED to
							// match the service; a stopped service leaves its status as it was.
							if(useAudioServiceItem && isSameAsServiceItem)
							{
								if(activity.audioService.isPlaying())
								{
									if(activity.audioService.isStreaming())
									{
										activity.audioCacheService.setItemStatus(uri, CacheState.STREAMING);
										changed = true;
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheState.PLAYING);
										changed = true;
									}
								}
								else if(activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(uri, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a playback service only the cached flags are checked.
					int count = activity.playlist.size();
					changed = false;

					for(int i = 0; i < count && !this.isCancelled(); i++)
					{
						AudioItem playlistItem = activity.playlist.getItem(i);

						if(playlistItem != null)
						{
							String uri = playlistItem.uri;

							if(activity.audioCacheService.hasItem(uri) && activity.audioCacheService.getItem(uri).cached && !(deleteCachedFiles && activity.isCachedFile(uri)))
							{
								activity.audioCacheService.setItemCached(uri, false);
								changed = true;
							}
						}
					}
				}
			}
			else
			{
				if(activity.playlist != null)
				{
					AudioCacheService acs = activity.audioCacheService;
				}

				changed = false;
			}

			// Boxed because the untyped AsyncTask passes an Object to onPostExecute.
			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// The value comes from doInBackground, which returns a Boolean on every path.
			Boolean changedResult = (Boolean)result;

			// A change redraws the rows only when the task was not cancelled and the list still
			// exists.
			if(!this.isCancelled() && changedResult && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	/**
	 * Set and cleared by cacheConnection.
	 */
	private boolean cacheServiceBound;

	/**
	 * Receives the cache service through ServiceBinder and asks it to use this screen's cache
	 * file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheServiceBound = true;

			// Each screen keeps its cache records in its own file, CACHE_FILENAME.
			audioCacheService.requestCacheFile(CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			// A pending load waiting for the connection is dropped when the connection is lost.
			pendingPlaylistLoad = null;
		}
	};

	/**
	 * Null until cacheConnection connects; callers fall back to intents to AudioCacheService when
	 * it is null.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * True only with a cache service, a non-empty uri and an existing file at the path the service
	 * gives for that uri.
	 */
	private boolean isCachedFile(String uri)
	{
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Updates the controls from the playback service's broadcasts, but only while the service
	 * plays this screen's playlist, so another screen's playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Every broadcast, including errors, is ignored when the service plays another
			// playlist.
			if(isPlayingCurrentPlaylist())
			{
				if("com.welviro.ringtonesmotorola.broadcast.STATE_CHANGED".equals(action))
				{
					String stateString = intent.getStringExtra("com.welviro.ringtonesmotorola.extra.STATE");
					intent.getIntExtra("com.welviro.ringtonesmotorola.extra.PLAYER_TYPE", 0);
					// The STATE extra must hold a PlaybackState name; a null or unknown name makes
					// valueOf throw.
					PlaybackState state = PlaybackState.valueOf(stateString);

					switch(state)
					{
						// Preparing shows the pause button, the new title and a zeroed position
						// before playback starts.
						case Preparing:
						{
							if(audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}

							updatePlayPauseButtons(true);

							if(blinker != null && currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if(seekBar != null)
							{
								seekBar.setProgress(0);
							}

							setCurrentTimeText("0:00");
							break;
						}
						// Stopped rewinds the display, shows play and blanks the title unless it
						// is already the no_track text.
						case Stopped:
						{
							if(seekBar == null)
							{
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}

							if(seekBar != null)
							{
								seekBar.setProgress(0);
							}

							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);

							if(blinker != null && currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							// Keeping the no_track text lets that message stay visible after
							// stopping.
							if(statusText != null)
							{
								if(!statusText.equals(getString(R.string.no_track)))
								{
									setTrackTitle("");
								}
							}

							break;
						}
						// Playing goes through updateSeekBar so the once-a-second updater starts
						// again.
						case Playing:
						{
							updateSeekBar();
							updatePlayPauseButtons(true);

							if(blinker != null && currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							break;
						}
						// Paused keeps the position and starts the blinking time.
						case Paused:
						{
							updatePlayPauseButtons(false);

							if(blinker != null)
							{
								blinker.start();
							}

							break;
						}
						default:
						{
							break;
						}
					}

					// Redraws the rows so the per-track state marks follow the new state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if("com.welviro.ringtonesmotorola.broadcast.POSITION_CHANGED".equals(action))
				{
					// The position extra defaults to 0 when missing.
					if(seekBar != null)
					{
						int value = intent.getIntExtra("com.welviro.ringtonesmotorola.extra.SEEK_POSITION", 0);
						seekBar.setProgress(value);
						String durationString = TimeFormatter.format(value);
						setCurrentTimeText(durationString);
					}
				}
				else if("com.welviro.ringtonesmotorola.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String title = intent.getStringExtra("com.welviro.ringtonesmotorola.extra.NOW_PLAYING_TEXT");

					// An empty or missing title becomes the no_track text.
					if(title == null || title.length() == 0)
					{
						title = getString(R.string.no_track);
					}
					else if(audioService != null && audioService.getState() == PlaybackState.Stopped)
					{
						// While stopped, a new title is blanked unless the title shown is the
						// no_track text, in line with the Stopped branch above.
						if(statusText != null)
						{
							if(!statusText.equals(getString(R.string.no_track)))
							{
								title = "";
							}
						}
					}

					setTrackTitle(title);
				}
				else if("com.welviro.ringtonesmotorola.broadcast.ERROR".equals(action))
				{
					// Errors are shown in the title line; a message without text changes nothing.
					String msg = intent.getStringExtra("com.welviro.ringtonesmotorola.extra.ERROR_MESSAGE");

					if(msg != null)
					{
						setTrackTitle(msg);
					}
				}
			}
		}
	}

	/**
	 * Explains why write-settings access is needed and, on OK, opens the system screen for this
	 * package; the answer returns to onActivityResult.
	 */
	private void showWriteSettingsDialog(final int requestCode, final int ringtoneType)
	{
		// Stored before the dialog so onActivityResult can resume the same request.
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		String msg = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_NEGATIVE:
						// User's choice is 'No'
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;

					case DialogInterface.BUTTON_POSITIVE:
						// User's choice is 'Yes'
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri makes the settings screen open on this app's own entry.
						intent.setData(Uri.parse("package:com.welviro.ringtonesmotorola"));
						// REQUEST_CODE_WRITE_SETTINGS is what onActivityResult checks for.
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;

					default:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
				}
			}};

		showConfirmDialog(msg, clickListener, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		});
	}

	/**
	 * Makes sure external storage may be written, then sets the sound; without the permission it
	 * asks, and onRequestPermissionsResult finishes the work.
	 */
	private void saveWithStoragePermission(int requestCode, int ringtoneType)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		// WRITE_EXTERNAL_STORAGE is checked because setAsSound writes the track to external
		// storage.
		boolean hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

		if(!hasPermission)
		{
			// When the user has declined before, an explanation dialog comes first, and OK then
			// requests the permission with the pending code.
			boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

			if(shouldShowRationale)
			{
				String msg = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_NEGATIVE:
								// User's choice is 'No'
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								// User's choice is 'Yes'
								ActivityCompat.requestPermissions(Audio275500.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;

							default:
								// User's choice is 'No'
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
						}
					}};

				showConfirmDialog(msg, clickListener, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
			}
			else
			{
				// The request code passed here is what onRequestPermissionsResult switches on to
				// choose the sound type.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// We have permission
			switch(requestCode)
			{
				case REQUEST_CODE_SET_RINGTONE:
					setAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_CODE_SET_NOTIFICATION:
					setAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_CODE_SET_ALARM:
					setAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			// Cleared here because the request finished synchronously.
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Checks that external storage is mounted and the track can be used, then hands the track, its
	 * folder and the sound type to SetRingtoneService.
	 */
	private void setAsSound(int position, int soundType)
	{
		// Without mounted external storage the sound is not set and the message names the sound
		// type.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if(playlist != null)
			{
				AudioItem item;

				// An out-of-range position, including -1, is treated as no item.
				if(playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				else
				{
					item = null;
				}

				if(item != null)
				{
					// Live streams cannot become a sound, and ringtones need phone service.
					if(item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					}
					else if(!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// The folder is sent with the item so the service can locate the file the
						// way onPrepareDialog builds asset paths.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.welviro.ringtonesmotorola.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.welviro.ringtonesmotorola.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.welviro.ringtonesmotorola.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for the messages in setAsSound.
	 */
	private String getSoundTypeName(int soundType)
	{
		String name;

		switch(soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				// Only the three RingtoneManager types are supported; any other value throws.
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return name;
	}

	/**
	 * Shows text in the single reusable Toast; null or empty text shows nothing.
	 */
	private void showToast(String text)
	{
		if(text != null && text.length() > 0)
		{
			// The Toast is created once with empty text and updated afterwards.
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Draws the shuffle indicator: the shuffle icon in inactiveColor when off, and activeColor
	 * when on.
	 */
	private void updateShuffleIndicator(ShuffleMode mode)
	{
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);

		if(indicator != null)
		{
			switch(mode)
			{
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				// SHUFFLE only recolours the current icon and does not set the drawable again.
				case SHUFFLE:
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, updates the indicator,
	 * stores the mode and shows the optional toast.
	 */
	private void setShuffleMode(ShuffleMode mode, String toastText)
	{
		// Update the playlist if there is one
		if(playlist != null)
		{
			playlist.shuffleMode = mode;

			if(mode == ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		// The service's playlist can be the same object as the local one, which is why its order
		// is compared before shuffling again.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

		if(servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;

			if(mode == ShuffleMode.SHUFFLE)
			{
				// Only re-shuffle if the service holds different tracks
				boolean sameTracks = false;

				if(playlist != null)
				{
					sameTracks = servicePlaylist.hasSameOrder(playlist);
				}

				if(!sameTracks)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// Storing the mode makes getShuffleMode return it and makes new playlists start with it.
		SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);

		if(sharedPrefs != null)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();

			if(editor != null)
			{
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				// commit writes synchronously, so the value is readable as soon as this returns.
				editor.commit();
			}
		}

		// The options-menu path passes null and therefore shows no toast.
		if(toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * Reads the shuffle mode from preferences, falling back to the playlist, then the service,
	 * then SEQUENTIAL.
	 */
	private ShuffleMode getShuffleMode()
	{
		ShuffleMode mode = null;
		SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);

		if(sharedPrefs != null)
		{
			// getString returns the SEQUENTIAL name when nothing is stored, so mode is non-null
			// whenever the preferences exist; a stored name that is not a constant makes valueOf
			// throw.
			mode = ShuffleMode.valueOf(sharedPrefs.getString(PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
		}

		// The fallback chain is reached only when the preferences object is null.
		if(mode == null)
		{
			if(playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else
			{
				if(audioService != null)
				{
					mode = audioService.getShuffleMode();
				}
				else
				{
					mode = ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return mode;
	}

	/**
	 * Draws the repeat indicator: the repeat icon inactive for OFF, the repeat-one icon for
	 * ONE_TRACK, and the repeat icon active for ALL_TRACKS.
	 */
	private void updateRepeatIndicator(RepeatMode mode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);

		if(indicator != null)
		{
			switch(mode)
			{
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				// Only ONE_TRACK changes the icon shape; the other modes differ by colour.
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the repeat mode to the service and the local playlist, updates the indicator, stores
	 * it and shows the optional toast.
	 */
	private void setRepeatMode(RepeatMode mode, String toastText)
	{
		// The service takes the mode through its own setter, while the local playlist's field is
		// set directly.
		if(audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if(playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);

		if(sharedPrefs != null)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();

			if(editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if(toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * Same lookup order as getShuffleMode, with OFF as the default.
	 */
	private RepeatMode getRepeatMode()
	{
		RepeatMode mode = null;
		SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);

		if(sharedPrefs != null)
		{
			// An unknown stored name makes valueOf throw, as with the shuffle mode.
			mode = RepeatMode.valueOf(sharedPrefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
		}

		if(mode == null)
		{
			if(playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else
			{
				if(audioService != null)
				{
					mode = audioService.getRepeatMode();
				}
				else
				{
					mode = RepeatMode.OFF;
				}
			}
		}

		return mode;
	}

	/**
	 * This builds "title (artist, album, year)", leaving out empty parts and the brackets when all
	 * three are empty. For example, title "Song", artist "Band" and album "Live" give "Song (Band,
	 * Live)". Remote items append a space and their uri. Without a title, the uri alone is used. Only
	 * non-empty text is passed through listening_to, so a null item yields an empty string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		// Starts empty so a null item leads to an empty result below.
		String trackTitle = "";

		if(item != null)
		{
			trackTitle = item.title;

			if(trackTitle != null && trackTitle.length() > 0)
			{
				String trackArtist = item.artist;
				String trackAlbum = item.album;
				String trackYear = item.year;
				boolean hasTrackArtist = trackArtist != null && trackArtist.length() > 0;
				boolean hasTrackAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasTrackYear = trackYear != null && trackYear.length() > 0;

				if(hasTrackArtist || hasTrackAlbum || hasTrackYear)
				{
					trackTitle += " (";

					if(hasTrackArtist)
					{
						trackTitle += trackArtist;

						if(hasTrackAlbum)
						{
							trackTitle += ", " + trackAlbum;
						}

						if(hasTrackYear)
						{
							trackTitle += ", " + trackYear;
						}
					}
					else if(hasTrackAlbum)
					{
						trackTitle += trackAlbum;

						if(hasTrackYear)
						{
							trackTitle += ", " + trackYear;
						}
					}
					else if(hasTrackYear)
					{
						trackTitle += trackYear;
					}

					trackTitle += ")";
				}

				if(item.isRemote())
				{
					if(trackTitle.length() > 0)
					{
						trackTitle += " ";
					}

					trackTitle += item.uri;
				}
			}
			else
			{
				// With no title the uri is used, and an empty uri leaves nothing to share.
				String uri = item.uri;

				if(uri != null && uri.length() > 0)
				{
					trackTitle = item.uri;
				}
				else
				{
					trackTitle = "";
				}
			}
		}

		String msg = (trackTitle.length() > 0) ? getString(R.string.listening_to, trackTitle) : "";

		return msg;
	}

	/**
	 * The same click listener receives both buttons and tells them apart by the which argument;
	 * the cancel listener covers the back key and outside touches.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Shows either play or pause; pause appears only when playback is running and the service
	 * plays this playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying2)
	{
		// A service playing another list always leaves the play button visible here.
		boolean showPauseButton = isPlaying2 && isPlayingCurrentPlaylist();

		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if(playButton != null)
		{
			if(showPauseButton)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if(pauseButton != null)
		{
			if(showPauseButton)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when both the service and a playlist exist and the service's playlist isSameAs
	 * this one.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		boolean isPlayingCurrentPlaylist = false;

		if(audioService != null && playlist != null)
		{
			Playlist currentList = audioService.getPlaylist();
			// isSameAs receives whatever the service holds, including null.
			isPlayingCurrentPlaylist = playlist.isSameAs(currentList);
		}

		return isPlayingCurrentPlaylist;
	}

	/**
	 * Looked up lazily and kept across calls; onStop does not clear these.
	 */
	private ImageButton pauseButton;

	private ImageButton playButton;

	/**
	 * Records the title in statusText and writes it to the title view when that view exists.
	 */
	private void setTrackTitle(String titleText)
	{
		// Kept even without a view, so it is saved and restored with the instance state.
		statusText = titleText;

		if(trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if(trackTitleView != null)
		{
			trackTitleView.setText(titleText);
		}
	}

	/**
	 * 1, 2 and 3 serve as both the pending request code and the permission request code, and 50
	 * marks the write-settings screen; the values must stay distinct.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	private static final int REQUEST_CODE_SET_RINGTONE = 1;
	private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
	private static final int REQUEST_CODE_SET_ALARM = 3;

	/**
	 * The time views are looked up on first use; a missing view makes the setter do nothing.
	 */
	private void setCurrentTimeText(String newTime)
	{
		if(currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if(currentTimeView != null)
		{
			currentTimeView.setText(newTime);
		}
	}

	private void setTotalTimeText(String newTime)
	{
		if(totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if(totalTimeView != null)
		{
			totalTimeView.setText(newTime);
		}
	}

	/**
	 * Current phase of the blink, flipped by each blinker tick.
	 */
	private boolean blinkOn = false;

	/**
	 * Before API 23 (M) there is no runtime write-settings permission, so access is assumed.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Created while the activity is constructed, so posts run on the main thread that owns the
	 * dialogs.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * -1 until onCreate reads the display rotation.
	 */
	int displayRotation = -1;

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
}
