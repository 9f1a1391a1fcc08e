/*
 * Runs a screen that lists audio tracks, plays them through a bound AudioService, and lets the
 * user set a track as ringtone, notification or alarm sound through SetRingtoneService. The
 * playlist comes from one of two places: resource arrays, built at once, or
 * Audio275513_PlaylistManager, which loads or expands it. The manager's broadcasts reach
 * PlaylistManagerReceiver, which pushes the new list into the adapter and the service. onStart
 * binds the player and registers three receivers, and onStop saves, unbinds and unregisters them,
 * so every service call must cope with audioService being null. Progress returns through
 * AudioServiceReceiver broadcasts and a one-second progressUpdater loop feeding the seek bar,
 * while shuffle and repeat modes live in shared preferences and are mirrored into both the local
 * and the service playlist.
 */
package com.welviro.ringtonesmotorola;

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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, track-select and track-menu listener, so the adapter and every
 * control button report straight back to the methods below.
 */
public class Audio275513 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
    /**
     * Passed to ActivityUtils.getAppName when share text has no track to describe; -1 until
     * onCreate fills it from ActivityUtils.getAppNameResId.
     */
    int themeType;
    /**
     * Last swatch color other than -1 from onToolbarSwatchReady, painted behind the music
     * controls.
     */
    private int toolbarColor;
    /**
     * Request type (1 ringtone, 2 notification, 3 alarm) and playlist index waiting on a
     * permission step; -1 in either means nothing is pending. Both go into the saved state, so a
     * recreation while the settings screen or permission prompt is up does not lose the request.
     */
    private int pendingRequestType;
    private int pendingRequestItem;
    /**
     * Set when playerConnection connects and nulled in onDestroy. Each use checks it for null,
     * because clicks, menus and broadcasts can arrive before the binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set only by cacheConnection, with cacheServiceBound tracking the link. Callers null-check it
     * and, for delete and download, fall back to sending an intent to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * Each receiver is registered in onStart and nulled in onStop, so null means it is not
     * registered.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Texts and scroll offset for the track info dialog. They are set before showDialog(2), read
     * by onPrepareDialog and kept in the saved state, so a recreated dialog shows the same
     * content.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info dialog 3 is fetching. Saved under GettingTrackInfo, so a recreation while it
     * is non-null reopens the fetch, and onCreate then loads the playlist with a zero max age.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Fetch task for the track info; cancelled when dialog 3 is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose info fetch reported an error; while a stream's uri equals
     * it, dialog 3 shows empty info without fetching. Volatile so the value written by the task
     * callback is seen across threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays must be expanded by the playlist manager instead of being built
     * directly; it turns on saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only after a fresh create (no saved state). The first of playerConnection or
     * refreshPlaylistView that sees both playlist and service decides whether track 0 starts, then
     * clears it.
     */
    private boolean needsInitialRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configRetained;
    /**
     * Taken from the layout in onCreate and used unchecked by several methods, so the layout must
     * contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, non-null only while onCreateOptionsMenu kept it in the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh indicator was asked for before the menu item existed;
     * onCreateOptionsMenu replays the request.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible; the OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * Local playlist shown by the adapter; it can be replaced by the service's instance or by the
     * one the manager delivers.
     */
    private Playlist playlist;
    private CacheConnectionHolder cacheHandle;
    private PlayerType playerType;
    /**
     * Last text given to setTrackTitle, kept even without a view so it survives into the saved
     * state.
     */
    private String statusText;
    /**
     * Views cached lazily by the setters. onStop drops seekBar and trackTitleView so they are
     * looked up again after a restart, and a null trackTitleView also makes updateSeekBar set the
     * title again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast is created on first use and its text replaced on each later call.
     */
    private Toast toast;
    /**
     * Colors for active and inactive controls, both filled in by applyToolbarTheme from the
     * toolbar theme or the swatch color.
     */
    private int accentColor;
    private int inactiveColor;
    /**
     * serviceBindRequested is set when bindService is called and serviceBound once connected.
     * onStart binds only when both are false, and onStop unbinds when either is true, so a bind
     * still in flight is released too.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * Switches for the track context menu entries and the share toolbar action; each entry is
     * added and handled only while its switch is true.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean showShareAction;
    private static boolean firstRun;
    /**
     * Visibility the blinker applies on its next tick, flipped after each tick.
     */
    private boolean blinkVisible;
    /**
     * Created with the activity object, so it posts to the looper of the thread that constructs
     * it.
     */
    private final Handler handler;
    /**
     * Makes the current time blink while playback is paused.
     */
    private BlinkController progressBlinker;
    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation;
    /**
     * Self-reposting seek bar refresher built in the constructor.
     */
    private Runnable progressUpdater;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker;
    
    /**
     * Fills the defaults, with -1 meaning unset or no request for the int fields, and builds the
     * service connections and runnables, so they exist before onCreate and onStart use them.
     */
    public Audio275513() {
        this.themeType = -1;
        this.pendingRequestType = -1;
        this.pendingRequestItem = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.accentColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.showShareAction = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.lastRotation = -1;
        // Player connection: on connect it stores the service, refreshes the controls and
        // reconciles the service's playlist with the local one.
        this.playerConnection = (ServiceConnection)new ServiceConnection() {
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder must be a ServiceBinder; the service instance is read from its
                // serviceRef.
                Audio275513.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
                Audio275513.this.serviceBound = true;
                // The seek bar is refreshed first so the controls reflect the service as soon as
                // it connects.
                Audio275513.this.updateSeekBar();
                // A service that is already paused starts the blink at once, as a Paused broadcast
                // would.
                if (Audio275513.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio275513.this.progressBlinker != null) {
                    Audio275513.this.progressBlinker.start();
                }
                // Playlists are reconciled only once the local list exists; if it is still
                // loading, PlaylistManagerReceiver hands it over later.
                if (Audio275513.this.playlist != null && Audio275513.this.audioService != null) {
                    final Playlist playlist = Audio275513.this.audioService.getPlaylist();
                    // A service with no tracks gets the local list at index 0 with auto play off,
                    // so binding alone never starts sound.
                    if (playlist == null || playlist.size() == 0) {
                        Audio275513.this.audioService.setPlaylist(Audio275513.this.playlist);
                        Audio275513.this.audioService.startIndex = 0;
                        Audio275513.this.audioService.setAutoPlay(false);
                    }
                    else if (Audio275513.this.playlist.isSameAs(playlist)) {
                        // When both lists hold the same tracks, the activity adopts the service's
                        // instance, keeping its current index and play state, and points the
                        // adapter at it.
                        Audio275513.this.playlist = playlist;
                        Audio275513.this.audioService.startIndex = 0;
                        Audio275513.this.audioService.setAutoPlay(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio275513.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist);
                        }
                    }
                    // Fresh start only. If the service is stopped, or paused on another list,
                    // track 0 is started. Example: a cold launch with a stopped service runs
                    // playTrackAt(0), while a service paused on this same list is left alone. The
                    // flag is cleared either way.
                    if (Audio275513.this.needsInitialRefresh) {
                        final boolean matches = Audio275513.this.playlist.isSameAs(Audio275513.this.audioService.getPlaylist());
                        if (Audio275513.this.audioService.isStopped() || (Audio275513.this.audioService.isPaused() && !matches)) {
                            Audio275513.this.playTrackAt(0);
                        }
                        Audio275513.this.needsInitialRefresh = false;
                    }
                }
                // Indicators are drawn from the saved modes, which take priority over the
                // playlist's own fields.
                Audio275513.this.updateShuffleIndicator(Audio275513.this.getShuffleMode());
                Audio275513.this.updateRepeatIndicator(Audio275513.this.getRepeatMode());
            }
            
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio275513.this.serviceBound = false;
            }
        };
        // Once connected, the cache service is asked for this screen's own cache file.
        this.cacheConnection = (ServiceConnection)new ServiceConnection() {
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio275513.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
                Audio275513.this.cacheServiceBound = true;
                Audio275513.this.cacheService.requestCacheFile("Audio275513_cache.dat");
            }
            
            // The cache handle is dropped together with the connection.
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio275513.this.cacheServiceBound = false;
                Audio275513.this.cacheHandle = null;
            }
        };
        // Each tick flips the current time between visible and invisible. Pausing starts it; stop,
        // play, preparing and onStop end it, and each of those also leaves the view visible.
        this.progressBlinker = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (Audio275513.this.currentTimeView != null) {
                    if (Audio275513.this.blinkVisible) {
                        Audio275513.this.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        Audio275513.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio275513.this.blinkVisible = !Audio275513.this.blinkVisible;
                }
            }
        });
        // Reads the service position once, shows it, and reposts itself after 1000 ms only while
        // the service reports playing, so the loop ends on its own after a pause or stop. A
        // position of -1 shows 0:00.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio275513.this.audioService != null && Audio275513.this.seekBar != null) {
                    final int position = Audio275513.this.audioService.getPosition();
                    if (position != -1) {
                        Audio275513.this.seekBar.setProgress(position);
                        Audio275513.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        Audio275513.this.seekBar.setProgress(position);
                        Audio275513.this.setCurrentTimeText("0:00");
                    }
                    if (Audio275513.this.audioService.isPlaying()) {
                        Audio275513.this.seekBar.postDelayed((Runnable)this, 1000L);
                    }
                }
            }
        };
    }
    
    /**
     * Builds share text for one item: the title, then whichever of album, artist and year are
     * non-empty, comma separated in parentheses. Example: title Bell, empty album, artist Band,
     * year 2001 gives Bell (Band, 2001). A remote item then gets a space and its uri. Without a
     * title only the uri is used, and a null item or one with neither gives an empty result.
     */
    private String formatTrackTitle(final AudioItem audioItem) {
        String title;
        if (audioItem != null) {
            final String title2 = audioItem.title;
            if (title2 != null && title2.length() > 0) {
                title = title2;
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;
                final boolean b = album != null && album.length() > 0;
                final boolean b2 = artist != null && artist.length() > 0;
                final boolean b3 = year != null && year.length() > 0;
                if (b || b2 || b3) {
                    String s = title2 + " (";
                    if (b) {
                        String str = s + album;
                        if (b2) {
                            str = str + ", " + artist;
                        }
                        if (b3) {
                            str = str + ", " + year;
                        }
                        s = str;
                    }
                    else if (b2) {
                        String str2 = s + artist;
                        if (b3) {
                            str2 = str2 + ", " + year;
                        }
                        s = str2;
                    }
                    else if (b3) {
                        s += year;
                    }
                    title = s + ")";
                }
                // Only titled items reach this step; the untitled branch below already uses the
                // uri alone.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
            }
            else {
                final String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    title = audioItem.uri;
                }
                else {
                    title = "";
                }
            }
        }
        else {
            title = "";
        }
        // A non-empty result is wrapped in the listening_to resource string. An empty track part
        // is returned as it is, so the callers can fall back to the brand name.
        return (title.length() > 0) ? this.getString(R.string.listening_to, title) : "";
    }
    
    /**
     * requestType is the request type (1 ringtone, 2 notification, 3 alarm) and also serves as
     * the permission request code. trackIndex is the playlist index. Both are kept in the pending
     * fields until the permission flow ends.
     */
    private void setRingtoneOrSound(final int requestType, final int trackIndex) {
        // Stored before any dialog so the dialog callbacks, onRequestPermissionsResult and
        // onActivityResult can pick the request up later.
        this.pendingRequestType = requestType;
        this.pendingRequestItem = trackIndex;
        // Storage access is needed before the track can be written out as a sound.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // Once the user has refused before, an explanation is shown first. Only the positive
            // button goes on to the system request; any other outcome clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The pending request type doubles as the permission request code,
                                // which onRequestPermissionsResult switches on as 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio275513.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio275513.this.pendingRequestType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // Refusing the explanation drops the request; a later menu choice
                                // starts over.
                                Audio275513.this.pendingRequestType = -1;
                                Audio275513.this.pendingRequestItem = -1;
                                break;
                            }
                            default: {
                                Audio275513.this.pendingRequestType = -1;
                                Audio275513.this.pendingRequestItem = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio275513.this.pendingRequestType = -1;
                        Audio275513.this.pendingRequestItem = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestType);
            }
        }
        else {
            // Request type 3 (alarm) becomes sound type 4, the value getTypeLabel reads as alarm;
            // 1 and 2 pass through unchanged, and any other type does nothing.
            switch (requestType) {
                case 1: {
                    this.setAsRingtoneOrSound(trackIndex, 1);
                    break;
                }
                case 2: {
                    this.setAsRingtoneOrSound(trackIndex, 2);
                    break;
                }
                case 3: {
                    this.setAsRingtoneOrSound(trackIndex, 4);
                    break;
                }
            }
            // With the permission already held the request ends here, so the pending fields are
            // cleared at once.
            this.pendingRequestType = -1;
            this.pendingRequestItem = -1;
        }
    }
    
    /**
     * Asks the playlist manager to load the saved JSON playlist if it is no older than n
     * milliseconds. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter makes PlaylistManagerReceiver expand the track arrays instead.
     */
    private void loadPlaylist(final long n) {
        final Intent intent = new Intent("com.welviro.ringtonesmotorola.Audio275513.PlaylistManager.action.LOAD", null, this, (Class)Audio275513_PlaylistManager.class);
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", "Audio275513_playlist.json");
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.MAX_AGE_MILLISECS", n);
        this.startService(intent);
    }
    
    /**
     * Turns a live stream's fetched info into dialog 2. The task and pending item are cleared
     * first so onSaveInstanceState no longer restarts the fetch; the dialog work is posted through
     * the handler.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post((Runnable)new Runnable() {
                @Override
                public final void run() {
                    Audio275513.this.removeDialog(3);
                    // TrackInfo2.empty() is compared by reference, so only that instance or null
                    // counts as no info.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        // Example: a stream titled Radio whose song title is Tune gives Radio, two
                        // line separators, then Tune; an empty song title leaves the item title
                        // alone.
                        final String property = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            Audio275513.this.trackInfoTitle = audioItem.title + property + property + trackInfo.getSongTitle();
                        }
                        else {
                            Audio275513.this.trackInfoTitle = audioItem.title;
                        }
                        // Five lines in order: online or offline (any non-zero status counts as
                        // online), current and unique listeners, peak listeners, maximum
                        // listeners, bitrate.
                        Audio275513.this.trackInfoShoutcast = new StringBuilder().append(trackInfo.status != 0 ? Audio275513.this.getString(R.string.metadata_status_online) : Audio275513.this.getString(R.string.metadata_status_offline)).append(property).append(Audio275513.this.getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)).append(property).append(Audio275513.this.getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)).append(property).append(Audio275513.this.getString(R.string.metadata_max_listeners, trackInfo.maxListeners)).append(property).append(Audio275513.this.getString(R.string.metadata_bitrate, trackInfo.bitrate)).toString();
                    }
                    else {
                        Audio275513.this.trackInfoTitle = audioItem.title;
                        Audio275513.this.trackInfoShoutcast = "";
                    }
                    // Live streams have no artist, album or year, so those sections are hidden by
                    // onPrepareDialog.
                    Audio275513.this.trackInfoArtist = "";
                    Audio275513.this.trackInfoAlbum = "";
                    Audio275513.this.trackInfoYear = "";
                    Audio275513.this.trackInfoDescription = audioItem.description;
                    Audio275513.this.trackInfoScrollY = 0;
                    Audio275513.this.showingTrackInfo = true;
                    // The fields are filled before showDialog(2) because onPrepareDialog reads
                    // them.
                    Audio275513.this.showDialog(2);
                    Audio275513.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }
    
    /**
     * SEQUENTIAL and any other mode reset the plain shuffle icon with the inactive tint; SHUFFLE
     * keeps the current drawable and only switches to the accent tint.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    /**
     * Applies the mode to the local list and to the service's list, redraws the indicator, saves
     * the mode and shows the optional message. Choosing SHUFFLE reorders the local list at once.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        final Playlist playlist = (this.audioService != null) ? this.audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The service's list is reshuffled unless it already reports the same order as the
            // local list, which keeps a list shared by both fields from being shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && ((this.playlist != null) ? !playlist.hasSameOrder(this.playlist) : true)) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        // Same preferences file and key that getShuffleMode reads; the enum name is stored, and
        // commit writes it synchronously.
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.welviro.ringtonesmotorola.AudioActivity", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        // Menu choices pass null here, so only the toolbar button shows a message.
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }
    
    /**
     * OFF and any other mode show the plain repeat icon in the inactive tint; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both in the accent tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    /**
     * Pushes the repeat mode to the service and the local list, redraws the indicator, saves the
     * enum name under REPEAT_MODE and shows the optional message.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.welviro.ringtonesmotorola.AudioActivity", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }
    
    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * dismissing the dialog by back or outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    /**
     * Exactly one of play and pause is visible: pause only when b is true and the service holds
     * the local playlist, play otherwise. Both views are looked up lazily and skipped when the
     * layout lacks them.
     */
    private void updatePlayPauseButtons(final boolean b) {
        final boolean b2 = b && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (b2) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (b2) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * True only when a cache service exists, the url is non-empty and a file exists at the path
     * the cache service gives for it.
     */
    private static boolean isCachedFile(final Audio275513 activity, final String url) {
        return activity.cacheService != null && url != null && url.length() > 0 && new File(activity.cacheService.getFilePath(url)).exists();
    }
    
    /**
     * A null uri never counts as new, so dialog 3 shows empty info for it instead of fetching.
     */
    private boolean isNewHtml(final String s) {
        return s != null && !s.equals(this.lastBadHtml);
    }
    
    /**
     * Path for when system settings cannot be written: after the explanation, OK opens the
     * write-settings screen and onActivityResult resumes the pending request; cancel or dismiss
     * drops it.
     */
    private void requestWriteSettingsThenSet(final int requestType, final int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingRequestItem = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The screen is opened for this package with request code 50, which
                        // onActivityResult checks.
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.welviro.ringtonesmotorola"));
                        Audio275513.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio275513.this.pendingRequestType = -1;
                        Audio275513.this.pendingRequestItem = -1;
                        break;
                    }
                    default: {
                        Audio275513.this.pendingRequestType = -1;
                        Audio275513.this.pendingRequestItem = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio275513.this.pendingRequestType = -1;
                Audio275513.this.pendingRequestItem = -1;
            }
        });
    }
    
    // Hands the new playlist to the service, keeping the service's current track and state where the tracks match.
    private void syncWithServicePlaylist(final Playlist newPlaylist) {
        // Nothing happens without a service or a new list.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's list does not match the local one, it is replaced only when it
                // holds the same tracks as newPlaylist; otherwise the method returns and the
                // service keeps its own list.
                if (!servicePlaylist.matches((Object)this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only when it points at the item the
                    // service reports as current. Otherwise that item is searched in the new list,
                    // first as an item, then by uri; with no current item the index stays -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's play state is copied into the new list so the list shows the
                // service's state.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Unless the early return fired, the service ends up on newPlaylist with start index
            // 0.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }
    
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }
    
    /**
     * Picks the accent color and tints the controls with it. An n of -1 means take the text color
     * of the toolbar theme, leaving the accent unchanged when no theme is set; any other value is
     * used as the accent directly.
     */
    private void applyToolbarTheme(final int n) {
        if (n == -1) {
            final int e = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (e != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, e));
            }
        }
        else {
            this.accentColor = n;
        }
        // The inactive color starts equal to the accent and becomes the theme's accent color, with
        // the accent as fallback, when a toolbar theme is set.
        this.inactiveColor = this.accentColor;
        final int e2 = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (e2 != 0) {
            this.inactiveColor = ThemeUtils.getAccentColor(ThemeUtils.themedContext(this, e2), this.accentColor);
        }
        // Transport buttons and time texts take the accent; shuffle and repeat start inactive
        // until their update methods retint them.
        final ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView)this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        final TextView textView2 = (TextView)this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.accentColor);
        }
        final ImageView imageView3 = (ImageView)this.findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = (ImageView)this.findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView5 = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = (TextView)this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.accentColor);
        }
    }
    
    /**
     * trackIndex is a playlist index, soundType a sound type of 1, 2 or 4. Every refusal is reported
     * with a long toast, and only a valid, non-live item reaches SetRingtoneService.
     */
    private void setAsRingtoneOrSound(final int trackIndex, final int soundType) {
        // Without external storage the file cannot be written.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem value;
                if (this.playlist.isValidIndex(trackIndex)) {
                    value = this.playlist.getItem(trackIndex);
                }
                else {
                    value = null;
                }
                if (value != null) {
                    // Live streams are refused, with the requested sound type named in the
                    // message.
                    if (value.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasPhoneRadio() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The item, the playlist's asset folder and the sound type all travel in
                        // the intent; the result comes back as a broadcast to SetRingtoneReceiver.
                        final Intent intent = new Intent(this, (Class)SetRingtoneService.class);
                        intent.putExtra("com.welviro.ringtonesmotorola.SetRingtoneService.AUDIO_ITEM", (Parcelable)value);
                        intent.putExtra("com.welviro.ringtonesmotorola.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.welviro.ringtonesmotorola.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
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
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * The view is looked up only once and kept until onStop drops it; with no such view the text
     * is dropped.
     */
    private void setTotalTimeText(final String s) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(s);
        }
    }
    
    /**
     * Makes a track current and asks the service to play it. The local index moves first; the item
     * is then read from the adapter, so nothing is sent until refreshPlaylistView has created one
     * or while no service is connected.
     */
    private void playTrackAt(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem value;
        if (adapter != null) {
            value = (AudioItem)adapter.getItem(currentIndex);
        }
        else {
            value = null;
        }
        if (value != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            // The play action goes out as a started-service intent with the track index, so
            // playback runs even before the bind completes.
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, (Class)this.audioService.getClass());
            intent.putExtra("com.welviro.ringtonesmotorola.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            // Dropping the cached title view makes updateSeekBar set the title again from the
            // service.
            this.trackTitleView = null;
            // Binding here covers a click that arrives before onStart's bind; serviceBindRequested
            // stops a second bind.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updateSeekBar();
            }
        }
    }
    
    private void setCurrentTimeText(final String s) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(s);
        }
    }
    
    /**
     * Lowercases the activity type, giving audio_event.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Maps sound type 1, 2 or 4 to its label. Any other value throws IllegalArgumentException, so
     * request type 3 must be turned into 4 before reaching here.
     */
    private String getTypeLabel(final int n) {
        switch (n) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + n);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 1: {
                return this.getString(R.string.ringtone);
            }
        }
    }
    
    /**
     * statusText is stored even when no view is found, so onSaveInstanceState still keeps it.
     */
    private void setTrackTitle(final String s) {
        this.statusText = s;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(s);
        }
    }
    
    /**
     * Starts an expansion of the track arrays by the playlist manager. A playlist shell with the
     * fixed id, saved modes and this class name is built first, then the four resource arrays and
     * the JSON file name are sent, with saving after expansion.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.welviro.ringtonesmotorola.Audio275513.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), (Class)Audio275513_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.playlistId = "Audio275513/playlist_759630_417767_275513";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.className = this.getClass().getName();
        final Playlist playlist = playlistBuilder.build();
        // The shell is stored as the manager's current playlist; PlaylistManagerReceiver reads
        // getCurrentPlaylist again when PLAYLIST_EXPANDED arrives.
        Audio275513_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILES_RES_ID", R.array.Audio275513_track_files);
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio275513_track_titles);
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio275513_track_descriptions);
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio275513_track_types);
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", "Audio275513_playlist.json");
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The refresh indicator stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // hides it.
        this.showRefreshIndicator();
    }
    
    /**
     * Shows the local playlist: the first call creates the adapter with this activity as click and
     * menu listener, later calls only swap its playlist.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter((RecyclerView.Adapter)new PlaylistAdapter(this, this, (PlaylistAdapter.TrackMenuListener)this, this.playlist, R.layout.audio_list_row_audio275513));
            }
            else {
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            // Scrolls back to the row savePlaybackPosition stored under listIndex, 0 when none was
            // saved.
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final int int1 = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(int1);
                }
            }
            // Same fresh-start rule as in playerConnection: a stopped service, or one paused on
            // another list, starts track 0, then the flag is cleared.
            if (this.needsInitialRefresh && this.playlist != null && this.audioService != null) {
                final boolean matches = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
                    this.playTrackAt(0);
                }
                this.needsInitialRefresh = false;
            }
        }
    }
    
    /**
     * The saved name wins, defaulting to OFF when none is stored; a stored name must match a
     * RepeatMode constant. The playlist and service fallbacks apply only if no preferences object
     * is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.welviro.ringtonesmotorola.AudioActivity", 0);
        Playlist.RepeatMode repeatMode = null;
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        Playlist.RepeatMode repeatMode2;
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode2 = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode2 = this.audioService.getRepeatMode();
            }
            else {
                repeatMode2 = Playlist.RepeatMode.OFF;
            }
        }
        else {
            repeatMode2 = repeatMode;
        }
        return repeatMode2;
    }
    
    /**
     * Same rule as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL under the
     * PLAYLIST_MODE key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.welviro.ringtonesmotorola.AudioActivity", 0);
        Playlist.ShuffleMode valueOf = null;
        if (sharedPreferences != null) {
            valueOf = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        Playlist.ShuffleMode shuffleMode;
        if (valueOf == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        else {
            shuffleMode = valueOf;
        }
        return shuffleMode;
    }
    
    /**
     * Saves the first fully visible row (0 when none is fully visible) and, when a playlist
     * exists, its play state name and current index to this activity's own preferences. Nothing is
     * saved before the layout manager exists.
     */
    private void savePlaybackPosition() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition;
            if ((firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    
    /**
     * True when a service exists and its playlist is the same as the local one; playback state is
     * not checked.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }
    
    /**
     * API 23 and later need explicit permission to write system settings; older versions always
     * allow it.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }
    
    /**
     * Type 0 means the device has no phone radio; a missing telephony manager is treated as having
     * one.
     */
    private boolean hasPhoneRadio() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }
    
    /**
     * Expands the refresh item's action view when the item exists; otherwise the request is
     * remembered for onCreateOptionsMenu.
     */
    private void showRefreshIndicator() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }
    
    /**
     * Collapses the indicator and drops any remembered request, so a later menu rebuild does not
     * restart it.
     */
    private void hideRefreshIndicator() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }
    
    /**
     * Re-reads the seek bar from the layout, then enables it only while the service holds the
     * local playlist. For a prepared track it sets max to the duration, shows position and total
     * time, and starts progressUpdater while playing; an unprepared track shows progress 0.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        this.setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // Only changes made by the user move playback, and only while the service holds
                // the local list; the time label follows the thumb in either case.
                this.seekBar.setOnSeekBarChangeListener((SeekBar.OnSeekBarChangeListener)new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(final SeekBar seekBar, final int n, final boolean b) {
                        if (b && Audio275513.this.audioService != null) {
                            if (Audio275513.this.isPlayingCurrentPlaylist()) {
                                Audio275513.this.audioService.seekTo(n);
                            }
                            Audio275513.this.setCurrentTimeText(TimeFormatter.format(n));
                        }
                    }
                    
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }
                    
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                // The buttons follow the service's playing state whenever the seek bar is enabled.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
            }
        }
    }
    
    /**
     * The local list is stored as the manager's current playlist before the SAVE request so the
     * manager writes this instance.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.welviro.ringtonesmotorola.Audio275513.PlaylistManager.action.SAVE", null, this, (Class)Audio275513_PlaylistManager.class);
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", "Audio275513_playlist.json");
        Audio275513_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onTrackSelected(final int n) {
        if (n >= 0) {
            this.playTrackAt(n);
            buildEventName();
            this.getActivityTitleForAnalytics();
        }
    }
    
    /**
     * Builds the long-press menu for a valid index. Each entry's group id names the action and its
     * item id carries the track index, which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateTrackMenu(final ContextMenu contextMenu, final int n) {
        if (this.playlist != null && this.playlist.isValidIndex(n)) {
            final AudioItem value = this.playlist.getItem(n);
            if (value != null) {
                contextMenu.setHeaderTitle(value.title);
                // Group 6 opens the track info, offered only when the item exists.
                contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the check in
            // setAsRingtoneOrSound.
            if (this.ringtoneMenuEnabled && this.hasPhoneRadio()) {
                contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio275513_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    /**
     * Reachability is decided by the shared parentChecker for the material variant.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio275513.parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Request code 50 comes back from the write-settings screen. If writing is now allowed and a
     * request is pending, it resumes through setRingtoneOrSound, which may still ask for storage
     * permission; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingRequestItem != -1) {
                    this.setRingtoneOrSound(this.pendingRequestType, this.pendingRequestItem);
                }
            }
            else {
                this.pendingRequestType = -1;
                this.pendingRequestItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Dispatches the control buttons by view id; a null view is ignored.
     */
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                // Play hands the local list to the service and starts it at the list's current
                // index, or 0 when no list exists.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, (Class)this.audioService.getClass());
                    int currentIndex = 0;
                    if (this.playlist != null) {
                        currentIndex = this.playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.welviro.ringtonesmotorola.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.welviro.ringtonesmotorola.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    buildEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, (Class)this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, (Class)this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // With the service on another list, previous and next only move the local cursor
                // and redraw the rows; with no list at all an error toast is shown.
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, (Class)this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, (Class)this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and says which one is
                // now on.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (this.getRepeatMode()) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Acts on a track menu choice by group id, with the item id as the track index. An item id of
     * -1 and unknown groups go to the superclass; every handled group returns true even if it did
     * nothing.
     */
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        boolean b = true;
        if (itemId != -1) {
            final int groupId = menuItem.getGroupId();
            switch (groupId) {
                default: {
                    b = super.onContextItemSelected(menuItem);
                    break;
                }
                // Group 19 deletes the item's cached file, directly when the cache service is
                // bound, otherwise through a DELETE intent.
                case 19: {
                    if (this.playlist != null) {
                        final AudioItem value = this.playlist.getItem(itemId);
                        if (value != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(value.uri);
                            }
                            else {
                                final Intent intent = new Intent("com.welviro.ringtonesmotorola.AudioCache.action.DELETE", null, this.getApplicationContext(), (Class)AudioCacheService.class);
                                intent.putExtra("com.welviro.ringtonesmotorola.extra.FROM_URI", value.uri);
                                this.startService(intent);
                            }
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        int n = 0;
                        // Group 18 resets saved progress to 0. For the item the service is on,
                        // playback also seeks to 0; the rows are redrawn only if something was
                        // reset.
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            n = 1;
                        }
                        boolean changed;
                        if (n != 0) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        }
                        else if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        else {
                            changed = false;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null) {
                        int n2 = 0;
                        // Groups 17 and 16 stop or pause only when the chosen item is the
                        // service's current one on the local list.
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            n2 = 1;
                        }
                        if (n2 != 0) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, (Class)this.audioService.getClass()));
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 16: {
                    if (this.audioService != null && this.playlist != null) {
                        int n3 = 0;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            n3 = 1;
                        }
                        if (n3 != 0) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, (Class)this.audioService.getClass()));
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 15: {
                    // Groups 15 and 14 both play the chosen track.
                    this.playTrackAt(itemId);
                    buildEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 14: {
                    this.playTrackAt(itemId);
                    buildEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 13: {
                    if (this.playlist != null && this.cacheService != null) {
                        final AudioItem value2 = this.playlist.getItem(itemId);
                        if (value2 != null) {
                            // Group 13 cancels a download, only through a bound cache service.
                            this.cacheService.cancelDownload(value2.uri);
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem value3 = this.playlist.getItem(itemId);
                        // Groups 12 and 11 download cacheable, non-live items; 11 asks for auto
                        // play, 12 does not. Without a bound cache service a DOWNLOAD intent
                        // carries the same choice.
                        if (value3 != null && value3.isCacheable() && !value3.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.downloadFile(value3.uri, false, false);
                            }
                            else {
                                final Intent intent2 = new Intent("com.welviro.ringtonesmotorola.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), (Class)AudioCacheService.class);
                                intent2.putExtra("com.welviro.ringtonesmotorola.extra.FROM_URI", value3.uri);
                                intent2.putExtra("com.welviro.ringtonesmotorola.extra.AUTOPLAY", false);
                                this.startService(intent2);
                            }
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem value4 = this.playlist.getItem(itemId);
                        if (value4 != null && value4.isCacheable() && !value4.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.downloadFile(value4.uri, false, true);
                            }
                            else {
                                final Intent intent3 = new Intent("com.welviro.ringtonesmotorola.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), (Class)AudioCacheService.class);
                                intent3.putExtra("com.welviro.ringtonesmotorola.extra.FROM_URI", value4.uri);
                                intent3.putExtra("com.welviro.ringtonesmotorola.extra.AUTOPLAY", true);
                                this.startService(intent3);
                            }
                            buildEventName();
                            this.getActivityTitleForAnalytics();
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem value5 = this.playlist.getItem(itemId);
                        if (value5 != null) {
                            value5.type.isLiveStream();
                            // Group 6 stores the item and opens progress dialog 3, whose
                            // onPrepareDialog starts the fetch.
                            this.pendingTrackInfoItem = value5;
                            this.showDialog(3);
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 4: {
                    if (this.shareMenuEnabled) {
                        Intent intent4 = null;
                        if (this.playlist != null) {
                            final AudioItem value6 = this.playlist.getItem(itemId);
                            if (value6 != null) {
                                String str;
                                // Group 4 shares the item's text; an item with no text falls back
                                // to the listening_to line with the app name.
                                if ((str = this.formatTrackTitle(value6)).length() == 0) {
                                    str = this.getString(R.string.listening_to, ActivityUtils.getAppName(this, this.themeType));
                                }
                                final Intent intent5;
                                (intent5 = new Intent("android.intent.action.SEND")).setType("text/plain");
                                intent5.putExtra("android.intent.extra.TEXT", str);
                                intent4 = intent5;
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent4 != null) {
                            this.startActivity(intent4);
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 3: {
                    // Groups 1 to 3 pass the group id as request type; writing system settings is
                    // checked first, and storage permission next in setRingtoneOrSound.
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneOrSound(groupId, itemId);
                            break;
                        }
                        this.requestWriteSettingsThenSet(groupId, itemId);
                        break;
                    }
                    break;
                }
                case 2: {
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneOrSound(groupId, itemId);
                            break;
                        }
                        this.requestWriteSettingsThenSet(groupId, itemId);
                        break;
                    }
                    break;
                }
                case 1: {
                    if (this.ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneOrSound(groupId, itemId);
                            break;
                        }
                        this.requestWriteSettingsThenSet(groupId, itemId);
                        break;
                    }
                    break;
                }
            }
        }
        else {
            b = super.onContextItemSelected(menuItem);
        }
        return b;
    }
    
    /**
     * Wires the controls and the list, restores saved state, then picks the playlist source:
     * manager load for expandable arrays, direct build otherwise, or waiting on a manager job
     * already running.
     */
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio275513_activity_title);
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 (View.NO_ID) leaves the inflated root with the id from its own layout.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener((View.OnClickListener)this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener((View.OnClickListener)this);
        }
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener((View.OnClickListener)this);
        }
        final ImageButton imageButton2 = (ImageButton)this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener((View.OnClickListener)this);
        }
        final ImageButton imageButton3 = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener((View.OnClickListener)this);
        }
        final ImageButton imageButton4 = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener((View.OnClickListener)this);
        }
        // A fixed-size list with a vertical linear layout manager; the layout must contain this
        // view.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager((RecyclerView.LayoutManager)this.layoutManager);
        if (this.themeType == -1) {
            this.themeType = ActivityUtils.getAppNameResId(this);
        }
        boolean showingTrackInfo = false;
        // Restores the dialog and request state. The local flag becomes true when a fetch was
        // pending or the info dialog was showing.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                showingTrackInfo = true;
            }
            else {
                showingTrackInfo = this.showingTrackInfo;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
            this.pendingRequestType = bundle.getInt("PendingRequestCode", -1);
            this.pendingRequestItem = bundle.getInt("PendingItemIndex", -1);
        }
        // Only a fresh start may auto-play track 0.
        this.needsInitialRefresh = (bundle == null);
        // With the manager idle, an expandable list is loaded from the saved file; any other list
        // is built from the resource arrays at once.
        if (!Audio275513_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio275513_track_types, R.array.Audio275513_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Max age is 0 when the info dialog or its fetch was active, otherwise 86,400,000
                // ms, one day.
                long n = this.showingTrackInfo ? 0L : 86400000;
                if (showingTrackInfo) {
                    n = 0L;
                }
                this.loadPlaylist(n);
            }
            else {
                // A plain list is built synchronously with the saved modes and shown straight
                // away.
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.playlistId = "Audio275513/playlist_759630_417767_275513";
                final Playlist.PlaylistBuilder tracks = playlistBuilder.fromResources(this, R.array.Audio275513_track_files, R.array.Audio275513_track_titles, R.array.Audio275513_track_descriptions, R.array.Audio275513_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = this.getShuffleMode();
                tracks.repeatMode = this.getRepeatMode();
                tracks.className = this.getClass().getName();
                this.playlist = tracks.build();
                this.refreshPlaylistView();
            }
        }
        else {
            // A manager job is already running: only a fresh start recomputes the expandable
            // flags, and an expansion in progress shows the refresh indicator. The result arrives
            // through the receiver registered in onStart.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio275513_track_types, R.array.Audio275513_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio275513_PlaylistManager.isExpanding(this)) {
                this.showRefreshIndicator();
            }
        }
        // Stream 3 is the music stream, so the hardware volume keys control playback volume.
        this.setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 means the accent comes from the toolbar theme.
        this.applyToolbarTheme(-1);
    }
    
    /**
     * Dialog 3 is an indeterminate progress dialog while track info loads; dialog 2 shows the
     * result.
     */
    protected Dialog onCreateDialog(final int n) {
        switch (n) {
            default: {
                return super.onCreateDialog(n);
            }
            case 3: {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops a running fetch and removes dialog 3 so it is rebuilt next
                // time.
                dialog.setOnCancelListener((DialogInterface.OnCancelListener)new DialogInterface.OnCancelListener() {
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio275513.this.trackInfoTask != null) {
                            Audio275513.this.trackInfoTask.cancel(true);
                            Audio275513.this.trackInfoTask = null;
                            Audio275513.this.pendingTrackInfoItem = null;
                            Audio275513.this.removeDialog(3);
                        }
                    }
                });
                return (Dialog)dialog;
            }
            case 2: {
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, (DialogInterface.OnClickListener)new DialogInterface.OnClickListener() {
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        Audio275513.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener((DialogInterface.OnCancelListener)new DialogInterface.OnCancelListener() {
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio275513.this.showingTrackInfo = false;
                    }
                }).create();
            }
        }
    }
    
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                // Value 2 shows the share item always on the toolbar with the share icon.
                shareMenuItem.setShowAsAction(2);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(2);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists, and an indicator requested
        // before the menu existed starts now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshIndicator();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    /**
     * Cancels the fetch task and drops the service reference; unbinding already happened in
     * onStop.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
    }
    
    /**
     * Handles the options menu: repeat and shuffle choices, share, stop and refresh. Anything not
     * marked handled also goes to the superclass.
     */
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean b = false;
        switch (menuItem.getItemId()) {
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    b = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    b = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    b = true;
                    break;
                }
                break;
            }
            // Shuffle choices leave b false, so the item is also passed to the superclass.
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.share: {
                // Share prefers the service's now-playing text unless it equals the no_track
                // string, adding the uri for a remote item; otherwise the local current item is
                // formatted.
                String s = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        s = this.getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    s = this.formatTrackTitle(this.playlist.getCurrentItem());
                }
                String str;
                // With nothing to describe, the share line names the app instead.
                if ((str = s).length() == 0) {
                    str = this.getString(R.string.listening_to, ActivityUtils.getAppName(this, this.themeType));
                }
                final Intent intent;
                (intent = new Intent("android.intent.action.SEND")).setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", str);
                this.startActivity(intent);
                b = true;
                break;
            }
            // Always answers with the no-current-track message.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                b = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, (Class)this.audioService.getClass()));
                }
                b = true;
                break;
            }
            case R.id.refresh: {
                // Saves the list position first, then starts a full expansion.
                this.savePlaybackPosition();
                this.expandPlaylist();
                buildEventName();
                this.getActivityTitleForAnalytics();
                b = true;
                break;
            }
        }
        return b || super.onOptionsItemSelected(menuItem);
    }
    
    /**
     * Saves the scroll row and play state each time the screen leaves the foreground.
     */
    protected void onPause() {
        super.onPause();
        this.savePlaybackPosition();
        this.configRetained = false;
    }
    
    /**
     * Fills dialog 2 from the stored fields, or starts the fetch for dialog 3.
     */
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        if (n == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                // A missing title shows the track_has_no_title text.
                final TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        textView.setText(this.trackInfoTitle);
                    }
                    else {
                        textView.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                // Artist, album, year, stream and description sections each have a heading, a line
                // and a text; all three are shown only when the text is non-empty, otherwise all
                // are gone.
                final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
                final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView textView2 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (viewById != null) {
                        viewById.setVisibility(View.VISIBLE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById != null) {
                        viewById.setVisibility(View.GONE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
                final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
                final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
                final TextView textView3 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.VISIBLE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.VISIBLE);
                    }
                    if (textView3 != null) {
                        textView3.setText(this.trackInfoAlbum);
                        textView3.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.GONE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.GONE);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(View.GONE);
                    }
                }
                final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
                final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
                final TextView textView4 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.VISIBLE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.VISIBLE);
                    }
                    if (textView4 != null) {
                        textView4.setText(this.trackInfoYear);
                        textView4.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.GONE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.GONE);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(View.GONE);
                    }
                }
                final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView textView5 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.VISIBLE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.VISIBLE);
                    }
                    if (textView5 != null) {
                        textView5.setText(this.trackInfoShoutcast);
                        textView5.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.GONE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.GONE);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(View.GONE);
                    }
                }
                final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
                final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
                final TextView textView6 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.VISIBLE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.VISIBLE);
                    }
                    if (textView6 != null) {
                        textView6.setText(this.trackInfoDescription);
                        textView6.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, once the description has
                        // its height.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post((Runnable)new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio275513.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.GONE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.GONE);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (n == 3) {
            // With a pending item, dialog 3 starts a fetch; with none, the dialog is removed.
            final AudioItem pendingTrackInfoItem = this.pendingTrackInfoItem;
            if (pendingTrackInfoItem != null) {
                // A live stream is fetched with TrackInfoFetchTask unless its uri is the last one
                // that failed, in which case empty info is shown at once.
                if (pendingTrackInfoItem.type.isLiveStream()) {
                    if (this.isNewHtml(pendingTrackInfoItem.uri)) {
                        this.pendingTrackInfoItem = pendingTrackInfoItem;
                        final TrackInfoFetchTask trackInfoTask = new TrackInfoFetchTask(new TrackInfoFetchTask.AudioItemListener() {
                            @Override
                            public final void onTrackInfo(final TrackInfo2 trackInfo) {
                                Audio275513.this.showTrackInfo(pendingTrackInfoItem, trackInfo);
                            }
                            
                            @Override
                            public final void onError(final String html, final int code) {
                                // Recording the uri makes the next request for this stream skip
                                // the fetch.
                                Audio275513.this.lastBadHtml = pendingTrackInfoItem.uri;
                            }
                        });
                        this.trackInfoTask = trackInfoTask;
                        trackInfoTask.execute(new String[] { pendingTrackInfoItem.uri });
                    }
                    else {
                        this.showTrackInfo(pendingTrackInfoItem, TrackInfo2.empty());
                    }
                }
                else {
                    this.pendingTrackInfoItem = pendingTrackInfoItem;
                    final TrackInfoListener trackInfoListener = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(final TrackInfo info) {
                            Audio275513.this.trackInfoTask = null;
                            Audio275513.this.pendingTrackInfoItem = null;
                            Audio275513.this.removeDialog(3);
                            Audio275513.this.trackInfoTitle = pendingTrackInfoItem.title;
                            Audio275513.this.trackInfoAlbum = (info != null) ? info.album : "";
                            Audio275513.this.trackInfoArtist = (info != null) ? info.artist : "";
                            Audio275513.this.trackInfoYear = (info != null) ? info.year : "";
                            Audio275513.this.trackInfoShoutcast = "";
                            Audio275513.this.trackInfoDescription = pendingTrackInfoItem.description;
                            Audio275513.this.trackInfoScrollY = 0;
                            Audio275513.this.showingTrackInfo = true;
                            Audio275513.this.showDialog(2);
                        }
                    };
                    // Asset items are read through an asset file descriptor by AssetInfoTask; any
                    // other non-live item goes to StreamInfoTask with its uri.
                    if (pendingTrackInfoItem.isAsset()) {
                        final AssetInfoTask trackInfoTask2 = new AssetInfoTask(trackInfoListener);
                        this.trackInfoTask = trackInfoTask2;
                        try {
                            final String url = pendingTrackInfoItem.uri;
                            final String folder = this.playlist != null ? this.playlist.folder : null;
                            String s;
                            // The playlist folder prefixes the asset name: folder tones and uri
                            // a.mp3 give tones/a.mp3.
                            if (folder != null && !"".equals(folder)) {
                                s = folder + "/" + url;
                            }
                            else {
                                s = url;
                            }
                            trackInfoTask2.execute(new AssetFileDescriptor[] { this.getAssets().openFd(s) });
                        }
                        catch (IOException ex) {
                            // If the asset cannot be opened, the dialog falls back to the title
                            // and description only.
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post((Runnable)new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio275513.this.removeDialog(3);
                                        Audio275513.this.trackInfoTitle = pendingTrackInfoItem.title;
                                        Audio275513.this.trackInfoShoutcast = "";
                                        Audio275513.this.trackInfoArtist = "";
                                        Audio275513.this.trackInfoAlbum = "";
                                        Audio275513.this.trackInfoYear = "";
                                        Audio275513.this.trackInfoDescription = pendingTrackInfoItem.description;
                                        Audio275513.this.trackInfoScrollY = 0;
                                        Audio275513.this.showingTrackInfo = true;
                                        Audio275513.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        (this.trackInfoTask = new StreamInfoTask(trackInfoListener)).execute(new String[] { pendingTrackInfoItem.uri });
                    }
                }
            }
            else if (this.handler != null) {
                // Removal is posted so it runs after the current prepare call returns.
                this.handler.post((Runnable)new Runnable() {
                    @Override
                    public final void run() {
                        Audio275513.this.removeDialog(3);
                    }
                });
            }
        }
    }
    
    /**
     * Checks the submenu item matching the saved shuffle and repeat modes; an unknown repeat mode
     * checks off.
     */
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem item2;
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    item2 = subMenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    item2 = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                MenuItem item4 = null;
                switch (this.getRepeatMode()) {
                    case OFF: {
                        item4 = subMenu2.findItem(R.id.repeat_mode_off);
                        break;
                    }
                    case ONE_TRACK: {
                        item4 = subMenu2.findItem(R.id.repeat_mode_single);
                        break;
                    }
                    case ALL_TRACKS: {
                        item4 = subMenu2.findItem(R.id.repeat_mode_all);
                        break;
                    }
                    default: {
                        item4 = subMenu2.findItem(R.id.repeat_mode_off);
                        break;
                    }
                }
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Request codes 1 to 3 are the request types from setRingtoneOrSound, mapped to sound types 1,
     * 2 and 4. A grant is a first result of 0 (PERMISSION_GRANTED).
     */
    public void onRequestPermissionsResult(final int n, final String[] array, final int[] array2) {
        switch (n) {
            default: {
                super.onRequestPermissionsResult(n, array, array2);
                break;
            }
            case 1: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setAsRingtoneOrSound(this.pendingRequestItem, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setAsRingtoneOrSound(this.pendingRequestItem, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setAsRingtoneOrSound(this.pendingRequestItem, 4);
                    break;
                }
                break;
            }
        }
        // The request ends here whether it was granted or not.
        this.pendingRequestType = -1;
        this.pendingRequestItem = -1;
    }
    
    /**
     * Only expandable playlists react: an EXPANDED status expands again and a SAVED status reloads
     * the file with a one-day max age.
     */
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus playlistStatus = Audio275513_PlaylistManager.getStoredStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }
    
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * Marks that a configuration change is keeping the activity's instance.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Keys must match those read in onCreate. The pending info item is stored only when set, so
     * its absence means no fetch to restart.
     */
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", (Parcelable)this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog so the reopened dialog returns to it.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
        bundle.putInt("PendingRequestCode", this.pendingRequestType);
        bundle.putInt("PendingItemIndex", this.pendingRequestItem);
    }
    
    /**
     * Reads the player type, binds the player service, registers the three receivers and refreshes
     * the controls.
     */
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The START intent with player type 0 binds and creates the service; the flags stop a
        // second bind while one is pending.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            final Intent intent = new Intent("com.welviro.ringtonesmotorola.audio.action.START", null, this, (Class)AudioService.class);
            intent.putExtra("com.welviro.ringtonesmotorola.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, so repeated starts do not
        // register twice.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.welviro.ringtonesmotorola.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.welviro.ringtonesmotorola.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.welviro.ringtonesmotorola.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.welviro.ringtonesmotorola.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.welviro.ringtonesmotorola.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver((BroadcastReceiver)this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.welviro.ringtonesmotorola.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.welviro.ringtonesmotorola.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver((BroadcastReceiver)this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.welviro.ringtonesmotorola.Audio275513.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.welviro.ringtonesmotorola.Audio275513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.welviro.ringtonesmotorola.Audio275513.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.welviro.ringtonesmotorola.Audio275513.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.welviro.ringtonesmotorola.Audio275513.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver((BroadcastReceiver)this.playlistManagerReceiver, intentFilter3);
            }
        }
        // Refreshes the controls from the service at once; the first connection refreshes them
        // again.
        this.updateSeekBar();
    }
    
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then
     * releases the bind, the receivers and the blink.
     */
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio275513_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Releases a pending bind too, so a bind started in playTrackAt or onStart is never left
        // behind.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver((BroadcastReceiver)this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver((BroadcastReceiver)this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver((BroadcastReceiver)this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Stopping the blink and forcing the time visible keeps it from staying hidden.
        if (this.progressBlinker != null) {
            this.progressBlinker.stop();
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
        // Cached views are dropped so the next start looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshIndicator();
    }
    
    /**
     * A color of -1 leaves the control background alone; n goes to applyToolbarTheme, where -1
     * again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int n) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarTheme(n);
    }
    
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    
    static {
        // Static state shared by all instances of this screen.
        firstRun = true;
        parentChecker = new AndromoActivity.ParentChecker();
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent in) {
        }
    }
    
    /**
     * Background pass that aligns the cache records of every playlist item with the files on disk
     * and the service's playback. It returns Boolean true when anything changed, and onPostExecute
     * then redraws the list; activity must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio275513 activity;
        
        @Override
        protected final Object doInBackground(final Object... array) {
            boolean b = false;
            // With no playlist or cache service there is nothing to compare, so the result is
            // false.
            if (this.activity.playlist == null || this.activity.cacheService == null) {
                return new Boolean(b);
            }
            final boolean keepCache = CacheSettings.isCacheEnabled();
            final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            if (this.activity.audioService != null) {
                final boolean matches = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                AudioItem currentItem;
                if (matches) {
                    currentItem = this.activity.audioService.getCurrentItem();
                }
                else {
                    // When the service is on another list, an empty item stands in as current so
                    // that no item matches it.
                    currentItem = AudioItem.empty();
                }
                for (int size = this.activity.playlist.size(), i = 0; i < size && !this.isCancelled(); ++i) {
                    final AudioItem value = this.activity.playlist.getItem(i);
                    if (value != null) {
                        final String url = value.uri;
                        final boolean sameAs = value.matches(currentItem);
                        if (this.activity.cacheService.hasItem(url)) {
                            final CacheItem item = this.activity.cacheService.getItem(url);
                            // A record marked cached is unmarked when caching is off or its file
                            // is gone.
                            if (item.cached && !(keepCache && Audio275513.isCachedFile(this.activity, url))) {
                                this.activity.cacheService.setItemCached(url, false);
                                b = true;
                            }
                            final CacheItem.CacheState status = item.state;
                            // With auto download on, queued items that are cacheable and not live
                            // start downloading; otherwise an item marked playing or streaming
                            // that the service is not on is set to stopped.
                            if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                if (value.isCacheable() && !value.type.isLiveStream()) {
                                    this.activity.cacheService.downloadFile(value.uri, false, false);
                                }
                            }
                            else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!matches || !sameAs)) {
                                // Example: an item left in STREAMING after the service moved to
                                // another track becomes STOPPED here.
                                this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                b = true;
                            }
                        }
                        // The service's current item gets STREAMING or PLAYING while playing,
                        // PAUSED while paused; other states leave it unchanged.
                        if (matches && sameAs) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    b = true;
                                }
                                else {
                                    this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    b = true;
                                }
                            }
                            else if (this.activity.audioService.isPaused()) {
                                this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                b = true;
                            }
                        }
                    }
                }
            }
            else {
                // Without a service only the cached flag is checked; the loop stops early when the
                // task is cancelled.
                for (int size2 = this.activity.playlist.size(), j = 0; j < size2 && !this.isCancelled(); ++j) {
                    final AudioItem value2 = this.activity.playlist.getItem(j);
                    if (value2 != null) {
                        final String url2 = value2.uri;
                        if (this.activity.cacheService.hasItem(url2) && this.activity.cacheService.getItem(url2).cached && !(keepCache && Audio275513.isCachedFile(this.activity, url2))) {
                            this.activity.cacheService.setItemCached(url2, false);
                            b = true;
                        }
                    }
                }
            }
            return new Boolean(b);
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        /**
         * A cancelled task or one that changed nothing leaves the list as drawn.
         */
        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean b = (Boolean)o;
            if (!this.isCancelled() && b && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.welviro.ringtonesmotorola.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.welviro.ringtonesmotorola.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    /**
     * Applies the playlist manager's results: loaded and expanded lists replace the local one, a
     * missing saved list starts an expansion, and expansion errors hide the indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.welviro.ringtonesmotorola.Audio275513.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local list is replaced: true when the service has no list or
                // its list matches the old local one, meaning the service should follow the new
                // list.
                final boolean b2 = Audio275513.this.audioService != null && (Audio275513.this.audioService.getPlaylist() == null || Audio275513.this.audioService.getPlaylist().isSameAs(Audio275513.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio275513.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio275513.this.getShuffleMode();
                final Playlist currentPlaylist = Audio275513_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio275513.this.playlist = currentPlaylist;
                    Audio275513.this.playlist.repeatMode = repeatMode;
                    Audio275513.this.playlist.shuffleMode = shuffleMode;
                    Audio275513.this.syncWithServicePlaylist(Audio275513.this.playlist);
                    Audio275513.this.refreshPlaylistView();
                    Audio275513.this.updateShuffleIndicator(Audio275513.this.getShuffleMode());
                    Audio275513.this.updateRepeatIndicator(Audio275513.this.getRepeatMode());
                    Audio275513.this.savePlaylist();
                    // The service switches to the new list only when it followed the old one.
                    if (b2) {
                        Audio275513.this.audioService.setPlaylist(Audio275513.this.playlist);
                        Audio275513.this.audioService.startIndex = 0;
                    }
                    Audio275513.this.updateSeekBar();
                    // A service already paused on this list starts the blink, as a Paused
                    // broadcast would.
                    if (Audio275513.this.audioService != null && Audio275513.this.isPlayingCurrentPlaylist() && Audio275513.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio275513.this.progressBlinker != null) {
                        Audio275513.this.progressBlinker.start();
                    }
                }
            }
            else if ("com.welviro.ringtonesmotorola.Audio275513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the track arrays are expanded instead.
                Audio275513.this.expandPlaylist();
            }
            else if ("com.welviro.ringtonesmotorola.Audio275513.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same test as for a loaded list: true when a service exists and has no list or
                // one that matches the old local list.
                boolean b5 = false;
                if (Audio275513.this.audioService != null) {
                    b5 = true;
                    if (Audio275513.this.audioService.getPlaylist() != null) {
                        b5 = Audio275513.this.audioService.getPlaylist().isSameAs(Audio275513.this.playlist);
                    }
                }
                final Playlist.RepeatMode repeatMode2 = Audio275513.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode2 = Audio275513.this.getShuffleMode();
                final Playlist currentPlaylist2 = Audio275513_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist2 != null) {
                    Audio275513.this.playlist = currentPlaylist2;
                    Audio275513.this.playlist.repeatMode = repeatMode2;
                    Audio275513.this.playlist.shuffleMode = shuffleMode2;
                    Audio275513.this.syncWithServicePlaylist(Audio275513.this.playlist);
                    Audio275513.this.refreshPlaylistView();
                    Audio275513.this.updateShuffleIndicator(Audio275513.this.getShuffleMode());
                    Audio275513.this.updateRepeatIndicator(Audio275513.this.getRepeatMode());
                    if (b5) {
                        Audio275513.this.audioService.setPlaylist(Audio275513.this.playlist);
                        Audio275513.this.audioService.startIndex = 0;
                    }
                }
                // The indicator is hidden even when the manager returned no list.
                Audio275513.this.hideRefreshIndicator();
            }
            else if ("com.welviro.ringtonesmotorola.Audio275513.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
            else if ("com.welviro.ringtonesmotorola.Audio275513.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // The status must be a PlaylistStatus constant name; only ERROR_EXPANDING
                    // changes anything, by hiding the indicator.
                    final PlaylistStatus value = PlaylistStatus.valueOf(stringExtra);
                    switch (value) {
                        case ERROR_EXPANDING:
                            Audio275513.this.hideRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    /**
     * Mirrors the service's broadcasts into the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are ignored while the service holds another list.
            if (Audio275513.this.isPlayingCurrentPlaylist()) {
                if ("com.welviro.ringtonesmotorola.broadcast.STATE_CHANGED".equals(action)) {
                    final String stringExtra = intent.getStringExtra("com.welviro.ringtonesmotorola.extra.STATE");
                    intent.getIntExtra("com.welviro.ringtonesmotorola.extra.PLAYER_TYPE", 0);
                    final AudioService.PlaybackState value = AudioService.PlaybackState.valueOf(stringExtra);
                    switch (value) {
                        // Stopped resets progress and time, shows play, ends the blink and clears
                        // the title unless it already shows the no_track text.
                        case Stopped: {
                            if (Audio275513.this.seekBar == null) {
                                Audio275513.this.seekBar = (SeekBar)Audio275513.this.findViewById(R.id.seekbar);
                            }
                            if (Audio275513.this.seekBar != null) {
                                Audio275513.this.seekBar.setProgress(0);
                            }
                            Audio275513.this.setCurrentTimeText("0:00");
                            Audio275513.this.updatePlayPauseButtons(false);
                            if (Audio275513.this.progressBlinker != null && Audio275513.this.currentTimeView != null) {
                                Audio275513.this.progressBlinker.stop();
                                Audio275513.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio275513.this.statusText != null && !Audio275513.this.statusText.equals(Audio275513.this.getString(R.string.no_track))) {
                                Audio275513.this.setTrackTitle("");
                                break;
                            }
                            break;
                        }
                        case Playing: {
                            // Playing refreshes the seek bar, which restarts progressUpdater,
                            // shows pause and ends the blink.
                            Audio275513.this.updateSeekBar();
                            Audio275513.this.updatePlayPauseButtons(true);
                            if (Audio275513.this.progressBlinker != null && Audio275513.this.currentTimeView != null) {
                                Audio275513.this.progressBlinker.stop();
                                Audio275513.this.currentTimeView.setVisibility(View.VISIBLE);
                                break;
                            }
                            break;
                        }
                        case Paused: {
                            // Paused shows play and starts the blink.
                            Audio275513.this.updatePlayPauseButtons(false);
                            if (Audio275513.this.progressBlinker != null) {
                                Audio275513.this.progressBlinker.start();
                                break;
                            }
                            break;
                        }
                        case Preparing: {
                            // Preparing shows the new track text and the pause button and resets
                            // progress to 0.
                            if (Audio275513.this.audioService != null) {
                                Audio275513.this.setTrackTitle(Audio275513.this.audioService.getNowPlayingText());
                            }
                            Audio275513.this.updatePlayPauseButtons(true);
                            if (Audio275513.this.progressBlinker != null && Audio275513.this.currentTimeView != null) {
                                Audio275513.this.progressBlinker.stop();
                                Audio275513.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio275513.this.seekBar != null) {
                                Audio275513.this.seekBar.setProgress(0);
                            }
                            Audio275513.this.setCurrentTimeText("0:00");
                            break;
                        }
                    }
                    // Rows are redrawn after every state change so they can show the new state.
                    final RecyclerView.Adapter adapter = Audio275513.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.welviro.ringtonesmotorola.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio275513.this.seekBar != null) {
                        // Position updates apply only while the seek bar is cached, which onStop
                        // ends.
                        final int intExtra2 = intent.getIntExtra("com.welviro.ringtonesmotorola.extra.SEEK_POSITION", 0);
                        Audio275513.this.seekBar.setProgress(intExtra2);
                        Audio275513.this.setCurrentTimeText(TimeFormatter.format(intExtra2));
                    }
                }
                else if ("com.welviro.ringtonesmotorola.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String str;
                    // An empty text shows the no_track string. Any other text is blanked when the
                    // service is stopped and the title is not already that string.
                    if ((str = intent.getStringExtra("com.welviro.ringtonesmotorola.extra.NOW_PLAYING_TEXT")) == null || str.length() == 0) {
                        str = Audio275513.this.getString(R.string.no_track);
                    }
                    else if (Audio275513.this.audioService != null && Audio275513.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio275513.this.statusText != null && !Audio275513.this.statusText.equals(Audio275513.this.getString(R.string.no_track))) {
                        str = "";
                    }
                    Audio275513.this.setTrackTitle(str);
                }
                else if ("com.welviro.ringtonesmotorola.broadcast.TRACK_CHANGED".equals(action)) {}
                else if ("com.welviro.ringtonesmotorola.broadcast.ERROR".equals(action)) {
                    // Error messages replace the track title; an error without a message changes
                    // nothing.
                    final String stringExtra2 = intent.getStringExtra("com.welviro.ringtonesmotorola.extra.ERROR_MESSAGE");
                    if (stringExtra2 != null) {
                        Audio275513.this.setTrackTitle(stringExtra2);
                    }
                }
            }
        }
    }
}
