/*
 * Runs an audio playlist screen: it builds or loads the track list, shows it in a RecyclerView,
 * and mirrors a bound AudioService in the play and pause buttons, seek bar, time texts and title.
 * Playback commands go to the service as intents through startService. State, position, title and
 * error updates come back as broadcasts, handled by inner receivers that onStart registers and
 * onStop removes. Loading, expanding and saving the playlist is handed to
 * Audio275501_PlaylistManager, whose broadcasts replace the activity's playlist and pass it on to
 * the service. A per-track context menu can set a track as ringtone, notification or alarm sound
 * (after write-settings and storage permission steps), share it, or open a track-info dialog
 * filled by background fetch tasks, while shuffle and repeat choices persist in shared preferences
 * and are reapplied to each playlist that arrives.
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
import com.welviro.ringtonesmotorola.Playlist.AdvanceReason;
import com.welviro.ringtonesmotorola.Playlist.RepeatMode;
import com.welviro.ringtonesmotorola.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity keeps its own Playlist copy in playlist and holds audioService only while bound;
 * many methods compare the two with isSameAs to decide whether the on-screen controls should
 * follow the service or act on the local copy only.
 */
public class Audio275501 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Receives the service broadcasts registered in onStart (state, position, now-playing text,
     * track change, error) and updates the controls. Every action is ignored unless
     * isPlayingCurrentPlaylist() is true, so another playlist playing in the same service cannot
     * move this screen's seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // the controls only follow the service while it plays this activity's playlist

            if (isPlayingCurrentPlaylist()) {
                if ("com.welviro.ringtonesmotorola.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.welviro.ringtonesmotorola.extra.STATE");
                    intent.getIntExtra("com.welviro.ringtonesmotorola.extra.PLAYER_TYPE", 0);

                    // The STATE extra must hold the exact name of a PlaybackState constant;
                    // Enum.valueOf throws for an unknown name, and for a missing extra as well.
                    PlaybackState playback_state = PlaybackState.valueOf(state);

                    // On stop, the bar and time go back to the start and the play button returns.
                    // The seek bar is looked up again here because onStop clears the field.
                    if (playback_state == PlaybackState.Stopped) {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        // The current-time view may have been left hidden by a paused-state blink,
                        // so the blinker is stopped and the view forced visible.
                        if (progressBlinker != null) {
                            if (timeCurrentView != null) {
                                progressBlinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        // statusText mirrors the title view. The title is blanked unless it
                        // already shows the no_track text, so that placeholder stays on screen
                        // after a stop.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                    }
                    else if (playback_state == PlaybackState.Preparing) {
                        // While preparing, the title already shows the new track, and the pause
                        // button appears at once even though playback has not begun, so the user
                        // can abort.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (progressBlinker != null) {
                            if (timeCurrentView != null) {
                                progressBlinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                    }
                    else if (playback_state == PlaybackState.Playing) {
                        // updateSeekBar reads the duration and position again and posts
                        // progressUpdater, which then keeps the bar moving once a second.
                        updateSeekBar();
                        updatePlayPauseButtons(true);

                        if (progressBlinker != null) {
                            if (timeCurrentView != null) {
                                progressBlinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    else if (playback_state == PlaybackState.Paused) {
                        // Paused is the only state that starts the blinker; every other state
                        // stops it and leaves the time visible.
                        updatePlayPauseButtons(false);

                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }

                    // Each state change redraws all rows, since the adapter marks the playing row
                    // based on the service state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.welviro.ringtonesmotorola.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra is in the same units as the seek bar's max, which
                    // updateSeekBar sets from getDuration, so it can be used as progress directly.
                    if (seekBar != null) {
                        int seek_position = intent.getIntExtra("com.welviro.ringtonesmotorola.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(seek_position);
                        setCurrentTimeText(TimeFormatter.format(seek_position));
                    }
                }
                else if ("com.welviro.ringtonesmotorola.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String now_playing_text = intent.getStringExtra("com.welviro.ringtonesmotorola.extra.NOW_PLAYING_TEXT");

                    // An empty or missing text falls back to the no_track string rather than
                    // leaving a blank title.
                    if (now_playing_text == null || now_playing_text.length() == 0) {
                        now_playing_text = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                now_playing_text = "";
                            }
                        }
                    }

                    setTrackTitle(now_playing_text);
                }
                else if ("com.welviro.ringtonesmotorola.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.welviro.ringtonesmotorola.broadcast.ERROR".equals(action)) {
                    String error_message = intent.getStringExtra("com.welviro.ringtonesmotorola.extra.ERROR_MESSAGE");

                    // Only a non-null error message replaces the title; a bare ERROR broadcast
                    // leaves the current text alone.
                    if (error_message != null) {
                        setTrackTitle(error_message);
                    }
                }
            }
        }
    }
    /**
     * Handles the playlist manager's answers to the LOAD, EXPAND and SAVE intents this activity
     * sends. LOADED and EXPANDED adopt the manager's current playlist, NOT_LOADED falls back to
     * expanding from resources, and ERROR ends the refresh animation when expanding failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.welviro.ringtonesmotorola.Audio275501.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: afterwards isSameAs would compare against
                // the new list. A service with no playlist counts as playing this one, so it is
                // given the new list too.
                boolean was_playing = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                RepeatMode repeat_mode = getSavedRepeatMode();
                ShuffleMode shuffle_mode = getSavedShuffleMode();
                // The manager hands the playlist over through a static field rather than in the
                // broadcast, so a null here leaves the current list untouched.
                Playlist cur_loadpl = Audio275501_PlaylistManager.getCurrentPlaylist();

                if (cur_loadpl != null) {
                    playlist = cur_loadpl;

                    // use saved, activity-specific mode values

                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;

                    // Passed to the service first, so its current track and player state can carry
                    // over, and then bound to the RecyclerView.
                    applySelectedPlaylist(playlist);
                    bindPlaylistAdapter();

                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // The loaded list, now carrying this activity's saved modes, is written back
                    // to the playlist file.
                    savePlaylistFile();

                    if (was_playing) {
                        // startIndex is reset to 0 each time a playlist is handed to the service,
                        // as every other setPlaylist call in this class also does.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // A paused track of this playlist must keep blinking after a reload, because
                    // the blinker state is not otherwise restored.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.welviro.ringtonesmotorola.Audio275501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable playlist file, so the list is rebuilt from the resource arrays; the
                // manager answers with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("com.welviro.ringtonesmotorola.Audio275501.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the LOADED branch except for the save: the EXPAND intent already
                // asks the manager to save after expanding.
                boolean was_playing = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                RepeatMode repeat_mode = getSavedRepeatMode();
                ShuffleMode shuffle_mode = getSavedShuffleMode();
                Playlist cur_loadpl = Audio275501_PlaylistManager.getCurrentPlaylist();

                if (cur_loadpl != null) {
                    playlist = cur_loadpl;

                    // use saved, activity-specific mode values

                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;

                    applySelectedPlaylist(playlist);
                    bindPlaylistAdapter();

                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (was_playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stopped whether or not a playlist arrived, so the refresh spinner never stays on
                // after an expand finishes.
                stopRefreshAnimation();
            }
            else if ("com.welviro.ringtonesmotorola.Audio275501.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.welviro.ringtonesmotorola.Audio275501.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws;
                    // only ERROR_EXPANDING has an effect, ending the spinner started by
                    // expandPlaylist.
                    PlaylistStatus playlist_status = PlaylistStatus.valueOf(status);

                    switch (playlist_status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.welviro.ringtonesmotorola.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do here
            }
            else if ("com.welviro.ringtonesmotorola.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do here
            }
        }
    }
    /**
     * Background pass over this playlist that brings each track's cache record in line with
     * reality. It returns true when any record changed, so onPostExecute redraws the list once
     * instead of per track.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio275501 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated;

            // Without a playlist or a bound cache service there is nothing to check, and the
            // result is false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean caching_enabled = CacheSettings.isCacheEnabled();
                boolean offline_mode = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Only when the service plays this very playlist is its current item compared
                    // against; otherwise AudioItem.empty() stands in, so no track counts as
                    // playing.
                    boolean is_playlist_playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playing_audio_item = is_playlist_playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int track_count = activity.playlist.size();

                    updated = false;

                    for (int track_index = 0; track_index < track_count; ++track_index) {
                        // Checked once per track so that cancel(true) from onStop ends a long pass
                        // within one iteration.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audio_item = activity.playlist.getItem(track_index);

                        if (audio_item != null) {
                            String uri = audio_item.uri;
                            boolean is_playing_audio_item = audio_item.matches(playing_audio_item);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cache_item = activity.audioCacheService.getItem(uri);

                                // a downloaded entry is kept only while caching is on and its file still exists

                                if (cache_item.cached && !(caching_enabled && activity.cachedFileExists(uri))) {
                                    activity.audioCacheService.setItemCached(uri, false);

                                    updated = true;
                                }

                                CacheState cache_state = cache_item.state;

                                if (offline_mode && cache_state == CacheState.QUEUED) {
                                    // in offline mode, queued items are downloaded during this loop

                                    if (audio_item.isCacheable()) {
                                        if (!audio_item.type.isLiveStream()) {
                                            // Live streams are never queued for download even in
                                            // offline mode, because they have no finite file.
                                            activity.audioCacheService.downloadFile(audio_item.uri, false, false);
                                        }
                                    }
                                }
                                else if (cache_state == CacheState.PLAYING || cache_state == CacheState.STREAMING) {
                                    // A track marked PLAYING or STREAMING that is no longer the
                                    // one playing from this list is reset to STOPPED, so stale
                                    // play icons go away.
                                    if (!is_playlist_playing || !is_playing_audio_item) {
                                        activity.audioCacheService.setItemStatus(uri, CacheState.STOPPED);

                                        updated = true;
                                    }
                                }
                            }

                            // Then the one track that is actually playing gets STREAMING or
                            // PLAYING depending on how the service plays it, or PAUSED; a stopped
                            // service leaves its status as set above.
                            if (is_playlist_playing) {
                                if (is_playing_audio_item) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setItemStatus(uri, CacheState.STREAMING);

                                            updated = true;
                                        }
                                        else {
                                            activity.audioCacheService.setItemStatus(uri, CacheState.PLAYING);

                                            updated = true;
                                        }
                                    }
                                    else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheState.PAUSED);

                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the cached-file check runs, since play states
                    // cannot be known.
                    int track_count = activity.playlist.size();

                    updated = false;

                    for (int track_index = 0; track_index < track_count; ++track_index) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audio_item = activity.playlist.getItem(track_index);

                        if (audio_item != null) {
                            String uri = audio_item.uri;

                            if (activity.audioCacheService.hasItem(uri) && activity.audioCacheService.getItem(uri).cached
                                    && !(caching_enabled && activity.cachedFileExists(uri))) {
                                activity.audioCacheService.setItemCached(uri, false);

                                updated = true;
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService audio_cache_service = activity.audioCacheService;
                }

                updated = false;
            }

            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean)result;

            // Nothing is redrawn after cancellation or when no record changed.
            if (!isCancelled() && updated.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
	/**
	 * Shared helper used by isParentReachable to decide whether the parent screen can be reached
	 * with the "material" key.
	 */
	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    private static boolean firstLaunch = true;

    /**
     * Managed dialog ids for showDialog and removeDialog: one shows the fetched info, the other is
     * the progress dialog shown while fetching it.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private int toolbarColor;
    /**
     * Last text given to setTrackTitle; receivers compare it with the no_track string and it is
     * saved across recreation.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; every use checks it for
     * null since binding is asynchronous.
     */
    private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheStatusTask cacheStatusTask;
    private View trackInfoDialogView;
    /**
     * Scroll offset of the track-info dialog, saved so a rotated dialog reopens at the same place.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null while the progress dialog is up and restored
     * from the saved state after recreation.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose info fetch reported an error; differsFromLastBad uses it
     * to skip asking the same address again.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource playlist needs expanding, which means it is loaded from and saved to
     * a file through the playlist manager.
     */
    private boolean playlistExpandable;
    /**
     * True only on first creation (no saved state); the first of onServiceConnected or
     * bindPlaylistAdapter that has both the service and a playlist uses it to start track 0, then
     * clears it.
     */
    private boolean freshStart;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner was asked for before the menu item existed; onCreateOptionsMenu
     * starts it once the item is there.
     */
    private boolean refreshPending;
    /**
     * Whether the refresh menu item is kept at all; it is set only for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog is open; the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheBinding cacheConnectionUnused;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Filled in onCreate from ActivityUtils.getAppNameResId, -1 meaning not yet set, and passed
     * back to ActivityUtils.getAppName when the share text falls back to the app name.
     */
    int listenColor = -1;
    /**
     * These codes name the sound type of a pending request and also serve as the permission
     * request codes, so onRequestPermissionsResult can tell which sound to set.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    /**
     * pendingRequestCode holds a REQUEST_ constant and pendingRequestType holds the track index,
     * despite its name; -1 in either means no request is waiting.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast so quick repeated taps change its text instead of queuing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * Placeholder tints until applyToolbarColor replaces them with the toolbar text and accent
     * colours.
     */
    private int normalTint = 0xDFFFFFFF;
    private int accentTint = 0xDFFFFFFF;
    /**
     * serviceBound follows the connection callbacks, while bindRequested marks a bindService call
     * not yet undone, so onStart does not bind twice and onStop unbinds even before the connection
     * arrives.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Each flag hides one context-menu entry and also blocks its action in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    private boolean blinkOn = false;
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Connection to AudioService. On connect it picks up the service's state, reconciles its
     * playlist with the activity's copy, and may start the first track on a fresh start.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
    	public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder holds a reference to the service object, which is read directly instead
            // of going through an AIDL interface.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            // A service that was already paused before binding gets the blinking time at once.
            if (audioService.getState() == PlaybackState.Paused) {
            	if (progressBlinker != null) {
            		progressBlinker.start();
            	}
            }

            if (playlist != null && audioService != null) {
            	Playlist service_playlist = audioService.getPlaylist();

	            // An idle service with no tracks takes the activity's playlist without auto-play,
	            // so nothing starts playing just from binding.
	            if (service_playlist == null || service_playlist.size() == 0) {
	            	audioService.setPlaylist(playlist);
	            	audioService.startIndex = 0;
	            	audioService.setAutoPlay(false);
	            }
	            else {
	            	// When both lists hold the same tracks, the service's instance is adopted so
	            	// the current index and state shown are the service's own.
	            	boolean match = playlist.isSameAs(service_playlist);

	            	if (match) {
		                // only use the service's playlist if it matches the activity's copy

	            		playlist = service_playlist;
		            	audioService.startIndex = 0;
		            	audioService.setAutoPlay(false);

		                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

		                if (adapter != null) {
		                    adapter.setPlaylist(service_playlist);
		                }
	            	}
	            }

                // Auto-play on first launch only if nothing is playing, or the service is paused
                // on a different list; a track already playing or paused from this list keeps
                // going.
                if (freshStart) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                       	playTrack(0);
                    }
                    freshStart = false;
               }
            }

        	// Icons are refreshed here because the saved modes may differ from what the controls
        	// showed before the service was known.
        	updateShuffleIcon(getSavedShuffleMode());
        	updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService; once connected it asks the service to use this activity's
     * own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.requestCacheFile("Audio275501_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheConnectionUnused = null;
        }
    };
    /**
     * While running, each tick flips the current-time view between visible and invisible, making
     * the time blink; the paused state starts it and every other state stops it.
     */
    private BlinkController progressBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                	timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                	timeCurrentView.setVisibility(View.INVISIBLE);
                }

                // Toggled after each tick, so successive runs alternate visible and invisible.
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Moves the seek bar and time text to the service's position and posts itself again one second
     * later for as long as the service plays, so it stops on its own when playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int cur_position = audioService.getPosition();

                    // A position of -1 means unknown; the time then reads 0:00 while the bar still
                    // gets -1.
                    if (cur_position != -1) {
                        seekBar.setProgress(cur_position);
                        setCurrentTimeText(TimeFormatter.format(cur_position));
                    }
                    else {
                        seekBar.setProgress(cur_position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio275501.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    public Audio275501() { 
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio275501_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	@Override
	protected boolean isParentReachable() {
		// Reachability of the parent activity is decided by the shared ParentChecker.
		return activityHelper.isReachable(this, "material");
	}
    @Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Called by the adapter on a row tap; negative indexes, such as a row without a position, are
     * ignored.
     */
    @Override
    public final void onTrackSelected(int track_index) {
        if (track_index >= 0) {
            playTrack(track_index);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the per-track menu. The group id says which action was chosen and the item id carries
     * the track index, which is how onContextItemSelected gets both back from one MenuItem.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int track_index) {
        if (playlist != null && playlist.isValidIndex(track_index)) {
            AudioItem audioItem = playlist.getItem(track_index);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info (group 6) is offered only when the playlist has an item at this
                // index.
                menu.add(6, track_index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone needs a phone; on a device without telephony the entry is left out.
            if (ringtoneMenuEnabled && isTelephonyAvailable()) {
                menu.add(1, track_index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, track_index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, track_index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, track_index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Request code 50 is the return from the system write-settings screen opened by
     * requestWriteSettings. If permission was granted, the waiting request continues to the
     * storage check; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    setWithStoragePermission(pendingRequestCode, pendingRequestType);
                }
            }
            else {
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
     * Handles the player control buttons. Play, pause and stop are sent to the service as intents;
     * prev and next go to the service only when it plays this list, and otherwise move the local
     * selection.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
            	if (audioService != null) {
            		// The activity's playlist is handed over first, so play always starts from
            		// this screen's list at its current index.
            		audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    intent.putExtra("com.welviro.ringtonesmotorola.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.welviro.ringtonesmotorola.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
            	}
            }
            else if (id == R.id.pause) {
            	if (audioService != null) {
            		startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            	}
            }
            else if (id == R.id.stop) {
            	if (audioService != null) {
            		startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            	}
            }
            else if (id == R.id.prev) {
        		// When the service is not playing this list, previous only moves the highlighted
        		// row and redraws the list; nothing starts playing.
        		if (isPlayingCurrentPlaylist()) {
                	startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        		}
        		else {
        			if (playlist != null) {
        				playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
    				}
            		else {
                		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            		}
        		}
            }
            else if (id == R.id.next) {
        		if (isPlayingCurrentPlaylist()) {
                	startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        		}
        		else {
        			if (playlist != null) {
        				playlist.next(AdvanceReason.MANUAL);

	                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

	                    if (adapter != null) {
	                        adapter.notifyDataSetChanged();
	                    }
    				}
            		else {
                		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            		}
        		}
            }
            else if (id == R.id.indicator_shuffle) {
            	// Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the saved preference
            	// rather than the playlist field.
            	if (getSavedShuffleMode() == ShuffleMode.SEQUENTIAL) {
	            	setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            	}
            	else {
	            	setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            	}
            }
            else if (id == R.id.indicator_repeat) {
            	RepeatMode repeat_mode = getSavedRepeatMode();
            	
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; each step
				// shows a toast naming the new mode.
				switch (repeat_mode) {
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
     * Executes a context-menu choice. Groups 1 to 4 and 6 match the entries made in
     * onCreateTrackMenu; groups 11 to 19 cover download, cancel, play, pause, stop, rewind and
     * delete actions for a track. Any other group goes to the superclass, and a handled group
     * returns true.
     */
    @Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;
		// The item id is the track index set in onCreateTrackMenu; -1 means the item carries none
		// and is passed on.
		int track_index = item.getItemId();

		if (track_index != -1) {
			switch (item.getGroupId()) {
				case 1: {
					if (ringtoneMenuEnabled) {
		                // Setting a system sound first needs the write-settings permission;
		                // without it the user is asked and the request is parked in the pending
		                // fields until onActivityResult.
		                if (canWriteSettings()) {
		                    setWithStoragePermission(REQUEST_RINGTONE, track_index);
		                }
		                else {
		                    requestWriteSettings(REQUEST_RINGTONE, track_index);
		                }
					}
					break;
				}
	
				case 2: {
					if (notificationMenuEnabled) {
		                if (canWriteSettings()) {
		                    setWithStoragePermission(REQUEST_NOTIFICATION, track_index);
		                }
		                else {
		                    requestWriteSettings(REQUEST_NOTIFICATION, track_index);
		                }
					}
					break;
				}
	
				case 3: {
					if (alarmMenuEnabled) {
		                if (canWriteSettings()) {
		                    setWithStoragePermission(REQUEST_ALARM, track_index);
		                }
		                else {
		                    requestWriteSettings(REQUEST_ALARM, track_index);
		                }
					}
					break;
				}
				
				case 4: {
					if (shareMenuEnabled) {
				    	Intent shareIntent = null;
	
				    	if (playlist != null) {
					    	AudioItem audioItem = playlist.getItem(track_index); 
	
				    		if (audioItem != null) {
				    			// The share text comes from buildTrackText; with neither title nor
				    			// address the app name is used in the listening_to string instead.
				    			String nowPlayingText = buildTrackText(audioItem);
	
					            if (nowPlayingText.length() == 0) {
					                nowPlayingText = getString(R.string.listening_to, ActivityUtils.getAppName(this, listenColor));
					            }
	
						        shareIntent = new Intent(Intent.ACTION_SEND);
						        shareIntent.setType("text/plain");
						        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				    		}
				    		else {
			                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				    		}
				        }
				    	else {
		                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				    	}

				        if (shareIntent != null) {
				        	startActivity(shareIntent);
				        }
					}
					break;
				}

				case 6: {
				    if (playlist != null) {
				    	AudioItem audioItem = playlist.getItem(track_index); 
					    
					    if (audioItem != null) {
				            audioItem.type.isLiveStream();

				            // The progress dialog's onPrepareDialog picks up pendingTrackInfoItem
				            // and starts the fetch, so it must be set before showDialog.
				            pendingTrackInfoItem = audioItem;

				            showDialog(DIALOG_GETTING_TRACK_INFO);
					    }
				    }
				    break;
				}

				case 11: {
			    	if (playlist != null) {
				    	AudioItem audioItem = playlist.getItem(track_index); 
					    
					    // Downloads are offered only for cacheable items that are not live
					    // streams. With the cache service bound the call is made directly;
					    // otherwise a DOWNLOAD intent starts the service. Group 11 asks for
					    // auto-play, group 12 does not.
					    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
				            if (audioCacheService != null) {
				                audioCacheService.downloadFile(audioItem.uri, false, true);
				            }
				            else {
							    Intent intent = new Intent("com.welviro.ringtonesmotorola.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							    intent.putExtra("com.welviro.ringtonesmotorola.extra.FROM_URI", audioItem.uri);
							    intent.putExtra("com.welviro.ringtonesmotorola.extra.AUTOPLAY", true);
							    startService(intent);
				            }

				            getEventName();
				            getActivityTitleForAnalytics();
					    }
					}
				    break;
				}
	
				case 12: {
			    	if (playlist != null) {
				    	AudioItem audioItem = playlist.getItem(track_index); 
					    
					    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
				            if (audioCacheService != null) {
				                audioCacheService.downloadFile(audioItem.uri, false, false);
				            }
				            else {
							    Intent intent = new Intent("com.welviro.ringtonesmotorola.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							    intent.putExtra("com.welviro.ringtonesmotorola.extra.FROM_URI", audioItem.uri);
							    intent.putExtra("com.welviro.ringtonesmotorola.extra.AUTOPLAY", false);
							    startService(intent);
				            }
					    }
					}
				    break;
				}
	
				case 13: {
				    if (playlist != null) {
				    	if (audioCacheService != null) {
					    	AudioItem audioItem = playlist.getItem(track_index); 
						    
						    if (audioItem != null) {
				                // Cancelling needs the bound cache service; without one the choice
				                // does nothing.
				                audioCacheService.cancelDownload(audioItem.uri);
				            }
				    	}
				    }
				    break;
				}

				case 14: {
					// Groups 14 and 15 both simply play the chosen track.
					playTrack(track_index);

					getEventName();
					getActivityTitleForAnalytics();
				    break;
				}

				case 15: {
					playTrack(track_index);

					getEventName();
					getActivityTitleForAnalytics();
				    break;
				}

				case 16: {
					if (audioService != null && playlist != null) {
						// Pause and stop act only when the chosen row is the current track of the
						// list the service is playing; on any other row they do nothing.
						boolean from_playlist = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track_index));

						if (from_playlist) {
		                    audioService.startIndex = 0;
		                    audioService.setAutoPlay(false);
		        			startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
				    break;
				}

				case 17: {
					if (audioService != null && playlist != null) {
						boolean from_playlist = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track_index));

						if (from_playlist) {
		                    audioService.startIndex = 0;
		                    audioService.setAutoPlay(false);
		        			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				}

				// Rewind: for the playing track the service seeks to 0 and the cached progress is
				// cleared; for any other track only the cached progress is cleared, which needs
				// the cache service. The list is redrawn only if something changed.
				case 18: {
					if (audioService != null && playlist != null) {
						boolean changed = false;
						boolean from_playlist = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track_index));

						if (from_playlist) {
		                    audioService.startIndex = 0;
		                    audioService.setAutoPlay(false);
		        			audioService.seekTo(0);

							if (audioCacheService != null) {
				                audioCacheService.setItemProgress(playlist.getUri(track_index), 0);
							}

   		                    changed = true;
						}
						else if (audioCacheService != null) {
			                audioCacheService.setItemProgress(playlist.getUri(track_index), 0);
                            changed = true;
						}
					
						if (changed) {
	                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

	                        if (adapter != null) {
	                            adapter.notifyDataSetChanged();
	                        }
						}
					}
					
				    break;
				}

				case 19: {
				    if (playlist != null) {
				    	AudioItem audioItem = playlist.getItem(track_index); 
					    
					    if (audioItem != null) {
					    	if (audioCacheService != null) {
				                // Deleting goes through the bound cache service, or through a
				                // DELETE intent when it is not bound.
				                audioCacheService.deleteCachedFile(audioItem.uri);
					    	}
					    	else {
							    Intent intent = new Intent("com.welviro.ringtonesmotorola.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							    intent.putExtra("com.welviro.ringtonesmotorola.extra.FROM_URI", audioItem.uri);
							    startService(intent);
					    	}
					    }
				    }
				    break;
				}
				
				default: {
					return super.onContextItemSelected(item);
				}
			}

			result = true;
		}
		else {
			result = super.onContextItemSelected(item);
		}
		
		return result;
	}
    /**
     * Sets up the views and decides where the playlist comes from: a load already running in the
     * manager, the saved playlist file for expandable lists, or the resource arrays directly.
     * Saved state restores the track-info dialog data, the title, the refresh flags and a pending
     * sound request.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio275501_activity_title);

        // The music controls are inflated from a stub; NO_ID keeps the stub's own id on the
        // inflated layout, which onToolbarSwatchReady later finds by that id.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            
            if (stub.inflate() == null) {
            	stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
        	playButton = (ImageButton)findViewById(R.id.play);
		}

        if (playButton != null) {
        	playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
		}

        if (pauseButton != null) {
        	pauseButton.setOnClickListener(this);
        }

        ImageButton prev_button = (ImageButton)findViewById(R.id.prev);

        if (prev_button != null) {
            prev_button.setOnClickListener(this);
        }

        ImageButton next_button = (ImageButton)findViewById(R.id.next);

        if (next_button != null) {
            next_button.setOnClickListener(this);
        }

        ImageButton shuffle_button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffle_button != null) {
            shuffle_button.setOnClickListener(this);
        }

        ImageButton repeat_button = (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeat_button != null) {
            repeat_button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // Fetched only once, since -1 means the field was never filled.
        if (listenColor == -1) {
        	listenColor = ActivityUtils.getAppNameResId(this);
        }

        boolean was_busy;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

    		pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            // A fetch in progress or an open info dialog counts as busy, which disables the
            // 24-hour reuse of the saved playlist file below.
            was_busy = pendingTrackInfoItem != null || showingTrackInfo;

    		trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
    		trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
    		trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
    		trackInfoYear = savedInstanceState.getString("TrackInfoYear");
    		trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
    		trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

    		statusText = savedInstanceState.getString("StatusText");

    		if (statusText != null) {
    			setTrackTitle(statusText);
    		}
    		
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
    		refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
    		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    		pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
    		// This key holds the track index, the value read back into pendingRequestType.
    		pendingRequestType = savedInstanceState.getInt("PendingItemIndex", -1);
        }
        else {
            was_busy = false;
        }
        
        // Only a first creation may auto-start playback; recreation after rotation keeps whatever
        // the service is doing.
        freshStart = (savedInstanceState == null);

        // While the manager is still loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist. A fresh start must still work out whether the list is
        // expandable, and an expand in progress needs the spinner again.
        if (Audio275501_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) { 
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio275501_track_types, R.array.Audio275501_track_files);
                refreshNeeded = playlistExpandable;
            }

	        if (Audio275501_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
        }
        else {
        	playlistExpandable = Playlist.isExpandable(this, R.array.Audio275501_track_types, R.array.Audio275501_track_files);

            if (playlistExpandable) {          
            	refreshNeeded = true;

	    		// 86400000 ms is 24 hours: a playlist file younger than that may be reused. When
	    		// the info dialog is showing or a fetch was running, the age passed is 0 instead.
	    		long max_age_msecs = !showingTrackInfo && !was_busy ? 86400000L : 0L;

	    		loadPlaylistFile(max_age_msecs);
		    }
            else {
                // A non-expandable list is built directly from the four resource arrays, tagged
                // with this activity's playlist id and class name, and bound at once without the
                // manager.
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);

                pb.playlistId = "Audio275501/playlist_759630_417767_275501";

                Playlist.PlaylistBuilder loaded = pb.fromResources(this, R.array.Audio275501_track_files, R.array.Audio275501_track_titles, R.array.Audio275501_track_descriptions, R.array.Audio275501_track_types);

                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = getSavedShuffleMode();
                loaded.repeatMode = getSavedRepeatMode();
                loaded.className = getClass().getName();

                playlist = loaded.build();

                bindPlaylistAdapter();
            }
        }

        // The hardware volume keys then control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }
        
        // 0xFFFFFFFF tells applyToolbarColor to take the text colour from the toolbar theme.
        applyToolbarColor(0xFFFFFFFF);
    }
    /**
     * Builds the two managed dialogs: the track-info alert, whose views onPrepareDialog fills each
     * time it is shown, and the indeterminate progress dialog shown while info is fetched.
     */
    @Override
	protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        
        switch (id) {
	        case DIALOG_TRACK_INFO: {
	            LayoutInflater inflater = LayoutInflater.from(this);
	            
	            trackInfoDialogView = inflater.inflate(R.layout.audio_track_info, null);
	
	            android.support.v7.app.AlertDialog.Builder alert_builder = new android.support.v7.app.AlertDialog.Builder(this);
	
	            alert_builder.setView(trackInfoDialogView);
	
	            alert_builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    // Clearing the flag on OK or cancel keeps onSaveInstanceState from
	                    // reopening a dismissed dialog.
	                    showingTrackInfo = false;
	                }
	            });
	
	            alert_builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
	                @Override
	                public void onCancel(DialogInterface dialog) {
	                    showingTrackInfo = false;
	                }
	            });
	
	            dialog = alert_builder.create();

	            break;
	        }
	        
	        case DIALOG_GETTING_TRACK_INFO: {
	        	ProgressDialog dlg = new ProgressDialog(this);

	        	dlg.setMessage(getString(R.string.getting_track_info));
	        	dlg.setIndeterminate(true);

	        	dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
		        		@Override
		        		public void onCancel(DialogInterface dialog) {
		        			// Cancelling stops the fetch and forgets the item. removeDialog drops
		        			// the managed instance, so the next request builds a fresh progress
		        			// dialog and onPrepareDialog starts a new fetch.
		        			if (trackInfoTask != null) {
		        				trackInfoTask.cancel(true);
		        				trackInfoTask = null;
		        				
		        				pendingTrackInfoItem = null;

                                Audio275501.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
		        			}
		        		}
		        	}
		        );

                dialog = dlg;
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
     * Inflates the options menu, shows share as an action when enabled and keeps the refresh item
     * only when the playlist can be refreshed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem share_item = menu.findItem(R.id.share);

            if (share_item != null) {
            	share_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (share_item != null) {
            	share_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            	share_item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // The spinner may have been asked for before this menu existed; now that
            // refreshMenuItem is set it can start.
            if (refreshPending) {
                startRefreshAnimation();
            }
        }
        else {
        	refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    /**
     * Stops any running track-info fetch and forgets the pending item and the service reference
     * once the activity is gone.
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
     * Shuffle and repeat choices from the overflow menu pass a null message, so unlike the buttons
     * they show no toast. Refresh saves the scroll and player state, then expands the playlist
     * again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
        	case R.id.shuffle_mode_on: {
            	setShuffleMode(ShuffleMode.SHUFFLE, null);
        		break;
        	}

        	case R.id.shuffle_mode_off:{
            	setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        		break;
        	}

        	case R.id.repeat_mode_off: {
                if (playlist != null) {
                	setRepeatMode(RepeatMode.OFF, null);
                    // Repeat choices count as handled only when a playlist exists; with none they
                    // fall through to the superclass.
                    result = true;
                }
        		break;
        	}

        	case R.id.repeat_mode_all: {
                if (playlist != null) {
                	setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
        		break;
        	}

        	case R.id.repeat_mode_single: {
                if (playlist != null) {
                	setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
        		break;
        	}

            case R.id.refresh: {
        		savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;
            }

            case R.id.share: {
            	String nowPlayingText = "";

		        // Example: with the service prepared and the title "Song" of a remote item at a
		        // given address, the shared text is the listening_to string for "Song", a space
		        // and then that address. The no_track placeholder is never shared as a title.
		        if (audioService != null && audioService.isPrepared()) {   		
		        	String track_title = audioService.getNowPlayingText();

		            if (track_title != null && track_title.length() > 0 && !track_title.equals(getString(R.string.no_track))) {
		                nowPlayingText = getString(R.string.listening_to, track_title);
		            }

		        	AudioItem audioItem = audioService.getCurrentItem();
			            
		            if (audioItem != null && audioItem.isRemote()) {
		                if (nowPlayingText.length() > 0) {
		                    nowPlayingText += " ";
		                }

		                nowPlayingText += audioItem.uri;
		            }
		        }
		        else if (playlist != null && playlist.getCurrentIndex() != -1) {
		            AudioItem audio_item = playlist.getCurrentItem();

		            nowPlayingText = buildTrackText(audio_item);
		        }

		        if (nowPlayingText.length() == 0) {
			        nowPlayingText = getString(R.string.listening_to, ActivityUtils.getAppName(this, listenColor));
			    }

		        Intent intent = new Intent(Intent.ACTION_SEND);

		        intent.setType("text/plain");
		        intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

		        startActivity(intent);

                result = true;
                break;
            }

            case R.id.stop: {
            	if (audioService != null) {
                	startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            	}
                result = true;
                break;
            }

            case R.id.goto_current_track: {
            	// This entry always shows the no_current_track message.
            	Toast.makeText(Audio275501.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
            	break;
            }

            default: {
                break;
            }
        }
        
        // Unhandled ids, and repeat choices made without a playlist, go to the superclass.
        return result || super.onOptionsItemSelected(item);
    }
    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position and player state are stored on every pause, so bindPlaylistAdapter
        // can scroll back after a restart.
        savePlaybackState();

        retainingInstance = false;
    }
    /**
     * Fills a managed dialog just before it shows. For the info dialog each section (artist,
     * album, year, stream status, description) is shown with its heading and divider only when its
     * text is non-empty. For the progress dialog it starts the fetch that suits the pending item,
     * or closes itself when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	
        if (id == DIALOG_TRACK_INFO) {
        	if (showingTrackInfo) {
	        	if (trackInfoDialogView != null) {
			        TextView title_text = (TextView)trackInfoDialogView.findViewById(R.id.title_text);

		        	if (title_text != null) {
			            // A missing title shows the track_has_no_title text instead of an empty
			            // line.
			            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
				        	title_text.setText(trackInfoTitle);
			            }
			            else {
				        	title_text.setText(getString(R.string.track_has_no_title));
			            }
		        	}
	
		        	View artist_heading = trackInfoDialogView.findViewById(R.id.artist_heading);
		        	View artist_line = trackInfoDialogView.findViewById(R.id.artist_line);
			        TextView artist_text = (TextView)trackInfoDialogView.findViewById(R.id.artist_text);

		        	if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
		        		if (artist_heading != null) {
		        			artist_heading.setVisibility(View.VISIBLE);
		        		}

		        		if (artist_line != null) {
		        			artist_line.setVisibility(View.VISIBLE);
		        		}

		        		if (artist_text != null) {
		        			artist_text.setText(trackInfoArtist);
		        			artist_text.setVisibility(View.VISIBLE);
		        		}
		        	}
		        	else {
		        		if (artist_heading != null) {
		        			artist_heading.setVisibility(View.GONE);
		        		}

		        		if (artist_line != null) {
		        			artist_line.setVisibility(View.GONE);
		        		}

		        		if (artist_text != null) {
		        			artist_text.setVisibility(View.GONE);
		        		}
		        	}
		        	
		        	View album_heading = trackInfoDialogView.findViewById(R.id.album_heading);
		        	View album_line = trackInfoDialogView.findViewById(R.id.album_line);
			        TextView album_text = (TextView)trackInfoDialogView.findViewById(R.id.album_text);

		        	if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
		        		if (album_heading != null) {
		        			album_heading.setVisibility(View.VISIBLE);
		        		}

		        		if (album_line != null) {
		        			album_line.setVisibility(View.VISIBLE);
		        		}

		        		if (album_text != null) {
		        			album_text.setText(trackInfoAlbum);
		        			album_text.setVisibility(View.VISIBLE);
		        		}
		        	}
		        	else {
		        		if (album_heading != null) {
		        			album_heading.setVisibility(View.GONE);
		        		}

		        		if (album_line != null) {
		        			album_line.setVisibility(View.GONE);
		        		}

		        		if (album_text != null) {
		        			album_text.setVisibility(View.GONE);
		        		}
		        	}
		        	
		        	View year_heading = trackInfoDialogView.findViewById(R.id.year_heading);
		        	View year_line = trackInfoDialogView.findViewById(R.id.year_line);
			        TextView year_text = (TextView)trackInfoDialogView.findViewById(R.id.year_text);

		        	if (trackInfoYear != null && trackInfoYear.length() > 0) {
		        		if (year_heading != null) {
		        			year_heading.setVisibility(View.VISIBLE);
		        		}

		        		if (year_line != null) {
		        			year_line.setVisibility(View.VISIBLE);
		        		}

		        		if (year_text != null) {
		        			year_text.setText(trackInfoYear);
		        			year_text.setVisibility(View.VISIBLE);
		        		}
		        	}
		        	else {
		        		if (year_heading != null) {
		        			year_heading.setVisibility(View.GONE);
		        		}

		        		if (year_line != null) {
		        			year_line.setVisibility(View.GONE);
		        		}

		        		if (year_text != null) {
		        			year_text.setVisibility(View.GONE);
		        		}
		        	}
		        	
		        	View shoutcast_heading = trackInfoDialogView.findViewById(R.id.shoutcast_heading);
		        	View shoutcast_line = trackInfoDialogView.findViewById(R.id.shoutcast_line);
			        TextView shoutcast_text = (TextView)trackInfoDialogView.findViewById(R.id.shoutcast_text);

		        	if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
		        		if (shoutcast_heading != null) {
		        			shoutcast_heading.setVisibility(View.VISIBLE);
		        		}

		        		if (shoutcast_line != null) {
		        			shoutcast_line.setVisibility(View.VISIBLE);
		        		}

		        		if (shoutcast_text != null) {
		        			shoutcast_text.setText(trackInfoShoutcast);
		        			shoutcast_text.setVisibility(View.VISIBLE);
		        		}
		        	}
		        	else {
		        		if (shoutcast_heading != null) {
		        			shoutcast_heading.setVisibility(View.GONE);
		        		}

		        		if (shoutcast_line != null) {
		        			shoutcast_line.setVisibility(View.GONE);
		        		}

		        		if (shoutcast_text != null) {
		        			shoutcast_text.setVisibility(View.GONE);
		        		}
		        	}
		        	
		        	View description_heading = trackInfoDialogView.findViewById(R.id.description_heading);
		        	View description_line = trackInfoDialogView.findViewById(R.id.description_line);
			        TextView description_text = (TextView)trackInfoDialogView.findViewById(R.id.description_text);

		        	if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
		        		if (description_heading != null) {
		        			description_heading.setVisibility(View.VISIBLE);
		        		}

		        		if (description_line != null) {
		        			description_line.setVisibility(View.VISIBLE);
		        		}

		        		if (description_text != null) {
		        			description_text.setText(trackInfoDescription);
		        			description_text.setVisibility(View.VISIBLE);
		        			
		        	        // Scrolling is posted so it runs after layout, when the description's
		        	        // height is known; otherwise scrollTo could not reach the saved
		        	        // offset.
		        	        final ScrollView scrollview = (ScrollView)trackInfoDialogView.findViewById(R.id.scrollview);

		        	        if (scrollview != null) {
				                scrollview.post(new Runnable() {
									@Override
									public void run() {
				                        scrollview.scrollTo(0, trackInfoScrollY);
									}
				                	
				                }
				            );
		        	        }
		        		}
		        	}
		        	else {
		        		if (description_heading != null) {
		        			description_heading.setVisibility(View.GONE);
		        		}

		        		if (description_line != null) {
		        			description_line.setVisibility(View.GONE);
		        		}

		        		if (description_text != null) {
		        			description_text.setVisibility(View.GONE);
		        		}
		        	}
	        	}
        	}
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
        	final AudioItem audio_item = pendingTrackInfoItem;
        	
            if (audio_item != null) {
        		// Live streams get server statistics through TrackInfoFetchTask, while other items
        		// get tags from a file or stream.
        		if (audio_item.type.isLiveStream()) {
                	// An address that failed last time is not fetched again; the dialog shows only
                	// what the playlist item itself provides.
                	if (differsFromLastBad(audio_item.uri)) {
	        	        pendingTrackInfoItem = audio_item;

	        	        TrackInfoFetchTask metadata_task = new TrackInfoFetchTask(new TrackInfoFetchTask.AudioItemListener() {
	        	            @Override
	        	            public void onTrackInfo(TrackInfo2 result) {
	        	                showTrackInfo(audio_item, (TrackInfo2)result);
	        	            }
	        	            // A failure is remembered in lastBadHtml; the empty result that follows shows the item alone.
	        	            @Override
	        	            public void onError(String html, int code) {
	        	                lastBadHtml = audio_item.uri;
	        	            }
	        	        });

		        		// trackInfoTask holds the running task so the progress dialog's cancel and
		        		// onDestroy can stop it.
		        		trackInfoTask = metadata_task;
		        		metadata_task.execute(new String[] { audio_item.uri });
                	}
                	else {
                		// the same address failed last time, so show what is known without asking again

                		showTrackInfo(audio_item, TrackInfo2.empty());
		            }
        		}
        		else {
        	        pendingTrackInfoItem = audio_item;

	    	        // One listener serves both the asset and the stream task; its result is posted
	    	        // to uiHandler so the dialogs are handled on the main thread.
	    	        TrackInfoListener li = new TrackInfoListener() {
	    	            @Override
	    	    		public void onTrackInfo(TrackInfo result) {
	    		            trackInfoTask = null;
	        	            pendingTrackInfoItem = null;

	        	            final TrackInfo tags = result;

	        	            if (uiHandler != null) {
		        	            uiHandler.post(new Runnable() {
		        	                    @Override
		        	                    public final void run() {
		        	                        showFileInfo(audio_item, tags);
		        	                    }
		        	                }
		        	            );
	        	            }
	    	    	    }
	    	        };

	    	        if (audio_item.isAsset()) {
	    	            AssetInfoTask asset_task = new AssetInfoTask(li);

	    	            trackInfoTask = asset_task;

	    	            try {
	    	                String uri = audio_item.uri;
	    	                String addon_folder = playlist != null ? playlist.folder : null;
	    	                // Items in an add-on folder are read from that subfolder of the
	    	                // assets. Example: folder "tones" and uri "a.mp3" give "tones/a.mp3";
	    	                // with a null or empty folder the path is just "a.mp3".
	    	                String path = (addon_folder != null && !"".equals(addon_folder)) ? addon_folder + "/" + uri : uri;

	    	                asset_task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
	    	            }
	    	            catch (IOException e) {
	    	                // If the asset cannot be opened, the dialog still opens with null
	    	                // tags, which showFileInfo fills from the playlist item.
	    	                e.printStackTrace();

	    	                trackInfoTask = null;
	    	                pendingTrackInfoItem = null;

	    	                if (uiHandler != null) {
	    	                    uiHandler.post(new Runnable() {
	    	                            @Override
	    	                            public final void run() {
	    	                                showFileInfo(audio_item, null);
	    	                            }
	    	                        }
	    	                    );
	    	                }
	    	            }
	    	        }
	    	        else {
	    	            StreamInfoTask ti_task = new StreamInfoTask(li);

	    	            trackInfoTask = ti_task;
	    	            ti_task.execute(new String[] { audio_item.uri });
	    	        }
        		}
            }
            else if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                );
            }
        }
	}

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes, so the menu
     * reflects the stored preferences and not the service.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) { 
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
	        SubMenu subItems = shuffleItem.getSubMenu();

            if (subItems != null) {
				int item_id = (getSavedShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
		        MenuItem item = subItems.findItem(item_id);

		        if (item != null) {
		            item.setChecked(true);
		        }
	        }
        }

        MenuItem modeItem = menu.findItem(R.id.repeat_mode);

        if (modeItem != null) {
            SubMenu subItems = modeItem.getSubMenu();

            if (subItems != null) {
				int item_id;

	        	RepeatMode repeat_mode = getSavedRepeatMode();

				switch (repeat_mode) {
					case OFF:
						item_id = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						item_id = R.id.repeat_mode_single;
						break;
						
					case ALL_TRACKS:
						item_id = R.id.repeat_mode_all;
						break;

					default:
						item_id = R.id.repeat_mode_off;
						break;
				}

		        MenuItem menu_item = subItems.findItem(item_id);

		        if (menu_item != null) {
		            menu_item.setChecked(true);
		        }
	        }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Second step of setting a sound: storage permission has just been answered. With the grant,
     * setAsSound runs for the track index in pendingRequestType; a denial or an empty result, as
     * when the request was interrupted, only clears the pending fields.
     */
    @Override
    public void onRequestPermissionsResult(int request_code, String[] permissions, int[] grant_results) {
        switch (request_code) {
            case (REQUEST_RINGTONE): {
                if (grant_results.length > 0 && grant_results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case (REQUEST_NOTIFICATION): {
                if (grant_results.length > 0 && grant_results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case (REQUEST_ALARM): {
                if (grant_results.length > 0 && grant_results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                
                break;
            }

            default: {
                super.onRequestPermissionsResult(request_code, permissions, grant_results);
                break;
            }
        }

        // always reset this after a user was asked for permission

        pendingRequestCode = -1;
        pendingRequestType = -1;
    }
    /**
     * Coming back from the background, an expandable list is refreshed according to the manager's
     * stored status: an expanded list is expanded again, a saved one is reloaded from a file no
     * older than 24 hours (86400000 ms).
     */
    @Override
	protected void onRestart() {
	    super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus store_status = Audio275501_PlaylistManager.getStoredStatus(this);
	
			if (store_status == PlaylistStatus.EXPANDED) {
	    		expandPlaylist();
			}
			else if (store_status == PlaylistStatus.SAVED) {
	    		loadPlaylistFile(86400000L);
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
    /**
     * Records that the instance is being kept across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		
		return super.onRetainCustomNonConfigurationInstance();
    }
	
    /**
     * Saves the info-dialog data, the refresh flags, the title and the pending sound request under
     * the same keys onCreate reads; renaming a key on one side alone loses that value.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	
        // Written only while a fetch is pending, so onCreate reads null and counts the activity as
        // idle.
        if (pendingTrackInfoItem != null) {
        	outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is kept.
        if (showingTrackInfo && trackInfoDialogView != null) {
	        View scrollView = trackInfoDialogView.findViewById(R.id.scrollview);

	        if (scrollView != null) {
	            trackInfoScrollY = scrollView.getScrollY();

	            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
	        }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingItemIndex", pendingRequestType);
    }
	/**
	 * Binds to the audio service once per start and registers the three broadcast receivers, each
	 * matched by an unregister in onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
        
        // Both flags are checked so a bind already asked for, but not yet connected, is not
        // requested a second time.
        if (!serviceBound && !bindRequested) {
        	bindRequested = true;

        	Intent intent = new Intent("com.welviro.ringtonesmotorola.audio.action.START", null, this, AudioService.class);
        	
        	intent.putExtra("com.welviro.ringtonesmotorola.extra.PLAYER_TYPE", 0);
        	
            // BIND_AUTO_CREATE creates the service if needed; the START action and PLAYER_TYPE
            // extra ride on the bind intent.
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        
    	// Null fields mean onStop has unregistered the receivers, so each is created and
    	// registered again here.
    	if (audioServiceReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.welviro.ringtonesmotorola.broadcast.STATE_CHANGED");

	        filter.addAction("com.welviro.ringtonesmotorola.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.welviro.ringtonesmotorola.broadcast.POSITION_CHANGED");
	        filter.addAction("com.welviro.ringtonesmotorola.broadcast.TRACK_CHANGED");
	        filter.addAction("com.welviro.ringtonesmotorola.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
    	}

        if (ringtoneReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.welviro.ringtonesmotorola.SetRingtoneService.RINGTONE_SET");

	        filter.addAction("com.welviro.ringtonesmotorola.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.welviro.ringtonesmotorola.Audio275501.PlaylistManager.broadcast.PLAYLIST_LOADED");
	
	        filter.addAction("com.welviro.ringtonesmotorola.Audio275501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.welviro.ringtonesmotorola.Audio275501.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.welviro.ringtonesmotorola.Audio275501.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.welviro.ringtonesmotorola.Audio275501.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the controls up to date in case the service is already bound from before.
        updateSeekBar();
    }
    /**
     * Undoes onStart: saves an expandable playlist unless the manager is busy with it, cancels the
     * cache pass, unbinds, unregisters the receivers and stops the blinker.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // No save is sent while the manager is saving or expanding, so two writes to the playlist
        // file do not overlap.
        if (playlistExpandable) {
            if (!Audio275501_PlaylistManager.isSavingOrExpanding(this)) {
	            savePlaylistFile();
            }
        }

        if (cacheStatusTask != null) {
        	cacheStatusTask.cancel(true);
        	cacheStatusTask = null;
        }

        // Unbinding happens whenever a bind was requested. Clearing both flags lets the next onStart
        // bind again.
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
            // The time view is forced visible so it cannot stay hidden in the off half of a blink.
            progressBlinker.stop();
        }

        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // Clearing the cached views makes setTrackTitle and the other helpers find them again
        // after a restart.
        trackTitleView = null;
        seekBar = null;

    	stopRefreshAnimation();
    }
    /**
     * Colours the music controls with the toolbar swatch; -1 means no swatch, and then only the
     * tints are recomputed.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleTextColor) {
		if (swatchRgb != -1) {
			toolbarColor = swatchRgb;

	        LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
	
	        if (controlsLayout != null) {
	        	controlsLayout.setBackgroundColor(toolbarColor);
	        }
		}
		
    	applyToolbarColor(swatchTitleTextColor);
    }
	@Override
	protected void onUserLeaveHint() {
		// nothing
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
    
    /**
     * Example: title "Song", album "A", no artist and year "2001" give "Song (A, 2001)". A remote
     * item then gets " " and its address appended. Without a title the address alone is used, or
     * "" if there is none. Only non-empty text is wrapped in the listening_to string.
     */
    private String buildTrackText(AudioItem audio_item) {
        String result;

		if (audio_item != null) {
			result = audio_item.title;

			if (result != null && result.length() > 0) {
		        String track_album = audio_item.album;
		        String track_artist = audio_item.artist;
		        String track_year = audio_item.year;
		        
		        boolean has_album = (track_album != null && track_album.length() > 0);
		        boolean has_artist = (track_artist != null && track_artist.length() > 0);
		        boolean has_year = (track_year != null && track_year.length() > 0);
		
		        if (has_album || has_artist || has_year) {
		            String text = result + " (";
		
		            if (has_album) {
		                text += track_album;
		
		                if (has_artist) {
		                    text += ", " + track_artist;
		                }
		
		                if (has_year) {
		                    text += ", " + track_year;
		                }
		            }
		            else if (has_artist) {
		                text += track_artist;
		
		                if (has_year) {
		                    text += ", " + track_year;
		                }
		            }
		            else if (has_year) {
		                text += track_year;
		            }
		
		            result = text + ")";
		        }
		
		        if (audio_item.isRemote()) {
		            if (result.length() > 0) {
		                result += " ";
		            }
		
		            result += audio_item.uri;
		        }
			}
			else {
				String track_uri = audio_item.uri;
	
		        if (track_uri != null && track_uri.length() > 0) {
		        	result = audio_item.uri;
		        }
		        else {
		        	result = "";
		        }
			}
		}
		else {
			result = "";
		}

        return (result.length() > 0) ? getString(R.string.listening_to, result) : "";
    }
    /**
     * Second step of setting a sound, reached once write-settings is granted. type is a track
     * index. Without storage permission it asks for it, with an explanation first when Android
     * suggests one, and onRequestPermissionsResult finishes the work; with permission it calls
     * setAsSound at once.
     */
    private void setWithStoragePermission(int request_code, int type) {
        // Stored before asking, because the permission answer arrives in another callback that
        // only has the request code.
        pendingRequestCode = request_code;
        pendingRequestType = type;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        	switch (which) {
                            	case DialogInterface.BUTTON_POSITIVE: {
		                            // pendingRequestCode is still the REQUEST_ constant here, so
		                            // it doubles as the permission request code that
		                            // onRequestPermissionsResult switches on.
		                            ActivityCompat.requestPermissions(Audio275501.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);

		                            break;
	                            }

                            	case DialogInterface.BUTTON_NEGATIVE: {
                                    // reset this since the user chose to not allow it

                            		pendingRequestCode = -1;
                                    pendingRequestType = -1;
	                            	break;
	                            }
	
                            	default: {
	                            	pendingRequestCode = -1;
	                                pendingRequestType = -1;
	                            	break;
	                            }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
	                            // reset this since the user backed out of the dialog

                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                        }
                    }
                );
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request_code);
            }
        }
        else {
            // Request code maps to sound type: REQUEST_RINGTONE to TYPE_RINGTONE,
            // REQUEST_NOTIFICATION to TYPE_NOTIFICATION, REQUEST_ALARM to TYPE_ALARM.
            switch (request_code) {
                case REQUEST_RINGTONE: {
                    setAsSound(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
    
                case REQUEST_NOTIFICATION: {
                    setAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
    
                case REQUEST_ALARM: {
                    setAsSound(type, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default: {
                    break;
                }
            }

            // Done synchronously, so nothing is left pending.
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Works out normalTint and accentTint and applies them to the control icons and texts. The
     * value 0xFFFFFFFF means no colour was given, and the toolbar theme's text colour is used; any
     * other value is taken as the text colour as is.
     */
    private void applyToolbarColor(int title_text_color) {
        if (title_text_color == 0xFFFFFFFF) {
            int theme_id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
                
            if (theme_id != 0) {
                int color = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, theme_id));

                normalTint =  color;
            }
        }
        else {
            normalTint =  title_text_color;
        }

        // accentTint starts equal to normalTint and is replaced by the theme's accent colour when
        // the toolbar theme resolves.
        accentTint = normalTint;

        int theme_id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (theme_id != 0) {
            int color = ThemeUtils.getAccentColor(ThemeUtils.themedContext(this, theme_id), normalTint);

            accentTint = color;
        }
        
        ImageView image_view = (ImageView)findViewById(R.id.play);

        if (image_view != null) {
            image_view.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }

        image_view = (ImageView)findViewById(R.id.pause);

        if (image_view != null) {
            image_view.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }

        TextView text_view = (TextView)findViewById(R.id.track_title);

        if (text_view != null) {
            text_view.setTextColor(normalTint);
        }

        text_view = (TextView)findViewById(R.id.time_current);

        if (text_view != null) {
            text_view.setTextColor(normalTint);
        }

        image_view = (ImageView)findViewById(R.id.prev);

        if (image_view != null) {
            image_view.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }

        image_view = (ImageView)findViewById(R.id.next);

        if (image_view != null) {
            image_view.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the accent tint; updateShuffleIcon and updateRepeatIcon
        // switch them to the normal tint when their mode is on.
        image_view = (ImageView)findViewById(R.id.indicator_shuffle);

        if (image_view != null) {
            image_view.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }

        image_view = (ImageView)findViewById(R.id.indicator_repeat);

        if (image_view != null) {
            image_view.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }

        text_view = (TextView)findViewById(R.id.time_total);

        if (text_view != null) {
            text_view.setTextColor(normalTint);
        }
    }
    /**
     * Sets the shuffle mode on the activity's playlist and on the service's one, redraws the icon,
     * saves the choice under PLAYLIST_MODE and shows message as a toast when it is non-empty.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        Playlist pl = playlist;

        if (pl != null) {
        	playlist.shuffleMode = mode;

        	if (mode == ShuffleMode.SHUFFLE) {
        		// Shuffling happens as the mode is turned on; turning it off only changes the mode
        		// field here.
        		playlist.shuffle();
        	}
        }

        pl = null;

        if (audioService != null) {
        	pl = audioService.getPlaylist();
        }

        if (pl != null) {
        	pl.shuffleMode = mode;
        	
        	if (mode == ShuffleMode.SHUFFLE) {
            	// The service's list is shuffled separately only if its order differs from the
            	// freshly shuffled activity list, which may be the same object.
            	if (playlist == null || !pl.hasSameOrder(playlist)) {
            		pl.shuffle();
            	}
        	}
        }
    	
		updateShuffleIcon(mode);

		SharedPreferences prefs = getSharedPreferences("com.welviro.ringtonesmotorola.AudioActivity", 0);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());

				// commit writes synchronously, so getSavedShuffleMode sees the new value at once.
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
    }
    /**
     * Same steps for repeat: the service, the local playlist, the icon, the REPEAT_MODE
     * preference, and an optional toast.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
        if (playlist != null) {
        	playlist.repeatMode = mode;
        }

		updateRepeatIcon(mode);

		SharedPreferences prefs = getSharedPreferences("com.welviro.ringtonesmotorola.AudioActivity", 0);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());

				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
    }
    /**
     * Empty or null messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    /**
     * SHUFFLE gets the normal tint; every other mode restores the shuffle drawable with the accent
     * tint, so the two tints tell on and off apart.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE: {
                	shuffleButton.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SEQUENTIAL: {
        	        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));            		
                	shuffleButton.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
            		shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                	shuffleButton.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }		
    }
    /**
     * ALL_TRACKS and ONE_TRACK use the normal tint, with ONE_TRACK taking its own drawable; OFF
     * and anything else use the plain repeat drawable with the accent tint.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            switch (repeatMode) {
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	            	repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                	repeatButton.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                	repeatButton.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                	repeatButton.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                	repeatButton.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }		
    }
	/**
	 * The view is looked up lazily and then cached; if the layout lacks it the call does nothing.
	 */
	private void setCurrentTimeText(String time) {
    	if (timeCurrentView == null) {
    		timeCurrentView = (TextView)findViewById(R.id.time_current);
		}

    	if  (timeCurrentView != null) {
    		timeCurrentView.setText(time);
		}
    }
	private void setTotalTimeText(String time) {
    	if (timeTotalView == null) {
    		timeTotalView = (TextView)findViewById(R.id.time_total);
		}

    	if  (timeTotalView != null) {
    		timeTotalView.setText(time);
		}
    }
    /**
     * Only the three RingtoneManager types used by setAsSound are named; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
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
     * A missing TelephonyManager counts as available; only an explicit PHONE_TYPE_NONE rules out
     * ringtones.
     */
    private boolean isTelephonyAvailable() {
    	TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    /**
     * Makes track_index current, hands the playlist to the service and sends a play intent with
     * that index. Nothing is sent when the adapter has no item at that index or the service is not
     * bound yet.
     */
    private void playTrack(int track_index) {
    	if (playlist != null) {
    		playlist.setCurrentIndex(track_index);
    	}

    	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is taken from the adapter, so the index refers to the rows as displayed.
        AudioItem clicked_item = (adapter != null ? (AudioItem)adapter.getItem(track_index) : null);
        
        if (clicked_item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.welviro.ringtonesmotorola.extra.TRACK_INDEX", track_index);

            startService(intent);

            // Clearing the cached title view makes the next updateSeekBar set the title again,
            // because it only does so when trackTitleView is null.
            trackTitleView = null;

            // If the connection has dropped, a bind is requested with the same play intent;
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
            	bindRequested = true;

                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Starts SetRingtoneService for the track at position with the given RingtoneManager type.
     * Each failed check shows a toast: no external storage, no playlist, an invalid index, a live
     * stream, or a ringtone on a device without telephony.
     */
    private void setAsSound(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
		    	AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
		    	
		    	if (audioItem != null) {
			    	if (audioItem.type.isLiveStream()) {
		                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			    	}
			    	else {
			    		// Notification and alarm sounds are allowed even without telephony; only
			    		// TYPE_RINGTONE needs a phone.
			    		if (isTelephonyAvailable() || type != RingtoneManager.TYPE_RINGTONE) {
			            	Intent intent = new Intent(this, SetRingtoneService.class);
			
			            	// The service gets the item, the playlist's add-on folder and the
			            	// type, which is enough to locate the file and set the sound.
			            	intent.putExtra("com.welviro.ringtonesmotorola.SetRingtoneService.AUDIO_ITEM", audioItem);
			            	intent.putExtra("com.welviro.ringtonesmotorola.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			            	intent.putExtra("com.welviro.ringtonesmotorola.SetRingtoneService.RINGTONE_TYPE", type);

			            	startService(intent);
			    		}
			    		else {
		                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			    		}
				    }
		    	}
		    	else {
	                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		    	}
		    }
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
    }
	/**
	 * From API 23 (M) writing system settings needs a separate user grant; earlier versions have
	 * none.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
    }
	/**
	 * statusText is updated even when the view is missing, so the receivers and saved state still
	 * know the title.
	 */
	private void setTrackTitle(String track_title) {
        statusText = track_title;
		
    	if (trackTitleView == null) {
    		trackTitleView = (TextView)findViewById(R.id.track_title);
		}

    	if  (trackTitleView != null) {
    		trackTitleView.setText(track_title);
		}
    }
    
    /**
     * Asks the playlist manager to build the list from the resource arrays and save it as
     * Audio275501_playlist.json. It first seeds the manager's current playlist with an empty list
     * that carries the id, saved modes and class name. The answer comes as a PLAYLIST_EXPANDED or
     * ERROR broadcast, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.welviro.ringtonesmotorola.Audio275501.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio275501_PlaylistManager.class);

        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);

        pb.playlistId = "Audio275501/playlist_759630_417767_275501";
        pb.loadMode = Playlist.LoadMode.AUTOMATIC;
        pb.shuffleMode = getSavedShuffleMode();
        pb.repeatMode = getSavedRepeatMode();
        pb.className = getClass().getName();

        Audio275501_PlaylistManager.setCurrentPlaylist(pb.build());
        
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILES_RES_ID", R.array.Audio275501_track_files);
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio275501_track_titles);
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio275501_track_descriptions);
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio275501_track_types);
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", "Audio275501_playlist.json");
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        
		startRefreshAnimation();
    }	
	/**
	 * Creates the list adapter on first use and afterwards only swaps in the new playlist, then
	 * scrolls to the saved first visible row. On a fresh start with the service bound it may start
	 * track 0.
	 */
	private void bindPlaylistAdapter() {
		if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio275501));
			}
			else {
		        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

		        if (adapter != null) {
			        adapter.setPlaylist(playlist);
			    }
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				// listIndex is written by savePlaybackState; 0 when nothing was saved.
				int listIndex = prefs.getInt("listIndex", 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			
			// Auto-play rule: a stopped service plays track 0, a service paused on another list
			// plays track 0, and a service paused on this list is left alone. freshStart is
			// cleared either way so this runs at most once.
			if (freshStart && playlist != null && audioService != null) {
				boolean playlistsMatch = (playlist.isSameAs(audioService.getPlaylist()));

                if (audioService.isStopped()) {
			    	playTrack(0);
		        }
	            else if (audioService.isPaused()) {
			    	if (!playlistsMatch) {
		           		playTrack(0);
			    	}
	            }

                freshStart = false;
			}
		}
    }
	/**
	 * Reads the stored shuffle mode under PLAYLIST_MODE, defaulting to SEQUENTIAL when nothing was
	 * saved. A stored name that is not a ShuffleMode constant makes valueOf throw.
	 */
	private ShuffleMode getSavedShuffleMode() {
		ShuffleMode result = null;
		
		SharedPreferences prefs = getSharedPreferences("com.welviro.ringtonesmotorola.AudioActivity", 0);

		if (prefs != null) {
			result = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}

		if (result == null) {
            if (playlist != null) {
    			result = playlist.shuffleMode;
            }
            else if (audioService != null) {
            	result = audioService.getShuffleMode();
            }
            else {
            	result = ShuffleMode.SEQUENTIAL;
            }
		}
		
		return result;
	}
	/**
	 * Reads the stored repeat mode under REPEAT_MODE, defaulting to OFF; as with shuffle, an
	 * unknown stored name makes valueOf throw.
	 */
	private RepeatMode getSavedRepeatMode() {
		RepeatMode result = null;
		
		SharedPreferences prefs = getSharedPreferences("com.welviro.ringtonesmotorola.AudioActivity", 0);

		if (prefs != null) {
			result = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}

		if (result == null) {
            if (playlist != null) {
    			result = playlist.repeatMode;
            }
            else if (audioService != null) {
            	result = audioService.getRepeatMode();
            }
            else {
            	result = RepeatMode.OFF;
            }
		}

		return result;
	}
	/**
	 * Stores the first fully visible row under listIndex, plus the playlist's player state and
	 * current index, in this activity's private preferences.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int list_index = layoutManager.findFirstCompletelyVisibleItemPosition();
			
			// When no row is fully visible, findFirstCompletelyVisibleItemPosition returns
			// NO_POSITION and 0 is stored instead.
			if (list_index == RecyclerView.NO_POSITION) {
				list_index = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor store = prefs.edit();

				if (store != null) {
					store.putInt("listIndex", list_index);
					
			        if (playlist != null) {
				       	store.putString("playerState", playlist.playerState.name());
						store.putInt("currentTrack", playlist.getCurrentIndex());
					}

					store.commit();
				}
			}
		}
	}	
    /**
     * True only when the service is bound, a playlist exists and the service holds the same
     * tracks.
     */
    private boolean isPlayingCurrentPlaylist() {
    	return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }
    /**
     * Looks the seek bar up again, enables it only while the service plays this list, copies
     * duration and position into the bar and time texts, and attaches a listener that turns user
     * drags into seeks.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
        	if (audioService != null && isPlayingCurrentPlaylist()) {
	        	seekBar.setEnabled(true);
	        	
	            if (audioService.isPrepared()) {
	            	seekBar.setMax(audioService.getDuration());

			    	// The title is set here only when the cached title view was cleared, as
			    	// playTrack and onStop do, so a title set by a broadcast is not overwritten on
			    	// every refresh.
			    	if (trackTitleView == null) {
			    		setTrackTitle(audioService.getNowPlayingText());
				    }
	
					int cur_position = audioService.getPosition();
	
	                // getPosition and getDuration return -1 when unknown; both texts then read
	                // 0:00.
	                if (cur_position != -1) {
	                	seekBar.setProgress(cur_position);
	                	setCurrentTimeText(TimeFormatter.format(cur_position));
	                }
	                else {
	                    seekBar.setProgress(0);
	                    setCurrentTimeText("0:00");
	                }
	
	            	int total_duration = audioService.getDuration();
	
	                if (total_duration != -1) {
	                	setTotalTimeText(TimeFormatter.format(total_duration));
	                }
	                else {
	                	setTotalTimeText("0:00");
	                }
	
		            // progressUpdater is posted only while playing; it keeps rescheduling itself
		            // until playback stops.
		            if (audioService.isPlaying()) {
			            seekBar.postDelayed(progressUpdater, 1000L);
	                }
	            }
	            else {
	            	seekBar.setProgress(0);
	            }
	
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seek_bar, int progress, boolean fromUser) {
						// Only drags by the user seek, and only while this list is playing;
						// setProgress calls from the updater arrive with fromUser false and are
						// ignored.
						if (fromUser && audioService != null) {
				            if (isPlayingCurrentPlaylist()) {
				                audioService.seekTo(progress);
						    }

				            setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
		
					@Override
					public void onStartTrackingTouch(SeekBar seek_bar) {
						//nothing to do
					}
		
					@Override
					public void onStopTrackingTouch(SeekBar seek_bar) {
						//nothing to do
					}
				});
	
				updatePlayPauseButtons(audioService.isPlaying());
	        }
	        else {
	        	seekBar.setEnabled(false);
	        }
        }
    }
    /**
     * Exactly one of the two buttons is visible: pause while this list plays, play in every other
     * case.
     */
    private void updatePlayPauseButtons(boolean playing) {
    	boolean show_pause = (playing && isPlayingCurrentPlaylist());

    	if (playButton == null) {
    		playButton = (ImageButton)findViewById(R.id.play);
    	}
    	
    	if  (playButton != null) {
    		if (show_pause) {
        		playButton.setVisibility(View.GONE);
    		}
    		else {
        		playButton.setVisibility(View.VISIBLE);
    		}
    	}

    	if (pauseButton == null) {
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	}
    	
    	if  (pauseButton != null) {
    		if (show_pause) {
        		pauseButton.setVisibility(View.VISIBLE);
    		}
    		else {
        		pauseButton.setVisibility(View.GONE);
    		}
    	}
    }

    /**
     * Asks the playlist manager to load Audio275501_playlist.json if it is no older than
     * max_age_msecs; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFile(long max_age_msecs) {
        Intent intent = new Intent("com.welviro.ringtonesmotorola.Audio275501.PlaylistManager.action.LOAD", null, this, Audio275501_PlaylistManager.class);

        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", "Audio275501_playlist.json");
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age_msecs);

        startService(intent);
    }	

    /**
     * The intent carries only the file name, so the playlist to save is published through the
     * manager's static setter before the service is started.
     */
    private void savePlaylistFile() {
    	Intent intent = new Intent("com.welviro.ringtonesmotorola.Audio275501.PlaylistManager.action.SAVE", null, this, Audio275501_PlaylistManager.class);
    	
    	intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", "Audio275501_playlist.json");

        Audio275501_PlaylistManager.setCurrentPlaylist(playlist);

    	startService(intent);
    }
	/**
	 * Without the menu item the request is only remembered in refreshPending, and
	 * onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshAnimation() {
    	if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

	        refreshPending = false;
    	}
    	else {
            refreshPending = true;
    	}
    }
    /**
     * refreshPending is cleared in both cases, so a spinner stopped before the menu was built does
     * not start once it is.
     */
    private void stopRefreshAnimation() {
    	if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    	}

        refreshPending = false;
    }
	/**
	 * Returns the event name "audio_event".
	 */
	private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
	}
    /**
     * OK and Cancel share click_listener, which tells them apart by the button id; a back press
     * goes to cancel_listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener click_listener, DialogInterface.OnCancelListener cancel_listener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, click_listener)
                .setNegativeButton(android.R.string.cancel, click_listener)
                .setOnCancelListener(cancel_listener)
                .create()
                .show();
    }
    /**
     * First step of setting a sound: stores the request, then asks the user to open the system
     * write-settings screen for this package. The result comes back to onActivityResult with
     * request code 50; declining or backing out clears the pending fields.
     */
    private void requestWriteSettings(final int request_code, final int type) {
        pendingRequestCode = request_code;
        pendingRequestType = type;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	switch (which) {
                    	case DialogInterface.BUTTON_POSITIVE: {
			        		Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
	
			        		intent.setData(Uri.parse("package:com.welviro.ringtonesmotorola"));
			        		
			                startActivityForResult(intent, 50);

                            break;
                        }

                    	case DialogInterface.BUTTON_NEGATIVE: {
                            // reset this since the user chose to not allow it

                    		pendingRequestCode = -1;
                            pendingRequestType = -1;
                    		break;
                    	}

                    	default: {
                    		pendingRequestCode = -1;
                            pendingRequestType = -1;

                    		break;
                    	}
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // reset this since the user backed out of the dialog

                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
            }
        );
    }    
    /**
     * Turns a live stream's fetch result into the info-dialog fields and shows the dialog on the
     * main thread, after closing the progress dialog. Stream statistics fill the stream section;
     * artist, album and year are always empty for streams.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                    	removeDialog(DIALOG_GETTING_TRACK_INFO);

                        // An empty result, from a failed fetch or a skipped known-bad address,
                        // shows only the item's own title and description.
                        if (info != null && info != TrackInfo2.empty()) {
                            String line_separator = System.getProperty("line.separator");

                            // Example: item title "Radio" and song "Song" give "Radio", a blank
                            // line, then "Song"; with no song title only "Radio" is shown.
                            if (info.getSongTitle().length() > 0) {
                                trackInfoTitle = item.title + line_separator + line_separator + info.getSongTitle();
                            }
                            else {
                                trackInfoTitle = item.title;
                            }

                        	// The status line reads online for a non-zero status and offline for
                        	// zero, followed by listener counts and bitrate, one per line.
                        	String trackInfoDownloaded = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + line_separator;
       	
                        	trackInfoDownloaded += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + line_separator;
                        	trackInfoDownloaded += getString(R.string.metadata_peak_listeners, info.peakListeners) + line_separator;
                        	trackInfoDownloaded += getString(R.string.metadata_max_listeners, info.maxListeners) + line_separator;
                        	trackInfoDownloaded += getString(R.string.metadata_bitrate, info.bitrate);

                            trackInfoShoutcast = trackInfoDownloaded;
                        }
                        else {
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
		                differsFromLastBad(item.uri);
                	}
                }
            );
        }
    }
    /**
     * Fills the info-dialog fields from file tags and shows the dialog; null tags, as after a
     * failed asset open, leave title and description from the playlist item and blank the rest.
     */
    private void showFileInfo(AudioItem item, TrackInfo tags) {
        removeDialog(DIALOG_GETTING_TRACK_INFO);

        if (tags != null) {
            // An empty tag title falls back to the playlist item's title.
            trackInfoTitle = (tags.title != null && tags.title.length() > 0) ? tags.title : item.title;
            trackInfoAlbum = tags.album;
            trackInfoArtist = tags.artist;
            trackInfoYear = tags.year;
        }
        else {
            trackInfoTitle = item.title;
            trackInfoAlbum = "";
            trackInfoArtist = "";
            trackInfoYear = "";
        }

        trackInfoShoutcast = "";
        trackInfoDescription = item.description;
        trackInfoScrollY = 0;

        showingTrackInfo = true;

        showDialog(DIALOG_TRACK_INFO);
    }
    
    /**
     * True only for a non-null uri other than lastBadHtml; a null uri counts as not different, so
     * no fetch is tried.
     */
    private boolean differsFromLastBad(String uri) {
		boolean result = false;
		
        if (uri != null && !uri.equals(lastBadHtml)) {
        	result = true;
        }
        
        return result;
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and a file exists at the
     * path the cache service gives for it.
     */
    private boolean cachedFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
    }

    // hands the given playlist to the service, keeping the service's current track when both describe the same tracks
    private void applySelectedPlaylist(Playlist newPlaylist) {
    	if (audioService != null && newPlaylist != null) {
	    	Playlist svcPL = audioService.getPlaylist();

		    if (svcPL != null) {
		        Playlist.prepare();

		        // Track carry-over is worked out only when the service's list does not match the
		        // activity's playlist; if it is not even the same as newPlaylist, the method
		        // returns without handing anything over.
		        if (!svcPL.matches(playlist)) {
		            if (!svcPL.isSameAs(newPlaylist)) {
		                return;
		            }

		            int track_index = svcPL.getCurrentIndex();

		            // The service's index is trusted only if it points at the item the service is
		            // playing; otherwise that item is searched in the new list, by item first and
		            // then by uri. Example: index 3 no longer holds the playing item, which sits
		            // at 5 in the new list, so 5 becomes current.
		            if (track_index == -1 || !AudioItem.areSame(svcPL.getItem(track_index), audioService.getCurrentItem())) {
		                AudioItem current_item = audioService.getCurrentItem();

		                if (current_item != null) {
		                    track_index = newPlaylist.indexOf(current_item);

		                    if (track_index == -1) {
		                        track_index = newPlaylist.indexOfUri(current_item.uri);
		                    }
		                }
		                else {
		                    track_index = -1;
		                }
		            }

		            if (newPlaylist.isValidIndex(track_index)) {
		                newPlaylist.setCurrentIndex(track_index);
		            }
		        }

		        // The new list takes over the service's player state so the rows show what the
		        // service is doing.
		        newPlaylist.playerState = audioService.getState();
		    }

		    audioService.setPlaylist(newPlaylist);
		    audioService.startIndex = 0;
    	}
    }
}
