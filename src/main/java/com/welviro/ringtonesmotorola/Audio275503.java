/*
 * Shows one playlist of audio tracks in a RecyclerView and drives a bound AudioService to play
 * them, with seek bar, play/pause, next/previous, shuffle and repeat controls. It also lets the
 * user set a track as ringtone, notification or alarm sound through SetRingtoneService, after the
 * write-settings and storage permission steps. The playlist is either built from resource arrays
 * or loaded, expanded and saved by Audio275503_PlaylistManager, which reports back through
 * broadcasts that PlaylistManagerReceiver handles. The `playlist`, `audioService` and
 * pending-request fields are shared by all these paths. onCreate sets up views and the playlist,
 * onStart binds the service and registers receivers, and onStop saves, unbinds and unregisters
 * them.
 */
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the player buttons and as the adapter's track-click and
 * track-menu listener, so row taps come back into onTrackSelected and long-press menus into
 * onCreateTrackMenu.
 */
public class Audio275503 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
	private static boolean initialized = true;

	// Permission request codes.
	private static final int REQUEST_RINGTONE = 1;
	/**
	 * These request codes are used both as permission request codes and as pendingRequestCode
	 * values, so requestStorageAndSetRingtone, onRequestPermissionsResult and onActivityResult all
	 * switch on the same numbers.
	 */
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;
	/**
	 * Activity-result code for the system write-settings screen; onActivityResult matches it and
	 * then resumes the flow stored in pendingRequestCode.
	 */
	private static final int REQUEST_SYSTEM_SETTINGS = 50;

	// Context menu groups.
	private static final int MENU_RINGTONE = 1;
	private static final int MENU_NOTIFICATION = 2;
	private static final int MENU_ALARM = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_TRACK_INFO = 6;
	/**
	 * In every context menu item the group id selects the action and the item id carries the track
	 * position. onCreateTrackMenu adds only the track info, ringtone, notification, alarm and
	 * share groups; onContextItemSelected also handles the other groups.
	 */
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_ADD_TO_CACHE = 12;
	private static final int MENU_STOP_DOWNLOAD = 13;
	private static final int MENU_PLAY = 14;
	private static final int MENU_PLAY_TRACK = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_RESTART = 18;
	private static final int MENU_DELETE_FROM_CACHE = 19;

	/**
	 * Created once in the static block below and shared by all instances; isParentReachable asks
	 * it about this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker;

	/**
	 * Vibrant color reported by onToolbarSwatchReady, used as the background of the music
	 * controls.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
	 * across recreation and compared with the no_track string to decide whether to blank the title
	 * on stop.
	 */
	private String statusText;

	/**
	 * Set by playbackConnection once the service connects and cleared in onDestroy; it is null
	 * before the first bind, which is why most callers check it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set and cleared by cacheConnection; while the cache service is null, the cache menu actions
	 * start AudioCacheService with an intent instead of calling it directly.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled and dropped in onStop so a background pass does not outlive the visible activity.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated by onCreateDialog for the track info dialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Track info texts are filled by showTrackInfo, saved and restored across recreation, and
	 * drawn by onPrepareDialog; a null or empty value hides that section of the dialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Shoutcast track info data:
	AudioItem gettingTrackInfoItem;
	/**
	 * The running metadata task; it is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed, and cleared once showTrackInfo runs.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last stream whose metadata fetch reported an error; hasNewHtml compares against
	 * it. Declared volatile so a write from the fetch listener is seen by other threads.
	 */
	volatile String lastBad7Html;

	/**
	 * True when Playlist.isExpandable says the track resources must be expanded by the playlist
	 * manager. This gates the refresh action, the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh start with no saved state. The first of setupAdapter or
	 * onServiceConnected that has both a playlist and a service may auto-play track 0, then clears
	 * it.
	 */
	private boolean initialLoad;
	/**
	 * Set when a non-configuration instance is retained and cleared again in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item, null until onCreateOptionsMenu finds it or when the menu drops it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show refresh progress that arrived before the menu existed;
	 * onCreateOptionsMenu acts on it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; restored from saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be shown; cleared by its OK button or by
	 * cancel.
	 */
	boolean showingTrackInfo;
	/**
	 * The playlist shown in the list. It may be replaced by the service's instance when both are
	 * the same playlist, or by the one the playlist manager loaded or expanded.
	 */
	private Playlist playlist;
	private CacheBinding cacheListener;
	/**
	 * Views below are looked up lazily and cached; onStop drops seekBar and trackTitleView so they
	 * are found again on the next start.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Resource id of the app name, used for the fallback "listening to" share text; -1 means not
	 * yet set.
	 */
	int defaultSourceId = -1;
	/**
	 * Type and track of a ringtone request waiting on a permission step, -1 when none. Kept across
	 * dialogs, the settings screen and recreation.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read from PodcastPreferences on every start.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused so a new message replaces the one showing instead of queueing behind it.
	 */
	private Toast toast = null;

	/**
	 * Starting tints, replaced by applyThemeColors in onCreate and again when the toolbar swatch
	 * is ready.
	 */
	private int activeTint = 0xDFFFFFFF;
	private int inactiveTint = 0xDFFFFFFF;

	/**
	 * serviceBound means connected and serviceBinding means a bind was requested. onStop unbinds
	 * if either is set, so a bind that never connected is still released.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Switches that decide which context menu entries are added and which selections are acted on.
	 */
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;

	/**
	 * Chooses in onCreateOptionsMenu whether the share item stays as a toolbar action or is
	 * removed.
	 */
	private boolean showShareAction = true;


	static
	{
		parentChecker = new AndromoActivity.ParentChecker();
	}

	/**
	 * Hands the base activity the parent class names read from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	/**
	 * Return the localized name of this activity.
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio275503_activity_title);
	}


	/**
	 * Return the type of this activity for Analytics purposes.
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}


	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}


	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}


	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}


	/**
	 * Delegates to the shared static checker with this activity and the "material" key.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}


	/**
	 * Build the "listening to" text for the specified item.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		// Builds the body text from the title, then the parenthesised metadata, then the URI for
		// remote items. Example: title "Song", artist "Ann", no album, year "1999", remote → "Song
		// (Ann, 1999) " followed by the URI, then wrapped in the listening_to format.
		String text = "";

		if (item != null)
		{
			String title = item.title;

			// Metadata and the URI are appended only when a title exists; without one the URI
			// stands alone.
			if (title != null && title.length() > 0)
			{
				// Start with the track title.
				text = title;

				// Add any other metadata we might have for this track.
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				// Parentheses appear only when at least one field is present, and commas go only
				// between fields that are present, so an album alone gives "Song (Album)".
				if (haveArtist || haveAlbum || haveYear)
				{
					text += " (";

					if (haveArtist)
					{
						text += artist;

						if (haveAlbum)
						{
							text += ", " + album;
						}

						if (haveYear)
						{
							text += ", " + year;
						}
					}
					else if (haveAlbum)
					{
						text += album;

						if (haveYear)
						{
							text += ", " + year;
						}
					}
					else if (haveYear)
					{
						text += year;
					}

					text += ")";
				}

				// Append the item's URL when it should be shared.
				if (item.isRemote())
				{
					if (text.length() > 0)
					{
						text += " ";
					}

					text += item.uri;
				}
			}
			else
			{
				// Without a title the URI is used whether or not the item is remote; a null or
				// empty URI leaves the text empty.
				String url = item.uri;

				if (url != null && url.length() > 0)
				{
					text = item.uri;
				}
			}
		}
		// An empty body yields "" instead of a formatted sentence, so callers can test length() ==
		// 0 and substitute the app-name fallback.
		return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
	}


	private void requestStorageAndSetRingtone(int requestCode, int trackIndex)
	{
		// The pending values are stored first because the rationale dialog and
		// onRequestPermissionsResult read them later instead of these parameters.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// The platform asks for a rationale after an earlier refusal; the request is made only
			// if the user confirms.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user; after the user sees the explanation,
				// the permission is requested if the user agrees.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// Uses the stored pendingRequestCode as the permission request code so
							// the result is routed to the matching case.
							ActivityCompat.requestPermissions(Audio275503.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// The negative button and any other answer drop the pending request,
							// so a later permission result cannot act on it.
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				// No explanation needed; request the permission.
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// We have permission for file system access, so set the ringtone now.
			switch (requestCode)
			{
			// Maps each request code to its RingtoneManager type; unknown codes do nothing and
			// still clear the pending values below.
			case REQUEST_RINGTONE:
				startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_NOTIFICATION:
				startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_ALARM:
				startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			// Cleared after an immediate set so a later permission callback does not repeat it.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}


	private void loadPlaylist(long maxAgeMillisecs)
	{
		// Ask the playlist manager to load the saved playlist if it is not older than maxAgeMillisecs.
		Intent intent = new Intent("com.welviro.ringtonesmotorola.Audio275503.PlaylistManager.action.LOAD", null, this, Audio275503_PlaylistManager.class);
		// The same file name is used by expandPlaylist and savePlaylist, so load, expand and save
		// all work on one saved playlist.
		intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", "Audio275503_playlist.json");
		intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		// The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
		// PlaylistManagerReceiver.
		startService(intent);
	}


	private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		// Clearing these first marks the fetch as finished, so onSaveInstanceState no longer saves
		// GettingTrackInfo and a cancel of the progress dialog finds no task to stop.
		trackInfoTask = null;
		gettingTrackInfoItem = null;

		if (handler != null)
		{
			// The dialog work is posted to the handler, which belongs to the thread that created
			// the activity, so it runs there whichever thread delivered the result.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog is removed, not just dismissed, so onCreateDialog builds
					// a fresh one on the next request.
					removeDialog(Dialogs.GETTING_TRACK_INFO);

					String crlf = System.getProperty("line.separator");

					// TrackInfo2.empty() is compared by identity as the "no metadata" marker; a
					// null or that marker goes to the plain-title branch.
					if (info != null && info != TrackInfo2.empty())
					{
						// For SHOUTcast and Icecast streams:
						if (info.getSongTitle().length() > 0)
						{
							// With a song title the dialog title becomes the item title, a blank
							// line, then the current song.
							trackInfoTitle = item.title + crlf + crlf + info.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// A nonzero status reads as online; the listener, peak, maximum and
						// bitrate lines are joined with the platform line separator.
						trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + crlf +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + crlf +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf +
								getString(R.string.metadata_max_listeners, info.maxListeners) + crlf +
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						// No stream metadata was returned.
						trackInfoTitle = item.title;
						// An empty string makes onPrepareDialog hide the stream status section.
						trackInfoShoutcast = "";
					}

					// Artist, album and year are cleared on every call, so those sections stay
					// hidden in this dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;

					// Resets the scroll so a newly fetched item opens at the top;
					// onSaveInstanceState captures a live position instead.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog calls onCreateDialog the first time and onPrepareDialog each
					// time, and onPrepareDialog fills the view from the fields set above.
					showDialog(Dialogs.TRACK_INFO_DIALOG);

					hasNewHtml(item.uri);
				}
			});
		}
	}


	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// The local playlist takes the mode first and is reshuffled when shuffle is turned on.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;

			// The service's playlist is shuffled only when its order differs from the local one,
			// so a shared instance already shuffled above is not shuffled twice; with no local
			// playlist it is shuffled directly.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		// Save the shuffle mode.
		SharedPreferences prefs = getSharedPreferences("com.welviro.ringtonesmotorola.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				// Stored under "PLAYLIST_MODE", the key getShuffleMode reads; commit writes
				// synchronously before the toast appears.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// A null or empty message means the change is silent, as with the options menu items.
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}


	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null)
		{
			// Shuffle on changes only the tint and keeps the current icon; any other mode restores
			// the shuffle icon with the inactive tint.
			switch (shuffleMode)
			{
			case SHUFFLE:
				shuffleButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}


	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatView != null)
		{
			// Each mode picks an icon and tint; ONE_TRACK switches to the repeat-one icon, and
			// unknown values look like OFF.
			switch (repeatMode)
			{
			case OFF:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}


	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// Applies the mode to the service and the local playlist, redraws the indicator, then
		// persists it under "REPEAT_MODE" for getRepeatMode.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getSharedPreferences("com.welviro.ringtonesmotorola.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}


	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener that tells them apart by its `which` argument; the
		// cancel listener covers back and outside taps, which fire neither button.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}


	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause is shown only when playing and the service holds this playlist; exactly one of the
		// two buttons is visible afterwards.
		boolean showPause = playing && isPlayingCurrentPlaylist();

		// Looked up on first use because this can run before onCreate has cached the buttons.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}


	private boolean hasNewHtml(String url)
	{
		// True for a non-null URL that differs from lastBad7Html; a null URL gives false.
		// onPrepareDialog skips the network fetch when this is false.
		return url != null && !url.equals(lastBad7Html);
	}


	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// Created once with empty text, then setText on the same instance replaces whatever is
			// showing.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}


	/**
	 * Ask the user to allow modifying system settings before setting a sound.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		// Stored here because onActivityResult resumes the ringtone flow from these fields after
		// the settings screen closes.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					// Opens the system write-settings screen for this package; the user's choice
					// is read back in onActivityResult under REQUEST_SYSTEM_SETTINGS.
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.welviro.ringtonesmotorola"));
					startActivityForResult(intent, REQUEST_SYSTEM_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					// Declining drops the pending request so onActivityResult has nothing to
					// resume.
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}


	private void setTotalTimeText(String timeText)
	{
		// Cached lookup, so calls before the controls are inflated do nothing.
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(timeText);
		}
	}


	private void applyThemeColors(int color)
	{
		// -1 means "use the toolbar theme's text color"; if the theme attribute does not resolve,
		// activeTint keeps its previous value.
		if (color == -1)
		{
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (toolbarThemeId != 0)
			{
				activeTint = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, toolbarThemeId));
			}
		}
		else
		{
			activeTint = color;
		}

		// The inactive tint starts equal to the active one and is replaced by the toolbar theme's
		// accent color when the theme resolves.
		inactiveTint = activeTint;

		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (toolbarThemeId != 0)
		{
			inactiveTint = ThemeUtils.getAccentColor(ThemeUtils.themedContext(this, toolbarThemeId), activeTint);
		}

		// Playback buttons, title and times take the active tint; the shuffle and repeat
		// indicators take the inactive one until their update methods retint them by mode.
		ImageView playView = (ImageView) findViewById(R.id.play);

		if (playView != null)
		{
			playView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) findViewById(R.id.pause);

		if (pauseView != null)
		{
			pauseView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);

		if (titleView != null)
		{
			titleView.setTextColor(activeTint);
		}

		TextView currentView = (TextView)findViewById(R.id.time_current);

		if (currentView != null)
		{
			currentView.setTextColor(activeTint);
		}

		ImageView prevView = (ImageView) findViewById(R.id.prev);

		if (prevView != null)
		{
			prevView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = (ImageView) findViewById(R.id.next);

		if (nextView != null)
		{
			nextView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);

		if (shuffleView != null)
		{
			shuffleView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatView != null)
		{
			repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		TextView totalView = (TextView) findViewById(R.id.time_total);

		if (totalView != null)
		{
			totalView.setTextColor(activeTint);
		}
	}


	/**
	 * Start SetRingtoneService to set the selected sound as a phone ringtone, notification or alarm sound.
	 */
	private void startSetRingtone(int trackIndex, int ringtoneType)
	{
		// Checks run in order: storage mounted, playlist present, valid index, not a live stream,
		// and telephony for the ringtone type; each failure shows its own toast.
		String externalStorageState = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
		{
			if (playlist != null)
			{
				// An out-of-range index gives null, which leads to the "could not get selected
				// item" toast.
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

				if (item != null)
				{
					// Live streams have no file to copy, so none of the three sound types can use
					// them.
					if (item.type.isLiveStream())
					{
						// A live stream cannot be set as a ringtone or alarm.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else
					{
						// Do not allow setting a ringtone on a device without telephony.
						if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							// Start SetRingtoneService.
							Intent intent = new Intent(this, SetRingtoneService.class);
							// The item, its folder and the RingtoneManager type are passed as
							// extras; SetRingtoneService reports back through the RINGTONE_SET and
							// ERROR broadcasts.
							intent.putExtra("com.welviro.ringtonesmotorola.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.welviro.ringtonesmotorola.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.welviro.ringtonesmotorola.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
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
			// No external storage, can't set the sound.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}


	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		}
	}


	private static String getAudioEventName()
	{
		// Gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}


	private String getTypeLabel(int ringtoneType)
	{
		String label;

		// Throws for any other value; the callers in this class pass only the three
		// RingtoneManager constants.
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			label = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			label = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			label = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return label;
	}


	private void setTrackTitle(String text)
	{
		// statusText is updated even when the view is missing, so the text is still saved and
		// restored.
		statusText = text;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}


	/**
	 * Start the player to play the specified item.
	 */
	private void playTrackAt(int index)
	{
		// The current index is set before playback so the list and savePlaylistState see the
		// chosen track.
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		AudioItem item;

		// recyclerView is set in onCreate, so this is only valid after onCreate; without an
		// adapter nothing plays.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		if (adapter != null)
		{
			item = (AudioItem) adapter.getItem(index);
		}
		else
		{
			item = null;
		}

		if (item != null)
		{
			if (audioService != null)
			{
				// The service gets this playlist, a start index of 0 and autoplay off, then a play
				// intent whose TRACK_INDEX extra chooses the track.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.welviro.ringtonesmotorola.extra.TRACK_INDEX", index);
				startService(intent);

				// Dropping the cached title view makes refreshPlaybackControls look it up again
				// and read the new title from the service.
				trackTitleView = null;

				// When the connection is lost, the service is bound again with the same intent and
				// onServiceConnected refreshes the controls; otherwise they are refreshed now.
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					refreshPlaybackControls();
				}
			}
		}
	}


	@Override
	public final void onTrackSelected(int position)
	{
		// A negative position, such as a row no longer in the adapter, is ignored.
		if (position >= 0)
		{
			// Start playing the track that has been selected by the user.
			playTrackAt(position);

			getAudioEventName();
			getActivityTitleForAnalytics();
		}
	}


	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder is a ServiceBinder whose reference gives the running AudioService
			// instance.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			refreshPlaybackControls();

			// Resuming into a paused service starts the blinking current time at once.
			if (audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			if (playlist != null && audioService != null)
			{
				// Do we need to change the AudioService playlist?
				Playlist currentPlaylist = audioService.getPlaylist();

				// When the service already holds a non-empty playlist that is the same as ours,
				// the activity and adapter adopt the service's instance so both share one object
				// and its current index.
				if (currentPlaylist != null && currentPlaylist.size() != 0)
				{
					// If the service has the current playlist, use it.
					if (playlist.isSameAs(currentPlaylist))
					{
						playlist = currentPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						// Tell the adapter that the playlist has changed.
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(currentPlaylist);
						}
					}
				}
				else
				{
					// If the service is not using a playlist, start it using this playlist.
					audioService.setPlaylist(playlist);
					// A service with no playlist, or an empty one, is given the activity's
					// playlist without starting playback.
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				if (initialLoad)
				{
					// The && binds tighter than ||, so track 0 plays when the service is stopped,
					// or when it is paused on a different playlist; paused on this playlist keeps
					// its place.
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))
					{
						playTrackAt(0);
					}
					initialLoad = false;
				}
			}

			// Indicators are refreshed from the saved preferences now that the service exists.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService stays set until onDestroy.
			serviceBound = false;
		}
	};


	/**
	 * Dialog ids.
	 */
	private static class Dialogs
	{
		/**
		 * Ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
		 */
		static final int TRACK_INFO_DIALOG = 2;
		static final int GETTING_TRACK_INFO = 3;
	}


	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Same binder pattern as playbackConnection; the cache service is then told which
			// cache file this activity uses.
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;

			audioCacheService.requestCacheFile("Audio275503_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// Dropping the listener with the connection so nothing calls into a service that is
			// gone.
			cacheListener = null;
		}
	};


	// Blinks the current time while playback is paused.
	private BlinkController progressBlinker = new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each run shows or hides the time and then flips blinkVisible, so successive runs
			// alternate; the timing comes from BlinkController.
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});


	/**
	 * Starts false, so the first blink run hides the time.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on its main thread; showTrackInfo and onPrepareDialog post dialog
	 * changes here.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate, -1 if no display was returned.
	 */
	private int rotation = -1;


	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// -1 means the track is not ready yet; the time then reads "0:00".
					int position = audioService.getPosition();

					if (position != -1) // If the track is loaded and ready for operations,
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// Reschedules itself one second later only while playing, so the loop stops on
					// pause or stop; refreshPlaybackControls starts it again, and posting on the
					// seek bar keeps it on the UI thread.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};


	private void startBlinking()
	{
		// Guarded because field initialisers run in order and this may be reached early.
		if (progressBlinker != null)
		{
			progressBlinker.start();
		}
	}


	private void stopBlinking()
	{
		// Restores visibility after stopping so the time is not left hidden in the middle of a
		// blink.
		if (progressBlinker != null && currentTimeView != null)
		{
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}


	private void resetSeekBar()
	{
		// Looked up if missing so the reset works after onStop has cleared the cached seek bar.
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}


	private boolean isCachedFileAvailable(String url)
	{
		// Short-circuits before building a File when the cache service is unbound or the URL is
		// null or empty.
		return audioCacheService != null && url != null && url.length() > 0 && new File(audioCacheService.getFilePath(url)).exists();
	}


	/**
	 * Give the AudioService the specified playlist, keeping the service's current track selected when possible.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Without a service or a new playlist nothing happens; otherwise the service ends up
		// holding newPlaylist unless the early return below is taken.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.prepare();

				// When the service's playlist does not match the activity's one, it is compared
				// with newPlaylist, and a different playlist returns early, leaving the service
				// untouched.
				if (!servicePlaylist.matches((Object) playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					// The service's own index is kept when the item there is the one the service
					// is playing. Otherwise the playing item is searched in newPlaylist, first as
					// an item and then by URI. Example: index -1 while playing X, which sits at 5
					// in newPlaylist, gives 5.
					int index = servicePlaylist.getCurrentIndex();

					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);

							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					// An invalid result, such as -1 when the playing item is not found, leaves
					// newPlaylist's current index unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The service's playback state is copied whenever it had a playlist, so
				// savePlaylistState stores the real state.
				newPlaylist.playerState = audioService.getState();
			}

			// startIndex is reset to 0 each time the service is handed a playlist, matching the
			// other places that call setPlaylist.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes match those passed to requestPermissions; a grant starts the set for the stored
		// pendingTrackIndex.
		switch (requestCode)
		{
		case REQUEST_RINGTONE:
		{
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// We have permission for file system access, so set the ringtone now.
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case REQUEST_NOTIFICATION:
		{
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// We have permission for file system access, so set the notification sound now.
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case REQUEST_ALARM:
		{
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// We have permission for file system access, so set the alarm sound now.
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Pending values are cleared after every result, granted or not, including codes handled
		// by the superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}


	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position)
	{
		// An invalid position adds nothing, which leaves the menu empty.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);

			// The position goes in each item id so onContextItemSelected gets it back from
			// getItemId; a null item gets a generic header and no track info entry, but the other
			// entries are still added.
			if (item != null)
			{
				// Set the context menu header.
				menu.setHeaderTitle(item.title);

				// Add items to the context menu.
				menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is added only when hasTelephony is true, matching the check in
			// startSetRingtone.
			if (showRingtoneMenu && hasTelephony()) // Ringtones can only be set on devices with telephony.
			{
				menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationMenu)
			{
				menu.add(MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmMenu)
			{
				menu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareMenu)
			{
				menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}


	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled;

		// The item id holds the track position; -1 means it did not come from a track menu and is
		// passed to the superclass.
		int position = item.getItemId();

		if (position != -1)
		{
			switch (item.getGroupId())
			{
			case MENU_RINGTONE:
				if (showRingtoneMenu)
				{
					// Write-settings permission is checked first and storage permission second;
					// without the former the flow goes through requestWriteSettingsPermission and
					// resumes in onActivityResult.
					if (canWriteSettings())
					{
						requestStorageAndSetRingtone(REQUEST_RINGTONE, position);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_RINGTONE, position);
					}
				}
				break;
			case MENU_NOTIFICATION:
				if (showNotificationMenu)
				{
					if (canWriteSettings())
					{
						requestStorageAndSetRingtone(REQUEST_NOTIFICATION, position);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_NOTIFICATION, position);
					}
				}
				break;
			case MENU_ALARM:
				if (showAlarmMenu)
				{
					if (canWriteSettings())
					{
						requestStorageAndSetRingtone(REQUEST_ALARM, position);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_ALARM, position);
					}
				}
				break;
			case MENU_SHARE:
				// Shares plain text built from the item, falling back to the "listening to" text
				// with the app name when the item yields nothing.
				if (showShareMenu)
				{
					Intent intent = null;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null)
						{
							String shareText = buildNowPlayingText(audioItem);

							if (shareText.length() == 0)
							{
								shareText = getString(R.string.listening_to, ActivityUtils.getAppName(this, defaultSourceId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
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

					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			case MENU_TRACK_INFO:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					// Stores the item and shows the progress dialog; onPrepareDialog for that
					// dialog starts the actual fetch.
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();

						// Set this item as the one to get info for, and show the Getting Track Info dialog.
						gettingTrackInfoItem = audioItem;
						showDialog(Dialogs.GETTING_TRACK_INFO);
					}
				}
				break;
			case MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					// Only cacheable, non-live items are downloaded; a bound cache service is
					// called directly, otherwise AudioCacheService is started with a DOWNLOAD
					// intent carrying the URI and AUTOPLAY true.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						// Start downloading the file and play it as soon as it's ready.
						if (audioCacheService != null)
						{
							audioCacheService.downloadFile(audioItem.uri, false, true);
						}
						else
						{
							Intent intent = new Intent("com.welviro.ringtonesmotorola.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.welviro.ringtonesmotorola.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.welviro.ringtonesmotorola.extra.AUTOPLAY", true);
							startService(intent);
						}

						getAudioEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case MENU_ADD_TO_CACHE:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					// Same path as download-and-play, with autoplay false in both forms.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						// Start downloading the file without playing it.
						if (audioCacheService != null)
						{
							audioCacheService.downloadFile(audioItem.uri, false, false);
						}
						else
						{
							Intent intent = new Intent("com.welviro.ringtonesmotorola.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.welviro.ringtonesmotorola.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.welviro.ringtonesmotorola.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case MENU_STOP_DOWNLOAD:
				// Cancelling needs the bound cache service; there is no intent fallback here.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case MENU_PLAY:
				playTrackAt(position);
				getAudioEventName();
				getActivityTitleForAnalytics();
				break;
			case MENU_PLAY_TRACK:
				playTrackAt(position);
				getAudioEventName();
				getActivityTitleForAnalytics();
				break;
			case MENU_PAUSE:
				// Pause and stop act only on the current track while the service holds this
				// playlist; selections on other rows are ignored.
				if (audioService != null && playlist != null && isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case MENU_STOP:
				if (audioService != null && playlist != null && isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case MENU_RESTART:
				if (audioService != null && playlist != null)
				{
					boolean changed;

					// On the current track playback seeks to 0 and the cached progress is reset.
					// On another track only the cached progress is reset, and only when the cache
					// service is bound. In either case the list is redrawn.
					if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position))
					{
						// This is the current track; restart it from the beginning.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getUri(position), 0);
						changed = true;
					}
					else
					{
						changed = false;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case MENU_DELETE_FROM_CACHE:
				// Deletes through the bound cache service, or starts it with a DELETE intent when
				// it is not bound.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.welviro.ringtonesmotorola.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.welviro.ringtonesmotorola.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				// Unknown groups return the superclass result directly, skipping handled = true
				// below.
				return super.onContextItemSelected(item);
			}
			handled = true;
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// On return from the settings screen the permission is checked again rather than trusting
		// resultCode. If granted, the stored request continues to the storage step.
		if (requestCode == REQUEST_SYSTEM_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					requestStorageAndSetRingtone(pendingRequestCode, pendingTrackIndex);
				}
			}
			else // Write settings permission not granted; do not set the ringtone.
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		// The superclass sees every result, including this one.
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}


	/**
	 * Handles onClick events for the UI controls.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();

			// Play hands the service this playlist and plays its current index, or 0 when there is
			// no playlist, with PLAYER_TYPE 0.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					int position = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.welviro.ringtonesmotorola.extra.TRACK_INDEX", position);
					intent.putExtra("com.welviro.ringtonesmotorola.extra.PLAYER_TYPE", 0);
					startService(intent);

					getAudioEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// While the service holds this playlist it is told to go back; otherwise only the
				// local selection moves and the list is redrawn, without starting playback.
				if (isPlayingCurrentPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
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
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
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
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between sequential and shuffle, with a toast naming the new state.
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

				if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();

				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
				switch (currentRepeatMode)
				{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio275503_activity_title);

		// The music controls are inflated from a stub; NO_ID keeps the inflated layout's own root
		// id instead of giving it a new one.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();

			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Set listeners on the UI controls.
		if (playButton == null)
		{
			// Buttons missing from the layout are skipped; each found control routes its clicks to
			// onClick.
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// recyclerView is used without a null check here and later, so the layout has to provide
		// it.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Set once; later recreations keep it because the check sees a value other than -1.
		if (defaultSourceId == -1)
		{
			defaultSourceId = ActivityUtils.getAppNameResId(this);
		}

		// True when the track info dialog was showing or being fetched before a configuration change.
		boolean restoringTrackInfo;

		// Restores track info, status text, refresh flags and any pending ringtone request saved
		// by onSaveInstanceState.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			// True when a fetch was in progress, because the item was saved, or when the dialog
			// was showing.
			restoringTrackInfo = gettingTrackInfoItem != null ? true : showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			// Re-applies the saved title; a null keeps the layout's default text.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
			pendingTrackIndex = savedInstanceState.getInt("PendingItemIndex", -1);
		}
		else
		{
			restoringTrackInfo = false;
		}

		// A recreated activity does not auto-play track 0.
		initialLoad = savedInstanceState == null;

		// When the playlist manager is idle, the activity either asks it to load a saved playlist
		// or builds the playlist itself from resources.
		if (!Audio275503_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio275503_track_types, R.array.Audio275503_track_files);

			// The usual maximum age is 86400000 ms, which is 24 × 60 × 60 × 1000, one day.
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// Load the saved playlist; accept any age while restoring the track info.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// A non-expandable playlist is built right away from the four resource arrays with
				// the saved shuffle and repeat modes.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.playlistId = "Audio275503/playlist_759630_417767_275503";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio275503_track_files, R.array.Audio275503_track_titles, R.array.Audio275503_track_descriptions, R.array.Audio275503_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.className = getClass().getName();
				playlist = resourceBuilder.build();
				setupAdapter();
			}
		}
		else
		{
			// While the manager is busy its broadcast will deliver the playlist; on a fresh start
			// the flags are only recomputed from the resources.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio275503_track_types, R.array.Audio275503_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Shows refresh progress while expansion runs; the result broadcast hides it again.
			if (Audio275503_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// Control the media volume independently of the ringtone volume and other settings.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			rotation = display.getRotation();
		}

		// -1 selects the toolbar theme colors until onToolbarSwatchReady reports real ones.
		applyThemeColors(-1);
	}


	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
		// The view is kept in a field so onPrepareDialog can fill it; OK and cancel both clear
		// showingTrackInfo so the dialog is not restored.
		case Dialogs.TRACK_INFO_DIALOG:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialogInterface, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		// An indeterminate progress dialog; cancelling it stops a running task and removes the
		// dialog, and does nothing when no task is set.
		case Dialogs.GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialogInterface)
				{
					// Cancel the task and dismiss the dialog.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						removeDialog(Dialogs.GETTING_TRACK_INFO);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Shows share as an always-visible toolbar action with its icon, or removes it when the
		// flag is off.
		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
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

		// Keeps refresh only when it is needed and applies any progress request that arrived
		// before the menu existed.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Passes the inflater and menu on to the base class's three-argument version.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}


	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// The superclass runs first; then any metadata task is cancelled so it cannot post results
		// into the destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackInfoItem = null;

		audioService = null;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		int id = item.getItemId();

		// Always answers with the no_current_track toast.
		if (id == R.id.goto_current_track)
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}
		else if (id == R.id.refresh)
		{
			// Saves the scroll position, then asks the manager to rebuild the playlist from
			// resources.
			savePlaylistState();
			expandPlaylist();

			getAudioEventName();
			getActivityTitleForAnalytics();

			handled = true;
		}
		else if (id == R.id.share)
		{
			String text = "";

			// Prefers the service's now-playing text when it is prepared, skipping the no_track
			// placeholder, and appends the current item's URI when it is remote.
			if (audioService != null && audioService.isPrepared())
			{
				String currentTrackTitle = audioService.getNowPlayingText();

				if (currentTrackTitle != null && currentTrackTitle.length() > 0 && !currentTrackTitle.equals(getString(R.string.no_track)))
				{
					text = getString(R.string.listening_to, currentTrackTitle);
				}

				// Append the item's URL when it should be shared.
				AudioItem item2 = audioService.getCurrentItem();

				if (item2 != null && item2.isRemote())
				{
					if (text.length() > 0)
					{
						text += " ";
					}

					text += item2.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				// Without a prepared service the local playlist's current item is used, through
				// the same builder as the context menu.
				text = buildNowPlayingText(playlist.getCurrentItem());
			}

			if (text.length() == 0)
			{
				text = getString(R.string.listening_to, ActivityUtils.getAppName(this, defaultSourceId));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);

			handled = true;
		}
		else if (id == R.id.shuffle_mode_on)
		{
			// The shuffle menu items leave handled false, so the superclass also receives them.
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		}
		else if (id == R.id.shuffle_mode_off)
		{
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}
		else if (id == R.id.repeat_mode_all)
		{
			// Repeat items are acted on only when a playlist exists.
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_single)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_off)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
		}
		// Unhandled ids, and ids left false above, go to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}


	@Override
	protected void onPause()
	{
		super.onPause();

		// Saves the scroll position and player state each time the activity leaves the foreground.
		savePlaylistState();

		retainingInstance = false;
	}


	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Runs every time the dialog is shown and fills it from the track info fields.
		if (id == Dialogs.TRACK_INFO_DIALOG)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (titleView != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						titleView.setText(trackInfoTitle);
					}
					else
					{
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				View headingView = null, lineView = null;
				TextView textView = null;

				// If the track info includes the ARTIST metadata value, show it.
				// Otherwise, hide the heading, line, and text views for the artist.

				headingView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				// Each section follows one rule: a non-empty value shows heading, line and text,
				// and anything else hides all three.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				// If the track info includes the ALBUM metadata value, show it.
				// Otherwise, hide the heading, line, and text views for the album.

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				// If the track info includes the YEAR metadata value, show it.
				// Otherwise, hide the heading, line, and text views for the year.

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				// If the track info includes stream status, show it.
				// Otherwise, hide the heading, line, and text views for the stream status.

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				// If the track info includes a description, show it.
				// Otherwise, hide the heading, line, and text views for the description.

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the dialog lays out the
						// description; scrolling before layout would have no effect.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == Dialogs.GETTING_TRACK_INFO)
		{
			// Showing the progress dialog is what starts the fetch, using the item stored by the
			// track info menu action.
			final AudioItem audioItem = gettingTrackInfoItem;

			if (audioItem != null)
			{
				// A stream whose URI matches the last failed fetch is not fetched again, and the
				// dialog shows the blank track info instead.
				if (audioItem.type.isLiveStream()) // Do we have a stream?
				{
					// Only fetch the stream metadata if the URL has not been found to give none.
					if (!hasNewHtml(audioItem.uri))
					{
						// Show the blank track info.
						showTrackInfo(audioItem, TrackInfo2.empty());
					}
					else
					{
						gettingTrackInfoItem = audioItem;

						TrackInfoFetchTask.AudioItemListener listener = new TrackInfoFetchTask.AudioItemListener()
						{
							@Override
							public void onError(String html, int code)
							{
								// Recording the URI makes the next request for this stream skip
								// the fetch.
								lastBad7Html = audioItem.uri;
							}

							@Override
							public void onTrackInfo(TrackInfo2 trackInfo)
							{
								// Both outcomes go through showTrackInfo, which also removes the
								// progress dialog.
								if (trackInfo != null && trackInfo != TrackInfo2.empty())
								{
									showTrackInfo(audioItem, trackInfo);
								}
								else
								{
									showTrackInfo(audioItem, TrackInfo2.empty());
								}
							}
						};

						TrackInfoFetchTask fetchTask = new TrackInfoFetchTask(listener);
						trackInfoTask = fetchTask;
						fetchTask.execute(new String[] {audioItem.uri});
					}
				}
				else
				{
					// Read the metadata stored in the audio file.
					gettingTrackInfoItem = audioItem;

					// For files the listener calls showTrackInfo with TrackInfo2.empty() in both
					// branches, so the dialog shows the title and description.
					TrackInfoListener listener = new TrackInfoListener()
					{
						@Override
						public void onTrackInfo(TrackInfo trackInfo)
						{
							if (trackInfo != null)
							{
								showTrackInfo(audioItem, TrackInfo2.empty());
							}
							else
							{
								showTrackInfo(audioItem, TrackInfo2.empty());
							}
						}
					};

					// Bundled assets are opened through the asset manager under the playlist
					// folder. Example: folder "sounds" and URI "a.mp3" open "sounds/a.mp3"; with
					// no folder the URI is used as is.
					if (audioItem.isAsset()) // A bundled audio file, so use AssetInfoTask.
					{
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;

						try
						{
							// Open an AssetFileDescriptor to pass in to the AssetInfoTask.
							String fileParam = audioItem.uri;
							String albumFolder = playlist != null ? playlist.folder : null;
							String filename;

							if (albumFolder != null && !"".equals(albumFolder))
							{
								filename = albumFolder + "/" + fileParam;
							}
							else
							{
								filename = fileParam;
							}

							assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(filename)});
						}
						catch (IOException exception)
						{
							// If the asset cannot be opened, the fetch state is cleared and the
							// progress dialog removed so it does not stay up.
							exception.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(Dialogs.GETTING_TRACK_INFO);
									}
								});
							}
						}
					}
					else // Any other file, so use StreamInfoTask.
					{
						// Other files are read from their URI string.
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] {audioItem.uri});
					}
				}
			}
			else // Hide the progress dialog.
			{
				// No item to fetch, so the progress dialog is removed, posted through the handler.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(Dialogs.GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Check the current shuffle mode menu item.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleItem != null)
		{
			SubMenu shuffleSubmenu = shuffleItem.getSubMenu();

			if (shuffleSubmenu != null)
			{
				// Checks the submenu item matching the saved shuffle mode each time the menu is
				// shown.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subItem = shuffleSubmenu.findItem(itemId);

				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}

		// Check the current repeat mode menu item.
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

		if (repeatItem != null)
		{
			SubMenu repeatSubmenu = repeatItem.getSubMenu();

			if (repeatSubmenu != null)
			{
				// Checks the repeat item for the saved mode; unknown values check OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId;

				switch (repeatMode)
				{
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case OFF:
				default:
					itemId = R.id.repeat_mode_off;
					break;
				}
				MenuItem subItem = repeatSubmenu.findItem(itemId);

				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists reload: an EXPANDED status expands again, a SAVED one loads
		// the saved copy if it is under a day old, and other statuses do nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio275503_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// Load the saved playlist if it is not older than a day.
				loadPlaylist(86400000L);
			}
		}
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


	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Flags that the activity is being recreated for a configuration change; onPause clears
		// it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// GettingTrackInfo is stored only while a fetch is pending; its presence on restore is
		// what sets restoringTrackInfo.
		if (gettingTrackInfoItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBad7Html);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Takes the live scroll offset of the open dialog so the description reopens at the same
		// place.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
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
		// A permission flow in progress survives recreation through these two values.
		savedInstanceState.putInt("PendingRequestCode", pendingRequestCode);
		savedInstanceState.putInt("PendingItemIndex", pendingTrackIndex);
	}


	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binds only if no bind is connected or pending, with the START action and PLAYER_TYPE 0;
		// onServiceConnected completes the setup.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			Intent intent = new Intent("com.welviro.ringtonesmotorola.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.welviro.ringtonesmotorola.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Register the receiver that the AudioService will use to send broadcasts.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.welviro.ringtonesmotorola.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.welviro.ringtonesmotorola.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.welviro.ringtonesmotorola.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.welviro.ringtonesmotorola.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.welviro.ringtonesmotorola.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Register the receiver that the SetRingtoneService will use to send status broadcasts.
		if (setRingtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.welviro.ringtonesmotorola.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.welviro.ringtonesmotorola.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}

		// Register the receiver that the playlist manager will use to send broadcasts.
		if (playlistManagerReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter("com.welviro.ringtonesmotorola.Audio275503.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.welviro.ringtonesmotorola.Audio275503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.welviro.ringtonesmotorola.Audio275503.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.welviro.ringtonesmotorola.Audio275503.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.welviro.ringtonesmotorola.Audio275503.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}

		// Refreshes the controls at once, since audioService can still hold the instance from an
		// earlier bind.
		refreshPlaybackControls();
	}


	@Override
	protected void onStop()
	{
		super.onStop();

		// Saves an expandable playlist unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio275503_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds whenever a bind was requested, whether or not it has connected.
		if (serviceBound || serviceBinding)
		{
			// Unbinds when either flag is set, so a bind that never connected is also released.
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Receivers are unregistered so no broadcast arrives while the activity is stopped.
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Stops blinking and forces the time visible so it does not reappear hidden.
		if (progressBlinker != null)
		{
			progressBlinker.stop();
		}

		if (currentTimeView != null)
		{
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// Forgetting these views makes the next start look them up again and reread the title from
		// the service.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}


	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int primaryColor)
	{
		// -1 means no vibrant color was found, so the controls keep their background; primaryColor
		// still retints them, with -1 again meaning theme colors.
		if (vibrantColor != -1)
		{
			toolbarColor = vibrantColor;

			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);

			if (linearLayout != null)
			{
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(primaryColor);
	}


	@Override
	protected void onUserLeaveHint()
	{
	}


	@Override
	protected void setContentView()
	{
		// Supplies the layout the base class inflates during onCreate.
		setContentView(R.layout.audio_main);
	}


	/**
	 * Ask the playlist manager to expand the playlist from the track resources.
	 */
	private void expandPlaylist()
	{
		// Builds an empty playlist with the same id, load mode, modes and class name as onCreate
		// and hands it to the manager through its static setter before the service starts.
		Intent intent = new Intent("com.welviro.ringtonesmotorola.Audio275503.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio275503_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.playlistId = "Audio275503/playlist_759630_417767_275503";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();

		Audio275503_PlaylistManager.setCurrentPlaylist(builder.build());
		// The manager fills it from these resource arrays, saves it to the shared file, then
		// broadcasts PLAYLIST_EXPANDED or an error.
		intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILES_RES_ID", R.array.Audio275503_track_files);
		intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio275503_track_titles);
		intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio275503_track_descriptions);
		intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio275503_track_types);
		intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", "Audio275503_playlist.json");
		intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Progress shows until PlaylistManagerReceiver hides it on PLAYLIST_EXPANDED or
		// ERROR_EXPANDING.
		showRefreshAction();
	}


	private void setupAdapter()
	{
		if (recyclerView != null)
		{
			// The adapter is created once; later calls give the existing adapter the current
			// playlist.
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio275503));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			// Scroll back to the item the user was viewing.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			// Restores the list position that savePlaylistState stored under "listIndex",
			// defaulting to the top.
			if (prefs != null)
			{
				int listIndex = prefs.getInt("listIndex", 0);

				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// Same auto-play rule as onServiceConnected: stopped, or paused on another playlist,
			// plays track 0. Whichever of the two runs with both a playlist and a service clears
			// initialLoad.
			if (initialLoad && playlist != null && audioService != null)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrackAt(0);
				}
				initialLoad = false;
			}
		}
	}


	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getSharedPreferences("com.welviro.ringtonesmotorola.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			// Enum.valueOf throws for an unknown name rather than returning null, so the fallback
			// below is reached only when the preferences object is null.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		// If no repeat mode has been set, get it from the current playlist, or default to OFF.
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}


	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getSharedPreferences("com.welviro.ringtonesmotorola.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			// Same pattern as getRepeatMode, with SEQUENTIAL as the stored default.
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		// If no shuffle mode has been set, get it from the current playlist, or default to SEQUENTIAL.
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}


	private void savePlaylistState()
	{
		if (this.layoutManager != null)
		{
			// -1 means no row is fully visible, which is saved as 0.
			int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == -1)
			{
				firstVisibleItem = 0;
			}
			// getPreferences is this activity's own file, separate from the
			// "com.welviro.ringtonesmotorola.AudioActivity" file holding the shuffle and repeat
			// modes.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();

				if (prefsEditor != null)
				{
					// Save the list item index so we can display the same item the user is currently viewing.
					prefsEditor.putInt("listIndex", firstVisibleItem);

					// Save the player state and the current track index.
					if (playlist != null)
					{
						// Saves the player state name and current track index alongside the list
						// position.
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					prefsEditor.commit();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// True whenever the bound service holds a playlist that isSameAs ours, whether it is
		// playing, paused or stopped.
		return (audioService != null) && playlist != null && (playlist.isSameAs(audioService.getPlaylist()));
	}


	/**
	 * Return a boolean indicating whether we have permission to change system settings.
	 * Before Android Marshmallow, permission is always available.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true;

		// Below Marshmallow there is no runtime check and the result stays true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}


	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; otherwise any phone type other
		// than NONE does.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}


	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			// With the menu item present the action view expands now; otherwise the request is
			// remembered for onCreateOptionsMenu.
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			// The menu is not ready yet; show the progress once it is created.
			startProgressWhenReady = true;
		}
	}


	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// The flag is cleared even without a menu item, which cancels any deferred request.
		startProgressWhenReady = false;
	}


	private void refreshPlaybackControls()
	{
		// Always looks the seek bar up again because onStop drops it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			// The bar is enabled only while the service holds this playlist; otherwise it is
			// disabled and left as it is.
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					// Max is the duration, so progress values are positions in the same units that
					// getPosition returns.
					seekBar.setMax(audioService.getDuration());

					// The title is read from the service only when the view is not cached, which
					// playTrackAt and onStop force by clearing it.
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();

					if (position != -1)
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

					// A duration of -1 shows "0:00" as the total time.
					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					// Starts the once-a-second progress loop only while playing.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only while the service holds this playlist;
						// the time text follows the thumb in any case.
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}


	private void savePlaylist()
	{
		Intent intent = new Intent("com.welviro.ringtonesmotorola.Audio275503.PlaylistManager.action.SAVE", null, this, Audio275503_PlaylistManager.class);
		intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", "Audio275503_playlist.json");
		// The manager reads the playlist from its static slot, so it is set before the service
		// starts; the result is a PLAYLIST_SAVED broadcast.
		Audio275503_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}


	/**
	 * Processes broadcasts from the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Handles the playlist manager's results for load, expand and error.
			String action = intent.getAction();

			if ("com.welviro.ringtonesmotorola.Audio275503.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Was the current playlist in use when the broadcast was sent?
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Read the saved shuffle and repeat mode settings, if any.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Apply the loaded tracks to the current playlist.
				Playlist currentPlaylist = Audio275503_PlaylistManager.getCurrentPlaylist();

				if (currentPlaylist != null)
				{
					// The manager's playlist becomes the local one with the saved repeat and
					// shuffle modes applied before the service and adapter see it.
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Update the state of the service.
					syncServicePlaylist(playlist);

					setupAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded playlist is written back through the manager, keeping the saved
					// file current.
					savePlaylist();

					// When the service was on this playlist, or had none, it is given the new
					// instance.
					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlaybackControls();

					// Resumes blinking when the service is paused on this playlist.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.welviro.ringtonesmotorola.Audio275503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Since no saved playlist could be loaded, expand it.
				expandPlaylist();
			}
			else if ("com.welviro.ringtonesmotorola.Audio275503.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as a load, without the extra save because expansion was requested
				// with SAVE_AFTER_EXPANDING; the refresh progress is then hidden.
				boolean isPlaying = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio275503_PlaylistManager.getCurrentPlaylist();

				if (currentPlaylist != null)
				{
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Update the state of the service.
					syncServicePlaylist(playlist);

					setupAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			}
			else if ("com.welviro.ringtonesmotorola.Audio275503.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.welviro.ringtonesmotorola.Audio275503.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status arrives as an enum name; only ERROR_EXPANDING ends the refresh
				// progress.
				String statusText = intent.getStringExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.STATUS");

				if (statusText != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);

					switch (status)
					{
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}


	/**
	 * Processes broadcasts from the SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.welviro.ringtonesmotorola.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.welviro.ringtonesmotorola.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}


	/**
	 * Processes broadcasts from the AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// Every service broadcast is ignored unless the service holds this playlist.
			if (isPlayingCurrentPlaylist())
			{
				if ("com.welviro.ringtonesmotorola.broadcast.STATE_CHANGED".equals(action))
				{
					String stateText = intent.getStringExtra("com.welviro.ringtonesmotorola.extra.STATE");
					intent.getIntExtra("com.welviro.ringtonesmotorola.extra.PLAYER_TYPE", 0);

					// Converts the state name back to the enum and updates title, buttons, seek
					// bar and blinking to match.
					switch (AudioService.PlaybackState.valueOf(stateText))
					{
					// Preparing shows the new title, the pause button and a zeroed position before
					// playback starts.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;
					// Stopping resets the bar and clears the title unless it already shows the
					// no_track placeholder.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();

						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					// Playing refreshes the controls, which also restarts the progress loop.
					case Playing:
						refreshPlaybackControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
					}

					// Redraws the list after every state change so rows reflect the playing track.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.welviro.ringtonesmotorola.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// A missing position extra counts as 0.
						int position = intent.getIntExtra("com.welviro.ringtonesmotorola.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.welviro.ringtonesmotorola.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String newText = intent.getStringExtra("com.welviro.ringtonesmotorola.extra.NOW_PLAYING_TEXT");

					// An empty text shows the no_track placeholder; while stopped, a title that is
					// not the placeholder is blanked.
					if (newText == null || newText.length() == 0)
					{
						newText = getString(R.string.no_track);
					}
					else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						newText = "";
					}
					setTrackTitle(newText);
				}
				else if ("com.welviro.ringtonesmotorola.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.welviro.ringtonesmotorola.broadcast.ERROR".equals(action))
				{
					// An error message replaces the title; a missing one leaves it unchanged.
					String errorMessage = intent.getStringExtra("com.welviro.ringtonesmotorola.extra.ERROR_MESSAGE");

					if (errorMessage != null)
					{
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}


	/**
	 * Processes broadcasts from the AudioCacheService.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}


	/**
	 * Brings the cache state of every playlist item in line with the cached files and the player.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * The activity whose playlist and services the task reads and updates from the background
		 * thread.
		 */
		Audio275503 activity;


		@Override
		protected Boolean doInBackground(Void... args)
		{
			// Becomes true when any item's cache state changes, so onPostExecute redraws the list.
			boolean updateList = false;

			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// Cache and auto-download settings are read once for the whole pass.
				boolean storageAvailable = CacheSettings.isCacheEnabled();
				boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
				Playlist playlist = activity.playlist;

				if (activity.audioService != null)
				{
					boolean isPlaying = playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service is on another playlist, AudioItem.empty() stands in for the
					// playing item so no row matches it.
					AudioItem playingItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = playlist.size();

					for (int i = 0; i < trackCount; i++)
					{
						// Cancellation is checked before each item so a cancel in onStop ends the
						// pass early.
						if (isCancelled()) break;

						AudioItem item = playlist.getItem(i);

						if (item != null)
						{
							String fromUrl = item.uri;
							boolean isPlayingItem = item.matches(playingItem);

							// Is the item in the cache?
							if (activity.audioCacheService.hasItem(fromUrl))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(fromUrl);

								// Marked as cached, but the cached file is not available.
								if (cacheItem.cached && !(storageAvailable && activity.isCachedFileAvailable(fromUrl)))
								{
									activity.audioCacheService.setItemCached(fromUrl, false);
									updateList = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// Queued items start downloading without playback when
								// auto-download is enabled and the item is cacheable and not live.
								if (downloadAllowed && (cacheState == CacheItem.CacheState.QUEUED))
								{
									if (item.isCacheable() && !item.type.isLiveStream())
									{
										// Start downloading the file without playing it.
										activity.audioCacheService.downloadFile(item.uri, false, false);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								{
									// A playing or streaming mark is reset to STOPPED unless the
									// service is playing that exact item from this playlist.
									if (!isPlaying || !isPlayingItem)
									{
										// Marked as playing but the service is not playing it.
										activity.audioCacheService.setItemStatus(fromUrl, CacheItem.CacheState.STOPPED);
										updateList = true;
									}
								}
							}

							// The current item's mark follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (isPlaying && isPlayingItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setItemStatus(fromUrl, CacheItem.CacheState.STREAMING);
										updateList = true;
									}
									else
									{
										activity.audioCacheService.setItemStatus(fromUrl, CacheItem.CacheState.PLAYING);
										updateList = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(fromUrl, CacheItem.CacheState.PAUSED);
									updateList = true;
								}
							}
						}
					}
				}
				else // No AudioService instance.
				{
					// With no service only the cached marks are checked against the files.
					int trackCount = playlist.size();

					for (int i = 0; i < trackCount; i++)
					{
						if (isCancelled()) break;

						AudioItem item = playlist.getItem(i);

						if (item != null)
						{
							String fromUrl = item.uri;

							if (activity.audioCacheService.hasItem(fromUrl)
									&& activity.audioCacheService.getItem(fromUrl).cached
									&& !(storageAvailable && activity.isCachedFileAvailable(fromUrl)))
							{
								activity.audioCacheService.setItemCached(fromUrl, false);
								updateList = true;
							}
						}
					}
				}
			}
			// Boxed result handed to onPostExecute.
			return new Boolean(updateList);
		}


		@Override
		protected void onPostExecute(Boolean updateList)
		{
			// Runs on the UI thread; the list is redrawn only when something changed and the task
			// was not cancelled.
			if (!this.isCancelled() && updateList && (activity.recyclerView != null))
			{
				// Refresh the list if any item status changed.
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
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

}
