/*
 * Shows a list of audio tracks, plays them through a bound AudioService, and lets the user share a
 * track or make it the ringtone, notification or alarm sound. The playlist is either built
 * straight from four resource arrays in onCreate, or loaded and expanded by the
 * Audio275504_PlaylistManager service, whose results come back as broadcasts to
 * PlaylistManagerReceiver and are handed over through a static getter. Playback changes arrive as
 * broadcasts to AudioServiceReceiver, which redraws the seek bar, time labels, title and play or
 * pause buttons, but only while the service holds this screen's playlist. onStart binds the
 * service and registers the receivers, and onStop saves, unbinds and unregisters them. Setting a
 * sound passes a write-settings check and then a storage permission check, with the request kept
 * in pendingType and pendingTrackIndex across dialogs, callbacks and recreation.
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
 * Serves as the click listener for the player bar buttons and as the adapter's track click and
 * track menu listener, so list rows call back into onTrackSelected and onCreateTrackMenu.
 */
public class Audio275504 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean initialized = true;
    /**
     * One checker shared by all instances; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * Null until onServiceConnected takes the instance from the binder, and null again after
     * onDestroy, so each use checks it first.
     */
    private AudioService audioService;
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitleText, kept even when the title view is missing so
     * onSaveInstanceState can store it under "StatusText"; the receivers compare it with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Each receiver is non-null only between onStart and onStop; a null value is what tells
     * onStart to create and register a new one.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set when cacheServiceConnection connects; the context menu download, delete, cancel and
     * progress actions call it directly, and most of them fall back to an intent for
     * AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;
    private CacheBinding cacheRequest;
    private boolean cacheBound;
    /**
     * onStop cancels this task and clears the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Track info dialog contents: filled by showTrackInfo, drawn into dialog 2 by onPrepareDialog,
     * and round-tripped through the saved instance state so the dialog can be rebuilt after
     * recreation.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is running; non-null from the track info menu choice until
     * showTrackInfo or a cancel clears it, and saved as a Parcelable so onCreate knows a lookup
     * was pending.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose lookup gave no usable info, or "" after a good one; a new
     * request for that same URI skips the fetch. Declared volatile because the lookup callback
     * writes it while other code reads it.
     */
    volatile String lastBadHtml;
    /**
     * Decided in onCreate by Playlist.isExpandable over the track types and files; true routes the
     * list through the manager service (load, expand, save in onStop, reload in onRestart), false
     * builds it directly from the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * True only when onCreate had no saved state; the first of onServiceConnected or refreshList
     * that sees both a playlist and the service may start track 0 and then clears it, so later
     * reconnects do not autoplay again.
     */
    private boolean initialLoad;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item whose action view is expanded as a spinner; null before the menu is built
     * or when the refresh item has been removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu starts the
     * spin once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists and saved across
     * recreation.
     */
    private boolean needRefreshAction;
    /**
     * The list on screen; it may be replaced by a loaded or expanded list, or by the service's own
     * instance when both describe the same list.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate fills it from ActivityUtils.getAppNameResId; it is later passed to
     * ActivityUtils.getAppName when share text falls back to the app name.
     */
    int accentColor=-1;

    /**
     * Applies sound type 1 (ringtone), 2 (notification) or 3 (alarm) to a track once external
     * storage may be written. With the permission already granted it calls setAsSound at once;
     * otherwise it requests the permission with the type as request code, showing an explanation
     * dialog first when the system says one is due. The request waits in pendingType and
     * pendingTrackIndex until onRequestPermissionsResult or a dialog outcome clears it.
     */
    private void applyWithStoragePermission(final int type, final int trackIndex) {
        // Stored first because the dialog listeners and onRequestPermissionsResult receive only a
        // button id or request code and must read the track from these fields.
        this.pendingType=type;
        this.pendingTrackIndex=trackIndex;
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE); 
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // An explanation is due when the user declined an earlier request; the dialog tells
            // why before the system prompt appears again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) { 
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog,
                                                final int which) {
                                // showConfirmDialog routes both OK and Cancel to this listener, so
                                // the button id picks the outcome.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType=-1;
                                        pendingTrackIndex=-1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the sound type, so a notification
                                        // request (2) comes back as case 2 in
                                        // onRequestPermissionsResult and becomes
                                        // TYPE_NOTIFICATION.
                                        ActivityCompat.requestPermissions(Audio275504.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},pendingType); 
                                        break;
                                    default:
                                        pendingType=-1;
                                        pendingTrackIndex=-1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface arg0) {
                                // Back or a tap outside closes the dialog without a choice, so the
                                // pending request is dropped just as with Cancel.
                                pendingType=-1;
                                pendingTrackIndex=-1;
                            }
                        }); 
            } else {
                // No explanation needed: go straight to the system prompt, again with the type as
                // request code.
                ActivityCompat.requestPermissions(Audio275504.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                        type); 
            }
        } else {
            // Permission already held: map the type onto the RingtoneManager constant; any type
            // outside 1 to 3 does nothing.
            switch (type) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after a direct apply so a later onActivityResult or a restore does not run
            // the same request twice.
            pendingType=-1;
            pendingTrackIndex=-1;
        }
    }

    /**
     * True only when the service is bound and its playlist isSameAs this one; the broadcast
     * handling, prev and next, and the play button state all depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * File name the playlist manager reads and writes for load, expand and save.
     */
    private static final String PLAYLIST_FILE = "Audio275504_playlist.json";
    private static final String TYPE_TEXT = "text/plain";

    /**
     * Asks the manager service to load PLAYLIST_FILE with the given maximum age in milliseconds;
     * the outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * leads to expandPlaylist. onCreate passes 0 when track info is showing or pending and
     * 86400000 ms, which is 24 hours, otherwise.
     */
    private void loadPlaylist(final long maxAgeMillisecs) {
        final Intent intent = new Intent("com.welviro.ringtonesmotorola.Audio275504.PlaylistManager.action.LOAD", null, 
                this, Audio275504_PlaylistManager.class);
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Installs a freshly loaded list into the service while keeping the service's place in it. If
     * the service is on an unrelated list it returns without touching the service; otherwise it
     * locates the service's current track in the new list, sets that index, copies the player
     * state and hands the list over.
     */
    private void applyPlaylistFromService(Playlist appPlaylist) {
        if (audioService != null && appPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list matches the activity's current one, the index search is
                // skipped and only the player state is copied.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(appPlaylist)) {
                        // The service is on some other list: leave it untouched.
                        return;
                    }
                    // Find the service's current track in this playlist
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it points at the item actually
                    // playing; otherwise the new list is searched for that item, first as an item
                    // and then by URI. Example: the service index is 4 but its current item sits
                    // at 2 in the reloaded list, so indexOf gives 2.
                    if (trackIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = appPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = appPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index in
                    // place.
                    if (appPlaylist.isValidIndex(trackIndex)) {
                        appPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the playing or paused state so the list rows draw the right indicator.
                appPlaylist.playerState = audioService
                        .getState();
            }
            // Also reached when the service has no playlist at all; startIndex is reset to 0 as at
            // the other places that install a list.
            audioService.setPlaylist(appPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Mirrors service broadcasts on this screen: state changes drive the title, seek bar, buttons
     * and blinking; position changes move the seek bar; text changes set the title; errors show
     * their message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Broadcasts from a service playing another list would otherwise overwrite this
            // screen's controls.
            if (!isPlayingThisPlaylist()) return;
            if ("com.welviro.ringtonesmotorola.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent
                        .getStringExtra("com.welviro.ringtonesmotorola.extra.STATE");
                intent.getIntExtra(
                        "com.welviro.ringtonesmotorola.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name; Enum.valueOf throws for null or an
                // unknown name.
                final AudioService.PlaybackState state = AudioService.PlaybackState
                        .valueOf(stateName);
                switch (state) {
                    // A track is starting: show its title, show the pause button, and reset
                    // progress and time to the start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // Keeps a "no track" message on screen but blanks any other title.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        // updateSeekBar also starts the one-second position polling while the
                        // service plays.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        // Paused shows the play button and blinks the frozen time.
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Rows show per-track state, so the whole list is redrawn after any state change.
                final RecyclerView.Adapter adapter = recyclerView
                        .getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.welviro.ringtonesmotorola.broadcast.POSITION_CHANGED".equals(action)) {
                // The service's position is applied unchanged; the same value goes to
                // TimeFormatter for the label.
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra(
                            "com.welviro.ringtonesmotorola.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.welviro.ringtonesmotorola.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.welviro.ringtonesmotorola.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; non-empty text is blanked when the
                // service is stopped and the title is already something other than no_track,
                // matching what the Stopped case did.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && !(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                    nowPlayingText = "";
                }
                setTrackTitleText(nowPlayingText);
            } else if (!"com.welviro.ringtonesmotorola.broadcast.TRACK_CHANGED".equals(action)
                    && "com.welviro.ringtonesmotorola.broadcast.ERROR".equals(action)) {
                // Only the ERROR action takes this branch; a missing message leaves the title as
                // it was.
                String errorMessage = intent.getStringExtra("com.welviro.ringtonesmotorola.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.welviro.ringtonesmotorola.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.welviro.ringtonesmotorola.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Handles the manager's results: a loaded or expanded list replaces the screen's one and goes
     * to the service, a missing saved list triggers expansion, and an expansion error stops the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.welviro.ringtonesmotorola.Audio275504.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, since it compares against the old list; a
                // service with no playlist counts as playing this one so that it receives the new
                // list.
                final boolean playingThisPlaylist;
                if (audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    playingThisPlaylist = servicePlaylist == null
                            || servicePlaylist.isSameAs(playlist);
                } else {
                    playingThisPlaylist = false;
                }
                // Modes come from preferences so the user's last choice overrides whatever the
                // loaded file held.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the list over through a static field rather than through the
                // intent; null leaves the screen as it was.
                Playlist loadedPlaylist = Audio275504_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist=loadedPlaylist;
                    playlist.repeatMode=repeatMode;
                    playlist.shuffleMode=shuffleMode;
                    applyPlaylistFromService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the list back through the manager with the current modes applied.
                    savePlaylist();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A reload while paused would otherwise leave the time label steady instead of
                    // blinking.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }

                }
            } else if ("com.welviro.ringtonesmotorola.Audio275504.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list: rebuild it from resources through the manager.
                expandPlaylist();
            } else if ("com.welviro.ringtonesmotorola.Audio275504.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as PLAYLIST_LOADED but without the save step, since expandPlaylist
                // asked the manager to save after expanding; the spinner that expandPlaylist
                // started stops here even when no list came back.
                final boolean playingThisPlaylist;
                if (audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    playingThisPlaylist = servicePlaylist == null
                            || servicePlaylist.isSameAs(playlist);
                } else {
                    playingThisPlaylist = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio275504_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist=loadedPlaylist;
                    playlist.repeatMode=repeatMode;
                    playlist.shuffleMode=shuffleMode;
                    applyPlaylistFromService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                }
                stopRefreshSpin();
            } else if ("com.welviro.ringtonesmotorola.Audio275504.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.welviro.ringtonesmotorola.Audio275504.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus and Enum.valueOf throws for unknown
                // names; only ERROR_EXPANDING needs action here, to stop the spinner.
                final String playlistStatusString = intent
                        .getStringExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.STATUS");
                if (playlistStatusString != null) {
                    final PlaylistStatus playlistStatus = PlaylistStatus
                            .valueOf(playlistStatusString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * On connect, takes the service from the binder, refreshes the controls and reconciles
     * playlists: an empty service receives this list without autoplay, while a service already
     * holding the same list donates its instance so activity, adapter and service share one
     * object. On a fresh launch it may then start track 0.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName arg0,
                final IBinder serviceBinder) {
            final ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // Resumes blinking for a service that was paused while the screen was away.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                            .getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }
                // Fresh launch only: start track 0 when the service is stopped, or paused on
                // another list; a service that is playing, or paused on this list, is left alone.
                if (initialLoad) {
                    if (audioService.isStopped()
                            || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))
                        playTrackAt(0);
                    initialLoad = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName arg0) {
            // Only the flag is cleared; onStop reads it together with bindRequested to decide
            // whether to unbind.
            serviceBound = false;
        }
    };

    /**
     * On connect, keeps the cache service and asks it for CACHE_FILE; on disconnect drops the flag
     * and the request.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName arg0,
                final IBinder serviceBinder) {
            final ServiceBinder binder = (ServiceBinder) serviceBinder;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.requestCacheFile(CACHE_FILE);
        }

        @Override
        public final void onServiceDisconnected(final ComponentName arg0) {
            cacheBound = false;
            cacheRequest = null;
        }
    };

    /**
     * Each run shows or hides the current-time label according to timeBlinkVisible and then flips
     * the flag, so repeated runs by BlinkController make the paused time blink.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Background pass that squares the cache service's records with the files on disk and with
     * current playback, returning whether the list needs redrawing. The activity field must be set
     * before execute, because doInBackground dereferences it at once.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio275504 activity;

        @Override
        protected final Object doInBackground(final Object[] arg0) {
            boolean needUpdate = false;
            // Without both a playlist and a cache service there is nothing to reconcile and false
            // is returned.
            if (activity.playlist != null && activity.cacheService != null) {
                final boolean cachingEnabled = CacheSettings.isCacheEnabled();
                final boolean download = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    final Playlist servicePlaylist = activity.audioService
                            .getPlaylist();
                    final boolean playingThisPlaylist = activity.playlist
                            .isSameAs(servicePlaylist);
                    // When another list is playing, comparing with AudioItem.empty() makes no row
                    // count as current.
                    final AudioItem currentItem = playingThisPlaylist ? activity.audioService
                            .getCurrentItem() : AudioItem
                            .empty();
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Checked per item so a cancel from onStop ends the loop early.
                        if (isCancelled()) break;

                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean trackIsCurrent = item
                                    .matches(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = activity.cacheService
                                        .getItem(uri);
                                if (cacheItem.cached) {
                                    // A record flagged as cached is reset when caching is off or
                                    // its file is gone; with caching disabled every cached record
                                    // is reset.
                                    final boolean exists = cachingEnabled
                                            && activity.cacheService != null
                                            && uri != null
                                            && uri.length() > 0
                                            && new File(
                                                    activity.cacheService
                                                            .getFilePath(uri))
                                                    .exists();
                                    if (!exists) {
                                        activity.cacheService.setItemCached(uri, false);
                                        needUpdate = true;
                                    }
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded when auto-download is on, except
                                // live streams and items that are not cacheable.
                                if (download && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // A record still marked playing or streaming that is no longer
                                    // the current track goes back to STOPPED.
                                    if (!playingThisPlaylist || !trackIsCurrent) {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STOPPED);
                                        needUpdate = true;
                                    }
                                }
                            }

                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused.
                            if (playingThisPlaylist && trackIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                        needUpdate = true;
                                    } else {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                        needUpdate = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service: only the cached-file check runs.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) break;

                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = activity.cacheService
                                        .getItem(uri);
                                if (cacheItem.cached) {
                                    final boolean exists = cachingEnabled
                                            && activity.cacheService != null
                                            && uri != null
                                            && uri.length() > 0
                                            && new File(
                                                    activity.cacheService
                                                            .getFilePath(uri))
                                                    .exists();
                                    if (!exists) {
                                        activity.cacheService.setItemCached(uri, false);
                                        needUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    final AudioCacheService cacheService = activity.cacheService;
                }
            }

            // Boxed for onPostExecute, which receives it as an Object.
            return new Boolean(needUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object arg0) {
            final Boolean needUpdate = (Boolean) arg0;
            // A cancelled run, or one that changed nothing, does not redraw.
            if (!this.isCancelled() && needUpdate.booleanValue()) {
                if (activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();

                }
            }
        }
    }

    /**
     * Polls the service once a second while it plays: each run shows the position, or 0:00 when
     * the service reports -1, and reposts itself only if still playing. A null seekBar, as onStop
     * leaves it, ends the chain at the next run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                final int position = audioService
                        .getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Rebuilds the list from resources through the manager: an empty list with the fixed id,
     * current modes and this class name goes into the manager's static slot, then EXPAND is sent
     * with the four resource array ids and a request to save afterwards. The spinner runs until a
     * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.welviro.ringtonesmotorola.Audio275504.PlaylistManager.action.EXPAND", 
                null, getApplicationContext(), Audio275504_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same id as the list onCreate builds directly from resources.
        builder.playlistId="Audio275504/playlist_759630_417767_275504";
        builder.loadMode=Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode=getShuffleMode();
        builder.repeatMode=getRepeatMode();
        builder.className = getClass().getName();
        final Playlist appPlaylist = builder.build();
        // The manager receives the list through this static slot rather than the intent.
        Audio275504_PlaylistManager.setLoadedPlaylist(appPlaylist);
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILES_RES_ID", R.array.Audio275504_track_files);
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio275504_track_titles);
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio275504_track_descriptions);
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio275504_track_types);
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpin();
    }

    /**
     * Shows the current list: the first call creates the adapter, later calls swap its list. It
     * then scrolls to the row saved by savePosition and, on a fresh launch with the service bound,
     * applies the same autoplay rule as onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                R.layout.audio_list_row_audio275504));
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                        .getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }
            final android.content.SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // "listIndex" is written by savePosition in onPause and before a refresh; 0 when
                // never saved.
                final int position = prefs.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(position);
            }

            // Whichever of this method and onServiceConnected first has both playlist and service
            // applies the rule and clears initialLoad.
            if (initialLoad && playlist != null && audioService != null) {
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !sameAsService)
                    playTrackAt(0);
                initialLoad = false;
            }
        }
    }

    /**
     * Repeat mode comes from the preferences file written by setRepeatMode, with OFF when nothing
     * is stored; Enum.valueOf throws if the stored string is not a RepeatMode name. The playlist,
     * service and OFF fallbacks apply only when no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getSharedPreferences(
                "com.welviro.ringtonesmotorola.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, reading "PLAYLIST_MODE" as written by setShuffleMode and
     * defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getSharedPreferences(
                "com.welviro.ringtonesmotorola.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, the player state and the current track index into the
     * activity's private preferences; commit writes synchronously, so refreshList finds the row
     * even when it runs right after.
     */
    private void savePosition() {
        if (layoutManager != null) {
            final android.content.SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final android.content.SharedPreferences.Editor editor = prefs
                        .edit();
                if (editor != null) {
                    // NO_POSITION comes back for an empty list or when no row is fully visible,
                    // and is stored as 0.
                    final int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
                    final int position = firstCompletelyVisibleItemPosition != RecyclerView.NO_POSITION ? firstCompletelyVisibleItemPosition
                            : 0;
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Starts a track: sets the list index, and when the adapter has an item there and the service
     * is bound, installs the list and sends the play action with TRACK_INDEX. If the service is
     * not yet bound it also binds with the same intent; otherwise it refreshes the seek bar.
     */
    private void playTrackAt(final int trackIndex) {
        if (playlist != null) playlist.setCurrentIndex(trackIndex);
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The index above is set even when no item or service is found here.
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra(
                    "com.welviro.ringtonesmotorola.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes updateSeekBar, which fetches the title only
            // when this is null, show the new track's title.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }

        }
    }

    @Override
    public final void onTrackSelected(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Treats a missing TelephonyManager as having telephony; only PHONE_TYPE_NONE, as on devices
     * without a radio, returns false. Used to hide and to refuse the ringtone action.
     */
    private boolean hasTelephony() {
        final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds a track's context menu. The group id encodes the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the track position, which
     * onContextItemSelected reads back. An invalid position gives an empty menu.
     */
    @Override
    public final void onCreateTrackMenu(final ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone needs telephony; setAsSound refuses it otherwise as well.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio275504_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettingsPermission; on return
     * the pending sound request resumes when settings can now be written and is dropped otherwise.
     * Other codes go only to the base class.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingType!=-1 && pendingTrackIndex!=-1) applyWithStoragePermission(pendingType,pendingTrackIndex);
                } else {
                    pendingType=-1;
                    pendingTrackIndex=-1;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player bar buttons by view id.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play: {
                    // Play installs this list in the service and plays its current index, or 0
                    // with no list; without a bound service nothing happens.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        final Intent intent = new Intent(
                                audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        intent.putExtra("com.welviro.ringtonesmotorola.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex()
                                        : 0);
                        intent.putExtra(
                                "com.welviro.ringtonesmotorola.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        final Intent pauseIntent = new Intent(
                                audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        final Intent stopIntent = new Intent(
                                audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                case R.id.prev: {
                    // If the service is on this list it changes the track; otherwise only the
                    // local cursor moves and the list redraws, with no playback.
                    if (isPlayingThisPlaylist()) {
                        final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, 
                                this, audioService.getClass());
                        startService(prevIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView
                                .getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next: {
                    if (isPlayingThisPlaylist()) {
                        final Intent skipIntent = new Intent(
                                audioService.getNextAction(), null, this, audioService.getClass());
                        startService(skipIntent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                case R.id.indicator_shuffle: {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                    // step.
                    final Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF:

                            setRepeatMode(
                                    Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));

                            break;
                        case ONE_TRACK:

                            setRepeatMode(
                                    Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));

                            break;
                        case ALL_TRACKS:

                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));

                            break;
                        default:
                            break;
                    }
                    break;
                }


            }
        }
    }

    /**
     * Runs a track context menu action. The item id is the track position and the group id the
     * action, as set in onCreateTrackMenu; groups 11 to 19 act on caching and playback of a single
     * track. Handled groups return true and unknown ones go to the base class.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Sound actions need write-settings first; without it the user is sent to the
                // system screen and onActivityResult resumes the request.
                case 1: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            applyWithStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            applyWithStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            applyWithStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            final AudioItem trackItem = playlist.getItem(position);
                            if (trackItem != null) {
                                // getNowPlayingText already wraps the text in listening_to; empty
                                // text falls back to the app name in the same string.
                                String text = getNowPlayingText(trackItem);
                                if (text.length() == 0) {
                                    final String appName = ActivityUtils.getAppName(this, accentColor);
                                    text = getString(R.string.listening_to, appName);
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType(TYPE_TEXT);
                                shareIntent
                                        .putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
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
                case 6: {
                    if (playlist != null) {
                        final AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            // Recorded for onPrepareDialog, which starts the lookup when progress
                            // dialog 3 appears.
                            pendingTrackInfoItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11: {
                    if (playlist != null) {
                        final AudioItem item2 = playlist.getItem(position);
                        // Download with autoplay, skipping live streams and items that are not
                        // cacheable; without a bound cache service the request goes to
                        // AudioCacheService as a DOWNLOAD intent.
                        if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(
                                        item2.uri, false, true);
                            } else {
                                final Intent intent = new Intent(
                                        "com.welviro.ringtonesmotorola.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.welviro.ringtonesmotorola.extra.FROM_URI",
                                        item2.uri);
                                intent.putExtra(
                                        "com.welviro.ringtonesmotorola.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        final AudioItem item2 = playlist.getItem(position);
                        // Same as group 11 but without autoplay.
                        if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(
                                        item2.uri, false, false);
                            } else {
                                final Intent intent = new Intent(
                                        "com.welviro.ringtonesmotorola.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.welviro.ringtonesmotorola.extra.FROM_URI",
                                        item2.uri);
                                intent.putExtra("com.welviro.ringtonesmotorola.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancelling needs a bound cache service; without one nothing happens.
                    if (playlist != null && cacheService != null) {
                        final AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both start the chosen track.
                case 14: {
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // Pause and stop act only when the position is the service's current track in
                    // this list.
                    if (audioService != null
                            && playlist != null
                            && playlist
                                    .isSameAs(audioService
                                            .getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final Intent intent = new Intent(
                                audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17: {
                    if (audioService != null
                            && playlist != null
                            && playlist
                                    .isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final Intent intent = new Intent(
                                audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 18: {
                    // Rewinds: the current track in this list seeks to 0; in either case the
                    // cached progress for that URI resets to 0 when the cache service is bound,
                    // and the list redraws.
                    if (audioService != null && playlist != null) {
                        boolean needUpdate = false;
                        if (playlist
                                .isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            needUpdate = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                            needUpdate = true;
                        }
                        if (needUpdate) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case 19: {
                    // Deletes the cached file through the bound service, or through a DELETE
                    // intent when none is bound.
                    if (playlist != null) {
                        final AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item2.uri);
                            } else {
                                final Intent intent = new Intent(
                                        "com.welviro.ringtonesmotorola.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.welviro.ringtonesmotorola.extra.FROM_URI",
                                        item2.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /*
     * Lifecycle
     */

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // After the base class sets the layout, wires the player bar, the list and any restored
        // state, then gets the playlist: expandable lists go through the manager unless it is
        // already loading, other lists are built directly.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio275504_activity_title);

        // The controls come from a ViewStub; a null inflation hides the stub.
        final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            final View inflatedMusicControls = musicControlsStub.inflate();
            if (inflatedMusicControls == null) musicControlsStub.setVisibility(View.GONE);

        }

        // Buttons are looked up only when not already cached, and each one registers this activity
        // as its click listener.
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
        final ImageButton trackPrevButton = (ImageButton) findViewById(R.id.prev);
        if (trackPrevButton != null) {
            trackPrevButton.setOnClickListener(this);
        }
        final ImageButton trackNextButton = (ImageButton) findViewById(R.id.next);
        if (trackNextButton != null) {
            trackNextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain the recycler view; setHasFixedSize lets it skip re-measuring
        // itself when rows change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) accentColor = ActivityUtils.getAppNameResId(this);

        boolean need_load;
        // Restores what onSaveInstanceState wrote.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_SHOWING_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingTrackInfoItem = (AudioItem) savedInstanceState
                    .getParcelable(GETTING_TRACK_INFO_FOR_KEY);
            // A shown dialog or a pending lookup forces a fresh load below.
            need_load = showingTrackInfo || pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState
                    .getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
            // A sound request interrupted by recreation keeps its type and track.
            pendingType = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingItemIndex", -1);

        } else {
            need_load = false;
        }
        initialLoad = savedInstanceState == null;

        // When the manager is not already loading, an expandable list is loaded with maximum age 0
        // if track info is involved, else 86400000 ms (24 hours), and the result arrives through
        // the receiver registered in onStart.
        if (!Audio275504_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio275504_track_types, R.array.Audio275504_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || need_load ? 0
                        : 86400000L);
            } else {
                // A list that is not expandable is built at once from the four arrays with the
                // current modes and shown.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId="Audio275504/playlist_759630_417767_275504";
                final Playlist.PlaylistBuilder filledBuilder = builder.fromResources(this,
                        R.array.Audio275504_track_files, R.array.Audio275504_track_titles,
                        R.array.Audio275504_track_descriptions, R.array.Audio275504_track_types);
                filledBuilder.loadMode=Playlist.LoadMode.AUTOMATIC;
                filledBuilder.shuffleMode = getShuffleMode();
                filledBuilder.repeatMode = getRepeatMode();
                filledBuilder.className = getClass().getName();
                playlist = filledBuilder.build();
                refreshList();
            }
        } else {
            // Manager busy: its result will reach the receiver, so only the flags and the spinner
            // are restored.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio275504_track_types, R.array.Audio275504_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio275504_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Tints the player bar from the theme before any toolbar swatch arrives.
        applyToolbarColor(-1);
    }

    /**
     * Dialog 2 is the track info view, kept in trackInfoView so onPrepareDialog can fill it;
     * dialog 3 is an indeterminate progress dialog shown during the lookup. Closing dialog 2 by OK
     * or back clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(final int dialogId) {
        switch (dialogId) {

            case 2: {
                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            case 3: {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the lookup and removes the dialog, so the next showDialog(3)
                // builds a fresh one; with no task running the cancel only dismisses it.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }

        return super.onCreateDialog(dialogId);
    }

    /**
     * Share is kept as an always-visible action when enabled; refresh is kept only when
     * needRefreshAction is set, and starts spinning if a spin was requested before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpin();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels the info lookup and drops the service reference; unbinding already happened in
     * onStop.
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

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled=true;
                break;
            }
            // Saves the scroll position first so refreshList can return to it once the expanded
            // list arrives.
            case R.id.refresh: {
                savePosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled=true;
                break;
            }
            // Repeat items need a playlist; without one the item goes to the base class.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    handled=true;
                } else {
                    handled=false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled=true;
                } else {
                    handled=false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            null);
                    handled=true;
                } else {
                    handled=false;
                }
                break;
            }
            // Builds share text from the prepared service (listening_to with its title unless
            // empty or no_track, plus the URI of a remote item), else from the list's current
            // item, else from the app name. Example: title "Bell" on a remote item gives the
            // listening_to text for "Bell", a space, then the URI.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    final AudioItem item2 = audioService
                            .getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (text.length() > 0) text += " ";
                        text += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    final AudioItem trackItem = playlist.getCurrentItem();
                    text = getNowPlayingText(trackItem);
                }
                if (text.length() == 0) {
                    final String appName = ActivityUtils.getAppName(this, accentColor);
                    text = getString(R.string.listening_to, appName);
                }
                final Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType(TYPE_TEXT);
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                startActivity(shareIntent);
                handled=true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled=false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled=false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled=true;
                break;
            }

            default:
                handled=false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves scroll position, player state and index whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * True only for a non-null string different from lastBadHtml; null gives false, so a live
     * stream with a null URI skips the lookup.
     */
    private boolean differsFromLastBadHtml(final String responseBody) {
        boolean differsFromLastBadHtml = responseBody != null
                && !responseBody.equals(lastBadHtml);
        return differsFromLastBadHtml;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the lookup for
     * pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == 2) {
            // Each section (artist, album, year, stream, description) shows its heading, divider
            // and text only when its value is non-empty and hides all three otherwise;
            // showTrackInfo blanks artist, album and year, so only title, stream status and
            // description appear.
            if (showingTrackInfo && trackInfoView != null) {
                final TextView trackTitle = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (trackTitle != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        trackTitle.setText(trackInfoTitle);
                    } else {
                        trackTitle.setText(getString(R.string.track_has_no_title));
                    }
                }

                final View artistHeading = trackInfoView
                        .findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistName = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistName != null) {
                        artistName.setText(trackInfoArtist);
                        artistName.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistName != null) {
                        artistName.setVisibility(View.GONE);
                    }
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumName = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumName != null) {
                        albumName.setText(trackInfoAlbum);
                        albumName.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumName != null) {
                        albumName.setVisibility(View.GONE);
                    }
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastName = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastName != null) {
                        shoutcastName.setText(trackInfoShoutcast);
                        shoutcastName.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastName != null) {
                        shoutcastName.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading = trackInfoView
                        .findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView
                        .findViewById(R.id.description_line);
                final TextView shortDescription = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (shortDescription != null) {
                        shortDescription.setText(trackInfoDescription);
                        shortDescription.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved scroll offset is applied after the dialog has
                            // laid out its text.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (shortDescription != null) {
                        shortDescription.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == 3) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams go to TrackInfoFetchTask, or open at once with empty info when the
                // URI matches lastBadHtml; other items read their tags from an asset or stream
                // task.
                if (item.type.isLiveStream()) {
                    // Skip the lookup when this stream last gave unusable data
                    if (differsFromLastBadHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        final TrackInfoFetchTask.AudioItemListener callback = new TrackInfoFetchTask.AudioItemListener() {
                            @Override
                            public void onError(String html, int code) {
                            }

                            @Override
                            public void onTrackInfo(
                                    TrackInfo2 trackInfo) {
                                // A result for an item that is no longer pending, after a cancel
                                // or a newer request, is dropped.
                                if (!item
                                        .matches(pendingTrackInfoItem)) {
                                    return;
                                } else if (trackInfo == null
                                        || trackInfo == TrackInfo2.empty()) {
                                    // Marks this stream so the next request for it opens without
                                    // fetching.
                                    lastBadHtml = item.uri;

                                } else {
                                    lastBadHtml = "";
                                }
                                pendingTrackInfoItem = null;
                                showTrackInfo(item, trackInfo);
                            }
                        };
                        final TrackInfoFetchTask fetchTask = new TrackInfoFetchTask(callback);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    // For non-streams the callback ignores the fetched info and passes null, so
                    // the dialog shows only title and description.
                    final TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(
                                TrackInfo trackInfo) {
                            showTrackInfo(item, null);
                        }
                    };
                    // Assets open from the app's assets, prefixed by the playlist folder when it
                    // is set: folder "tones" and URI "a.mp3" give "tones/a.mp3". Other items go to
                    // StreamInfoTask with their URI.
                    if (item.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            final String playlistUri = playlist != null ? playlist.folder : null;
                            if (playlistUri != null && !"".equals(playlistUri)) uri = playlistUri
                                    + "/" + uri;
                            final AssetFileDescriptor descriptor = getAssets()
                                    .openFd(uri);
                            task.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (final IOException ex) {
                            // If the asset cannot be opened the dialog still appears, posted to
                            // the handler rather than shown from inside onPrepareDialog.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        final StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Nothing pending, as after recreation once the lookup had finished: the progress
                // dialog is removed, posted so it runs after preparation ends.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the lookup state and posts the UI work: removes the progress dialog, builds the info
     * fields and shows dialog 2. Empty info keeps just the item title and no stream section;
     * otherwise the song title follows the item title after a blank line, and the stream section
     * lists status, listeners, peak, maximum and bitrate, one per line. Example: item "Radio"
     * playing "Song" gives "Radio", an empty line, then "Song".
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if (trackInfo == null
                            || trackInfo == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        final String lineSeparator = System
                                .getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator
                                    + lineSeparator + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Any non-zero status counts as online.
                        final String online = trackInfo.status != 0 ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);
                        final String currentListeners = getString(
                                R.string.metadata_current_listeners,
                                trackInfo.currentListeners,
                                trackInfo.uniqueListeners);
                        final String peakListeners = getString(
                                R.string.metadata_peak_listeners,
                                trackInfo.peakListeners);
                        final String maxListeners = getString(
                                R.string.metadata_max_listeners,
                                trackInfo.maxListeners);
                        final String bitrate = getString(
                                R.string.metadata_bitrate, trackInfo.bitrate);
                        trackInfoShoutcast = online + lineSeparator
                                + currentListeners
                                + lineSeparator + peakListeners
                                + lineSeparator
                                + maxListeners + lineSeparator + bitrate;
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ticks the submenu items that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final int currentShuffle = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                final MenuItem selectedItem = subMenu.findItem(currentShuffle);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode mode = getRepeatMode();
                int currentRepeat;
                switch (mode) {
                    case ONE_TRACK:
                        currentRepeat = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        currentRepeat = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        currentRepeat = R.id.repeat_mode_off;
                }
                final MenuItem selectedItem = subMenu.findItem(currentRepeat);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types from applyWithStoragePermission; when granted, the
     * pending track becomes that sound.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
            final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // grantResults is empty when the request was interrupted, which counts as not
                // granted.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Pending fields are cleared after every outcome, granted or not.
        pendingType=-1;
        pendingTrackIndex=-1;
    }

    /**
     * On return to an expandable list, refreshes the ad and lets the manager's last status pick
     * the action: EXPANDED re-expands from resources, SAVED reloads the file with a 24-hour
     * maximum age, other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio275504_PlaylistManager
                    .readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores everything onCreate restores.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_FOR_KEY,
                    pendingTrackInfoItem);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(TRACK_INFO_SHOWING_KEY, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // offset is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(
                "StartProgressWhenActionReady",
                startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction",
                needRefreshAction);
        outState.putBoolean(
                "PlaylistIsExpandable",
                playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingRequestCode", pendingType);
        outState.putInt("PendingItemIndex", pendingTrackIndex);
    }

    /**
     * -1 means no pending sound request; otherwise the type 1 to 3 and the track position waiting
     * for permission.
     */
    private int pendingType=-1;
    private int pendingTrackIndex=-1;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The label is found once and cached; a missing view makes the call a no-op.
     */
    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) currentTimeView.setText(text);

    }

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) totalTimeView.setText(text);

    }

    /**
     * Binds the audio service unless it is bound or a bind is pending, registers the three
     * receivers that onStop unregisters, then refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested is set before binding so a second onStart before the connection completes
        // does not bind twice.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent startIntent = new Intent("com.welviro.ringtonesmotorola.audio.action.START", null, 
                    this, AudioService.class);
            startIntent.putExtra("com.welviro.ringtonesmotorola.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter(
                    "com.welviro.ringtonesmotorola.broadcast.STATE_CHANGED");
            audioFilter
                    .addAction("com.welviro.ringtonesmotorola.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.welviro.ringtonesmotorola.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.welviro.ringtonesmotorola.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.welviro.ringtonesmotorola.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter(
                    "com.welviro.ringtonesmotorola.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter
                    .addAction("com.welviro.ringtonesmotorola.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter(
                    "com.welviro.ringtonesmotorola.Audio275504.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter
                    .addAction("com.welviro.ringtonesmotorola.Audio275504.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.welviro.ringtonesmotorola.Audio275504.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.welviro.ringtonesmotorola.Audio275504.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.welviro.ringtonesmotorola.Audio275504.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Cache file name the cache service is asked to use once connected.
     */
    private static final String CACHE_FILE = "Audio275504_cache.dat";

    /**
     * Saves an expandable list unless the manager is already saving, cancels the cache sync,
     * unbinds, unregisters receivers, stops blinking with the time left visible, drops cached
     * views and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable
                && !Audio275504_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        trackTitleView = null;
        // With seekBar null the progressUpdater chain ends at its next run.
        seekBar = null;
        stopRefreshSpin();
    }

    /**
     * A primary of -1 means no swatch color, so the controls keep their background; the title
     * color passes on to applyToolbarColor, where -1 again means theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(final int primaryColor, final int titleColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);        
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate.
     */
    private static final String GETTING_TRACK_INFO_FOR_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String TRACK_INFO_SHOWING_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

    private int lastRotation = -1;

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both tinted primaryColor
     * as active; OFF shows the repeat icon in secondaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, 
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, 
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service, the playlist, the indicator and the preferences read
     * by getRepeatMode; menu callers pass null, which shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, final String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getSharedPreferences(
                "com.welviro.ringtonesmotorola.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * One listener handles OK and Cancel, so callers switch on the button id; the cancel listener
     * covers back and outside taps.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener buttonClickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonClickListener).setNegativeButton(android.R.string.cancel, buttonClickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause shows only while playing this screen's list and play otherwise, so a service busy with
     * another list shows play here.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean isPlaying = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton =
            (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text can still be saved and
     * restored.
     */
    private void setTrackTitleText(final String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView =
            (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) trackTitleView.setText(text);

    }

    /**
     * Created on the activity's thread; lookup callbacks post their dialog changes through it.
     */
    private final Handler handler = new Handler();

    /**
     * Set before bindService by onStart and playTrackAt; onStop unbinds when either this or
     * serviceBound is set.
     */
    private boolean bindRequested = false;

    /**
     * Builds share text for an item: its title, then album, artist and year in parentheses with
     * commas for those present, then a space and the URI for a remote item; with no title, only
     * the URI. Example: title "Ring", album "A", artist "B", no year gives "Ring (A, B)".
     */
    private String getNowPlayingText(final AudioItem trackItem) {
        String nowPlayingText = "";
        if (trackItem != null) {
            final String artistTitle = trackItem.title;
            if (artistTitle != null && artistTitle.length() > 0) {
                nowPlayingText = artistTitle;

                final String album = trackItem.album;
                final String composer = trackItem.artist;
                final String conductor = trackItem.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasComposer = composer != null && composer.length() > 0;
                final boolean hasConductor = conductor != null && conductor.length() > 0;

                if (hasAlbum || hasComposer || hasConductor) {
                    nowPlayingText += " (";
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasComposer) nowPlayingText += ", " + composer;
                        if (hasConductor) nowPlayingText += ", " + conductor;
                    } else if (hasComposer) {
                        nowPlayingText += composer;
                        if (hasConductor) nowPlayingText += ", " + conductor;
                    } else if (hasConductor) {
                        nowPlayingText += conductor;
                    }
                    nowPlayingText += ")";
                }
                if (trackItem.isRemote()) {
                    if (nowPlayingText.length() > 0) nowPlayingText += " ";
                    nowPlayingText += trackItem.uri;
                }
            } else {
                final String streamURI = trackItem.uri;
                if (streamURI != null && streamURI.length() > 0) {
                    nowPlayingText = trackItem.uri;
                }
            }
        }
        // Non-empty text is wrapped in the listening_to string, and empty text is returned as it
        // is.
        final String body = (nowPlayingText.length() > 0) ? getString(R.string.listening_to, nowPlayingText) : "";
        return body;
    }

    /**
     * One Toast is reused so quick toggles replace its text instead of queueing several.
     */
    private void showToast(final String message) {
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
     * Records the pending request and explains; OK opens the system write-settings screen for this
     * package with request code 50, which onActivityResult handles, and Cancel or dismiss drops
     * the request.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        pendingType=type;
        pendingTrackIndex=trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType=-1;
                                pendingTrackIndex=-1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE: {
                                final Intent intent = new Intent(
                                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri
                                        .parse("package:com.welviro.ringtonesmotorola"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Applies a shuffle mode to the local list (shuffling it on SHUFFLE), the service's list, the
     * indicator and the preferences read by getShuffleMode.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        final Playlist servicePlaylist = audioService != null ? audioService
                .getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when its order differs from the local one, so
                // when both are the same object it is shuffled once.
                if (playlist == null ? true : !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = this.getSharedPreferences(
                "com.welviro.ringtonesmotorola.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private Toast toast = null;

    /**
     * SHUFFLE tints the button primaryColor as active; SEQUENTIAL restores the icon in
     * secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets primaryColor from the given color, or from the toolbar theme's text color on -1;
     * secondaryColor is the theme accent with primaryColor as fallback. Buttons and time labels
     * take primary, shuffle and repeat take secondary.
     */
    private void applyToolbarColor(final int color) {
        // -1 takes the text color from the toolbar theme
        if (color == -1) {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        final int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.themedContext(this, themeResId), primaryColor);
        }
        final ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        final TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(primaryColor);
        }
        final ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(primaryColor);
        }
    }

    /**
     * Sends a track to SetRingtoneService as the given sound type, with its folder. It needs
     * mounted external storage, a list and a valid index; live streams are refused, and ringtone
     * also needs telephony. Each refusal shows its own toast.
     */
    private void setAsSound(final int trackIndex, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem audioItem;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.welviro.ringtonesmotorola.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.welviro.ringtonesmotorola.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.welviro.ringtonesmotorola.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starting tints, kept until applyToolbarColor assigns theme colors.
     */
    private int primaryColor=-536870913;
    private int secondaryColor=-536870913;
    /**
     * Which visibility the next blink run applies; flipped on each run.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(final int type) {
        final String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Re-finds the seek bar and enables it only while the service plays this list. For a prepared
     * track it sets the maximum to the duration, shows position and total (0:00 when either is -1)
     * and starts the one-second polling if playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // Fetches the title only when the cached view is null, which playTrackAt
                    // arranges for a new track.
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    final int duration = audioService
                            .getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only on this list; the time label follows the drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(final SeekBar seekBar, 
                            final int progress, final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            Audio275504.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Returns progress and time to the start, finding the seek bar if needed.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startTimeBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops blinking and leaves the time visible, but does nothing until the time label has been
     * found.
     */
    private void stopTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * From API 23 writing system settings needs a runtime grant checked by
     * Settings.System.canWrite; earlier versions grant it at install, so true.
     */
    private boolean canWriteSettings() {
        final boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /**
     * Switches for the share option and the context menu entries; onCreateTrackMenu and
     * onContextItemSelected check the menu ones.
     */
    private boolean shareOptionEnabled = true;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Set by the connection callbacks and cleared in onStop; playTrackAt binds only while it is
     * false.
     */
    private boolean serviceBound = false;

    /**
     * Also cancels a spin still waiting for the menu.
     */
    private void stopRefreshSpin() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Without the menu item yet, the request is kept for onCreateOptionsMenu.
     */
    private void startRefreshSpin() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Hands the current list to the manager through its static slot and sends SAVE with
     * PLAYLIST_FILE.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.welviro.ringtonesmotorola.Audio275504.PlaylistManager.action.SAVE",
                null, this, Audio275504_PlaylistManager.class);
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", Audio275504.PLAYLIST_FILE);
        Audio275504_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }
}
