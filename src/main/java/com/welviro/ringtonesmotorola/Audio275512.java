/*
 * Runs a playlist screen that lists audio tracks, drives a bound audio playback service, and lets
 * the user set a track as ringtone, notification or alarm sound, share it, download it, or view
 * its track info. onStart binds AudioService and registers three broadcast receivers; the player
 * connection stores the service, and the receivers update the seek bar, play and pause buttons,
 * title and list rows as state, position and playlist results arrive. The playlist is either built
 * straight from resource arrays or, when expandable, loaded or expanded by
 * Audio275512_PlaylistManager, whose results return as broadcasts and replace the playlist field
 * through a static slot. Shuffle and repeat modes persist in shared preferences and are applied to
 * both the local list and the service's copy. Sound actions pass a write-settings check, then a
 * storage permission request, with the choice held in pendingRequestCode and pendingRequestArg
 * until a result callback consumes it.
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
 * Serves as the click listener for the player buttons and as both the row-tap and row-context-menu
 * listener for PlaylistAdapter, so every list row and control routes back into this activity's
 * methods.
 */
public class Audio275512 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.TrackClickListener,
    PlaylistAdapter.TrackMenuListener
{
    private static boolean firstRun = true;

    /*
     *************************************************************************
     * Inner classes
     *************************************************************************
     */

    public class SetRingtoneReceiver extends BroadcastReceiver {
        
        /**
         * Receives the success and error actions of SetRingtoneService that onStart registers; it
         * is registered only between onStart and onStop.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welviro.ringtonesmotorola.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.welviro.ringtonesmotorola.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /*
     * Receive broadcasts from the Playlist Manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        
        /**
         * Dispatches on the playlist manager's result action. The receiver exists only between
         * onStart and onStop, so a result finished while stopped is not delivered here; onRestart
         * instead reads the manager's status and asks again.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.welviro.ringtonesmotorola.Audio275512.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist savedPlaylist = null;
                // Computed before the playlist field is replaced: true when a service is bound and
                // either has no list or holds one that isSameAs the current list. After the swap
                // the comparison would be made against the new object instead.
                boolean wasPlaying = (audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) );

                // The modes come from preferences so the loaded list takes the user's last shuffle
                // and repeat choice rather than the modes the loaded list carried.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // Reads the static slot shared with Audio275512_PlaylistManager; savePlaylist and
                // expandPlaylist write the same slot before starting the service. A null result
                // leaves the current list and screen unchanged.
                savedPlaylist = Audio275512_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    // Reset the playlist with updated data
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // updateServicePlaylist runs before refreshList so the service's current track
                    // index is copied into the new list before the adapter displays it and before
                    // any pending auto-play is tried.
                    updateServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // Write the updated playlist to storage.
                    savePlaylist();

                    //
                    // Hand the list to the audio service if it was
                    // already playing this list.
                    //
                    if (wasPlaying) {
                        // The list is handed over again and startIndex reset to 0, matching the
                        // pattern used at each setPlaylist call in this activity.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Update the UI.
                    updateSeekBar();
                    // When the service sits paused on this list, the current time view starts
                    // blinking again so the paused state stays visible after the reload.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused ) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            } else if ("com.welviro.ringtonesmotorola.Audio275512.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The parsed playlist didn't exist.  Expand it and save it.
                expandPlaylist();

            } else if ("com.welviro.ringtonesmotorola.Audio275512.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // A finished expansion is handled like a load, except that no save is requested
                // here, because expandPlaylist already asks the manager to save after expanding.
                Playlist savedPlaylist = null;
                boolean wasPlaying = (audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) );
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                savedPlaylist = Audio275512_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    // Reset the playlist with updated data
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    //
                    // Hand the list to the audio service if it was
                    // already playing this list.
                    //
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs whether or not a list came back, so the spinner started by expandPlaylist
                // stops once any expansion result arrives.
                stopRefreshSpinner();

            } else if ("com.welviro.ringtonesmotorola.Audio275512.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.welviro.ringtonesmotorola.Audio275512.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The ERROR broadcast carries a PlaylistStatus constant name as a string; valueOf
                // throws IllegalArgumentException for a name that is not a constant, so the extra
                // must match the enum exactly.
                String message = intent.getStringExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.STATUS");
                if (message != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
                    switch(status) {
                        // Only an expansion failure needs UI work here: the spinner started by
                        // expandPlaylist is stopped, and other error statuses leave the screen as
                        // it is.
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors the audio service's broadcasts into the player controls. Every action is skipped
     * unless isPlayingCurrentPlaylist holds, so events about another playlist never change this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if (isPlayingCurrentPlaylist()) {
                
                if ("com.welviro.ringtonesmotorola.broadcast.STATE_CHANGED".equals(action)) {
                    String message = intent.getStringExtra("com.welviro.ringtonesmotorola.extra.STATE");
                    intent.getIntExtra("com.welviro.ringtonesmotorola.extra.PLAYER_TYPE", 0);
                    
                    // A STATE_CHANGED intent must carry a valid PlaybackState name: valueOf throws
                    // NullPointerException on a missing extra and IllegalArgumentException on an
                    // unknown name.
                    switch(AudioService.PlaybackState.valueOf(message)) {
                        // Playing re-reads duration and position through updateSeekBar, which also
                        // restarts the one-second progress updater while the service plays.
                        case Playing:
                            // Need to update the seekBar and the total time
                            // in view.
                            updateSeekBar();
                            //
                            // Update and show the play/pause buttons.
                            updatePlayPauseButtons(true);
                            // Stop blinking the current time view.
                            if (blinker != null) {
                                // The blinker toggles the time view's visibility, so stopping it
                                // must also force the view visible or it could stay hidden
                                // mid-blink.
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;

                        // Preparing means a new track is loading: the title is taken from the
                        // service, and the bar and label go back to zero before any position
                        // arrives.
                        case Preparing:
                            //
                            // Set the track title.
                            if (audioService != null) {
                                String title = audioService.getNowPlayingText();
                                setTrackTitle(title);
                            }
                            //
                            // Update and show the play/pause buttons for this track.
                            updatePlayPauseButtons(true);
                            // Stop blinking the current time view.
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        // seekBar may be null here because onStop clears it, so the view is looked
                        // up again before it is zeroed.
                        case Stopped:
                            //
                            // Zero the seekBar and current time.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            //
                            // Update and show the play/pause buttons.
                            updatePlayPauseButtons(false);
                            // Stops any blinking motion.
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            //
                            // Clear the Track title if the status text
                            // is set to something other than the "No track"
                            // message.
                            if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)) ) {
                                // The title is blanked unless it already shows the no-track
                                // message, so that message survives a stop while a track name is
                                // wiped.
                                setTrackTitle("");
                            }
                            break;

                        // Paused shows the play button and starts the blinking; the Playing,
                        // Preparing and Stopped branches stop it again.
                        case Paused:
                            //
                            // Update and show the play/pause buttons.
                            updatePlayPauseButtons(false);
                            // Blink the current time
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;

                        default:
                            break;
                    }
                    //
                    // Update the track view to indicate a change of state.
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    // All rows are redrawn after any state change, including unlisted states, so
                    // row indicators follow the new state.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.welviro.ringtonesmotorola.broadcast.POSITION_CHANGED".equals(action)) {

                    // Position updates are dropped while seekBar is null; the value is in the
                    // units updateSeekBar passes to setMax, and TimeFormatter turns it into the
                    // label.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.welviro.ringtonesmotorola.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    
                } else if ("com.welviro.ringtonesmotorola.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or missing text becomes the no-track message. A non-empty text is
                    // blanked while the service is stopped, unless the title already shows
                    // no-track: for example "Song" arriving while stopped with title "Old" becomes
                    // "", but with the no-track message shown it stays "Song".
                    String message = intent.getStringExtra("com.welviro.ringtonesmotorola.extra.NOW_PLAYING_TEXT");
                    if (message != null && message.length() != 0 ) {
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                                // When stopped we want a blank Now Playing string
                                // unless the "No track" message is showing.
                                if (statusText != null  &&
                                        !statusText.equals(getString(R.string.no_track)) ) {
                                    message = "";
                                }
                            }
                        }
                    } else {
                        message = getString(R.string.no_track);
                    }
                    setTrackTitle(message);

                } else if ("com.welviro.ringtonesmotorola.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.welviro.ringtonesmotorola.broadcast.ERROR".equals(action)) {
                    //
                    // Show the error message in the track title field.
                    String message = intent.getStringExtra("com.welviro.ringtonesmotorola.extra.ERROR_MESSAGE");
                    // A missing error message leaves the current title in place.
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's records with the playlist on a background thread: it clears
     * cached flags whose files are gone, starts queued downloads when auto-download is on, and
     * marks the current track as playing, streaming or paused. It returns whether any record
     * changed so onPostExecute redraws the list only when needed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * Owning activity whose fields the task reads and whose services it updates;
         * doInBackground dereferences it at once, so it must be assigned before execute.
         */
        Audio275512 activity;

        @Override
        protected final Object doInBackground(Object[] parms) {
            boolean didSomething = false;
            
            // Until both the playlist and the cache service exist there is nothing to reconcile,
            // and the result is false.
            if (activity.playlist != null && activity.audioCacheService != null) {

                // keepCurrentPlaylist decides whether a cached flag may stay set: with caching
                // disabled, every cached flag in the list is cleared even if its file still
                // exists.
                boolean keepCurrentPlaylist = CacheSettings.isCacheEnabled();
                boolean queueAll = CacheSettings.isAutoDownloadEnabled();

                int count;
                if (activity.audioService != null) {
                    // When this list is not the service's list, the current-track comparison is
                    // made against AudioItem.empty() instead of the service's item.
                    boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack = null;
                    // Update the cache for the current track.
                    if (isPlayingPlaylist) {
                        currentTrack = activity.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }
                    
                    count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Checked on each pass so a cancel(true) from onStop ends the scan between
                        // items.
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            boolean isCurrentTrack = item.matches(currentTrack);
                            // Only items the cache service already tracks are updated in this
                            // block; others are skipped.
                            if (activity.audioCacheService.hasItem(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filename);

                                // Clear the cached flag of items whose file is gone.
                                if (cacheItem.cached &&
                                    !(keepCurrentPlaylist && activity.cachedFileExists(filename)) ) {
                                    // Example: an item flagged cached whose file was deleted, or
                                    // any cached item while caching is disabled, has the flag
                                    // cleared and the change counted.
                                    activity.audioCacheService.setItemCached(filename, false);
                                    didSomething = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Only QUEUED records start downloading, and only with
                                // auto-download enabled; live streams and non-cacheable items are
                                // skipped, and playOnAvailable false downloads without starting
                                // playback.
                                if (queueAll && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Start up the download.
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        boolean playOnAvailable = false;
                                        activity.audioCacheService.downloadFile(item.uri, false, playOnAvailable);
                                    }

                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING record that is not the service's
                                    // current track on this list goes back to STOPPED, clearing
                                    // marks left from an earlier track.
                                    if (!isPlayingPlaylist || !isCurrentTrack) {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                                        didSomething = true;
                                    }
                                }
                            }

                            // Update the track state in the item list.
                            if (isPlayingPlaylist && isCurrentTrack) {
                                // The current track's record follows the live service state:
                                // streaming is checked inside playing, paused only when not
                                // playing, and a stopped current track keeps its record.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STREAMING);
                                        didSomething = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PLAYING);
                                        didSomething = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
                                    didSomething = true;
                                }
                            }
                        }
                    }

                } else {
                    // There is no current track.
                    count = activity.playlist.size();
                    // Without a bound player there is no current track, so only the cached-flag
                    // cleanup runs for each tracked item.
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            if (activity.audioCacheService.hasItem(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filename);

                                // Clear the cached flag of items whose file is gone.
                                if (cacheItem.cached &&
                                    !(keepCurrentPlaylist && activity.cachedFileExists(filename)) ) {
                                    activity.audioCacheService.setItemCached(filename, false);
                                    didSomething = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because the task is typed on Object; onPostExecute casts and unboxes it.
            return new Boolean(didSomething);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            // Redrawing is skipped when cancelled or when no record changed, avoiding a full list
            // rebind after every sync.
            Boolean didSomething = (Boolean) o;
            if (!isCancelled() && didSomething.booleanValue()) {
                if (activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /*
     *************************************************************************
     * Member variables
     *************************************************************************
     */

    int defaultTitleId = -1;

    /**
     * Last text passed to setTrackTitle; saved in the instance state and compared against the
     * no-track message when deciding whether to blank the title.
     */
    private String statusText;
    /**
     * Sound action waiting for a permission answer: 1 ringtone, 2 notification, 3 alarm, the same
     * values as the context-menu group ids. -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position the pending sound action applies to, reset to -1 together with
     * pendingRequestCode. Both go into the saved state so a request survives recreation while the
     * system settings screen is open.
     */
    private int pendingRequestArg = -1;
    
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * The list the adapter shows. It can be replaced by a loaded or expanded list, or by the
     * service's own instance when the service already plays the same list, so references to the
     * old object go stale.
     */
    private Playlist playlist;

    /**
     * Null until the player connection delivers the service and again after onDestroy, so callers
     * check it first.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection when the cache service connects.
     */
    private AudioCacheService audioCacheService;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background cache reconciliation; cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    
    /**
     * The views are found lazily by their setters and then cached; onStop clears trackTitleView
     * and seekBar so they are looked up again afterwards.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;

    private Toast toast = null;
    /**
     * normalColor colors active icons and text, tintColor the shuffle and repeat indicators while
     * their mode is off; applyThemeColors replaces both.
     */
    private int normalColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    /**
     * Toolbar background from the swatch callback, also applied to the music controls bar.
     */
    private int toolbarColor;
    
    /**
     * Refresh action from the options menu; null before the menu exists or when the list is not
     * expandable, in which case spinner requests are remembered in refreshSpinning.
     */
    private MenuItem refreshItem;

    //
    // Context menu options.
    private boolean showRingtoneMenu = true;
    /**
     * These flags gate both which context-menu entries are added and which selected actions run;
     * all start true.
     */
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    //
    // Controllers
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so work posted here from task
     * callbacks runs on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    //
    // State items that needs to persist across configuration changes.
    private boolean playlistExpandable;
    /**
     * True when the list is expandable, so the options menu keeps its refresh action.
     */
    private boolean refreshNeeded;
    /**
     * Remembers a spinner request made before refreshItem exists; onCreateOptionsMenu starts the
     * spinner and startRefreshSpinner then clears the flag.
     */
    private boolean refreshSpinning;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean configChanging;
    private boolean cacheBound;
    private CacheBinding cacheDialog;
    /**
     * True only for a launch without saved state. Whichever of onServiceConnected and refreshList
     * first sees both the service and the list consumes it, so the first track auto-plays at most
     * once.
     */
    private boolean autoPlayPending;

    //
    // Binding to audio services
    private boolean serviceBound = false;
    /**
     * Marks a bindService call whose connection has not arrived yet, so onStart does not bind
     * twice and onStop still unbinds.
     */
    private boolean bindRequested = false;

    /**
     * Shared by all instances; used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker navHelper = new AndromoActivity.ParentChecker();
    /**
     * True while the track info dialog is displayed; saved so its contents are filled again after
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * Compared by isNewBadHtml against a stream URI and saved with the instance state; volatile so
     * a write on another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Content of the track info dialog, inflated in onCreateDialog, filled in onPrepareDialog and
     * read for its scroll offset in onSaveInstanceState.
     */
    private View trackInfoView;
    // The following are needed to re-fill in the text if the
    // orientation changes.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Description scroll offset captured in onSaveInstanceState and reapplied after the text is
     * set again.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. It is parcelled into the saved state, and onCreate treats
     * its presence as a request to restore the info view.
     */
    AudioItem gettingTrackItem;
    /**
     * Running info task; cancelled by the progress dialog's cancel and in onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * File names passed to the cache and playlist manager services; AUDIO_ACTIVITY_NAME also names
     * the shared-preferences file holding the shuffle and repeat modes.
     */
    private static final String AUDIO_CACHE_FILE = "Audio275512_cache.dat";
    private static final String AUDIO_PLAYLIST_FILE = "Audio275512_playlist.json";
    private static final String AUDIO_ACTIVITY_NAME = "com.welviro.ringtonesmotorola.AudioActivity";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Request codes 1 to 3 equal the context-menu group ids for ringtone, notification and alarm,
     * so a group id passes straight through as the permission request code and back into
     * setAsSound.
     */
    private static final int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE1 = 1;
    private static final int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE2 = 2;
    private static final int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE3 = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int MY_PERMISSIONS_WRITE_SETTINGS = 50;
    
    //
    // Dialog ids.
    private static final int PROGRESS_DIALOG_ID3 = 3;
    /**
     * Managed dialog ids: VOL_DIALOG_ID12 shows the track info, PROGRESS_DIALOG_ID3 the fetch
     * progress.
     */
    private static final int VOL_DIALOG_ID12 = 2;

    /**
     * On connect it adopts the service's list when it is the same playlist, or hands this
     * activity's list to a service without one, and then runs the pending first-launch auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // The service instance is reached through the binder's serviceRef.
            ServiceBinder binder = (ServiceBinder) iBinder;
            AudioService service = (AudioService) binder.serviceRef.get();
            audioService = service;
            serviceBound = true;

            // Now that a service exists the bar can be enabled and filled; before binding,
            // updateSeekBar left it disabled.
            updateSeekBar();

            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            
            //
            // If the audio service is playing the same list,
            // then use its copy and refresh the display.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // Same list: the service's instance becomes the local one so row states and
                    // the current index match what is playing, and the service's auto-play is
                    // turned off.
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    //
                    // If there is no playing playlist, then
                    // give the service this activity's list.
                    audioService.setPlaylist(playlist);
                    // A service with no list, or an empty one, receives this activity's list with
                    // auto-play off, so nothing starts until the user or autoPlayPending asks.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                //
                // Auto play the first track when the activity
                // was freshly launched.
                if (autoPlayPending) {
                    // && binds tighter than ||: auto-play when the service is stopped, or when it
                    // is paused on a different list. Example: paused on this same list gives
                    // false, so the paused track is left alone.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrack(0);
                    }
                    // Cleared even when nothing started, so auto-play is attempted once per fresh
                    // launch.
                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn last, after the list has been settled, from the saved
            // modes.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            // Only the flag is cleared here; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            ServiceBinder binder = (ServiceBinder) iBinder;
            AudioCacheService service = (AudioCacheService) binder.serviceRef.get();
            audioCacheService = service;
            cacheBound = true;
            // The cache service is told at once which cache file this activity uses.
            audioCacheService.requestCacheFile(AUDIO_CACHE_FILE);
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            cacheDialog = null;
        }
    };

    // Toggles the visibility of the current time view.
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Called by the blinker on each tick: shows or hides the current time and flips
            // blinkVisible for the next tick.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seekbar's progress every second of playback.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            // Reposts itself one second later only while the service is playing, so the loop ends
            // by itself on pause or stop and updateSeekBar restarts it.
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // -1 means the service has no position; the bar receives -1, which ProgressBar
                    // clamps to zero, and the label shows 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    
    /*
     ******************************************************************************
     * Activity lifecycle overrides
     ******************************************************************************
     */

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Builds the controls and list, restores saved state, then either asks the manager to load
        // the saved playlist file, builds the list straight from resources, or, when a manager job
        // is already running, only restores the refresh flags and spinner.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio275512_activity_title);

        //
        // Inflate the music controls view stub.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is inflated with its inflated id cleared, so the controls keep their own layout
        // ids such as R.id.play; if inflation yields nothing the stub is hidden.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflatedMusicControls = musicControlsStub.inflate();
            if (inflatedMusicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        //
        // Setup the audio controls.
        if (playButton == null) {
            // Buttons are looked up only when not already cached, and each one found sends its
            // clicks to onClick.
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

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that content changes do not change its size, so it
        // can skip a full relayout on data changes.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Resolved once; used as the fallback app name in shared text.
        if (defaultTitleId == -1) {
            defaultTitleId = ActivityUtils.getAppNameResId(this);
        }

        //
        // Restore the saved state.
        boolean restoringTrackInfo;
        // Saved state restores the track info fields, the title, the refresh flags and any pending
        // sound request.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The saved key differs from the field name, so onSaveInstanceState must keep writing
            // the same string.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress counts as restoring track info even if the dialog was not yet
            // showing.
            restoringTrackInfo = gettingTrackItem != null ? true : showingTrackInfo;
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
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingRequestArg = savedInstanceState.getInt("PendingItemIndex", -1);
        } else {
            restoringTrackInfo = false;
        }

        //  Enable auto playing on first launch.
        autoPlayPending = (savedInstanceState == null);

        // When the manager is already loading, for example after a rotation during loading, a
        // second load is not started.
        if (!Audio275512_PlaylistManager.isLoading(this)) {
            // An expandable list comes from the manager service; the result returns as
            // PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expansion.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio275512_track_types, R.array.Audio275512_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Load the saved playlist file; a fresh launch accepts a
                // file up to one day old.
                long maxAge = 24 * 60 * 60 * 1000;
                // The default limit is 24 * 60 * 60 * 1000 = 86,400,000 ms. While track info is
                // showing or being restored, 0 is passed instead, and the manager decides what
                // that age means.
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylistFile( maxAge );
            } else {
                // Not expandable, just set the playlist to the
                // tracks from the resources.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id string is given to the builder in expandPlaylist.
                builder.playlistId = "Audio275512/playlist_759630_417767_275512";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio275512_track_files,
                        R.array.Audio275512_track_titles,
                        R.array.Audio275512_track_descriptions,
                        R.array.Audio275512_track_types);
                // The saved modes are applied to the builder so the new list starts in the user's
                // last shuffle and repeat settings.
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.className = getClass().getName();
                // Built synchronously, so refreshList binds the adapter at once and no playlist
                // broadcast follows on this path.
                playlist = resourceBuilder.build();
                refreshList();
            }

        } else {
            // Only a fresh launch recomputes expandability; a recreated activity keeps the
            // restored flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio275512_track_types, R.array.Audio275512_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion already running needs its spinner back; startRefreshSpinner defers it
            // until the menu exists.
            if (Audio275512_PlaylistManager.isExpanding(this) ) {
                startRefreshSpinner();
            }
        }

        // Volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add our AdView.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Set the colors
        applyThemeColors( -1 );
    }

    @Override
    protected void setContentView()
    {
        // Supplies the audio_main layout that holds the stub, list and controls onCreate looks up.
        setContentView(R.layout.audio_main);
    }
    
    @Override
    protected void onToolbarSwatchReady(int bgColor, int themeColor)
    {
        // -1 means no toolbar color was supplied, so the controls bar keeps its background;
        // themeColor goes on to applyThemeColors, where -1 triggers a theme lookup.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors( themeColor );
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio275512_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Together with the title above, labels this screen for analytics.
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // The managed dialogs are created once; showDialog reuses them and onPrepareDialog refills
        // them on each show.
        Dialog dialog;

        switch (id) {
            case VOL_DIALOG_ID12:
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
                // fields and scroll view.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                
                dialog = new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Both OK and cancel clear showingTrackInfo, so the saved state no
                                // longer marks the dialog as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                    .create();
                break;

            case PROGRESS_DIALOG_ID3:
                // The progress dialog is indeterminate; cancelling it also cancels the running
                // info task.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage( getString(R.string.getting_track_info) );
                progress.setIndeterminate(true);

                //
                // Set up the OnCancel actions, canceling the
                // track info task that is running.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Acts only when a task exists; removeDialog discards the dialog so the
                        // next showDialog builds a fresh one before onPrepareDialog starts a new
                        // fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            // Also clear gettingTrackItem
                            gettingTrackItem = null;
                            removeDialog(PROGRESS_DIALOG_ID3);
                        }
                    }
                });

                break;

            default:
                dialog =  super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        //  Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // Items not wanted on this screen are removed below.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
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

        // The refresh item is kept only for expandable lists, and a spinner request made before
        // the menu existed is applied now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy()
    {
        // An unfinished info fetch is cancelled and its item cleared before the service reference
        // is dropped.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;

        // The service is unbound in onStop().
        audioService = null;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries matching the saved modes each time the menu opens, so it
        // follows changes made with the indicator buttons.
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleSubmenu = shuffleMode.getSubMenu();
            if (shuffleSubmenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                shuffleMode = shuffleSubmenu.findItem
                    (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? 
                     R.id.shuffle_mode_off : R.id.shuffle_mode_on );
                if (shuffleMode != null) {
                    shuffleMode.setChecked(true);
                }
            }
        }
        
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatSubmenu = repeatMode.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                // Starts at the off entry so a mode outside the three branches still checks one
                // item.
                int menuItem = R.id.repeat_mode_off;
                if (mode == Playlist.RepeatMode.OFF) {
                    menuItem = R.id.repeat_mode_off;
                } else if (mode == Playlist.RepeatMode.ONE_TRACK) {
                    menuItem = R.id.repeat_mode_single;
                } else if (mode == Playlist.RepeatMode.ALL_TRACKS) {
                    menuItem = R.id.repeat_mode_all;
                }
                repeatMode = repeatSubmenu.findItem(menuItem);
                if (repeatMode != null) {
                    repeatMode.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // For the info dialog it fills the views from the trackInfo fields; for the progress
        // dialog it starts the fetch that fits the item: stream status for a live stream, an asset
        // read for a bundled file, or a stream read otherwise.
        super.onPrepareDialog(id, dialog);

        //
        // Track Info dialog.
        if (id == VOL_DIALOG_ID12) {
            // The views are filled only while showingTrackInfo is set; the values come from
            // showTrackInfo or from the restored instance state.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    final TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or missing title shows the no-title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = null;
                    View line = null;
                    TextView textView = null;

                    // Each optional field, artist, album, year, stream status and description,
                    // shows its heading, divider and text only when non-empty; otherwise all three
                    // are hidden.
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView!= null) {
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
                        if (textView!= null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView!= null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView!= null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView!= null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView!= null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView!= null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView!= null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView!= null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling at once would be limited by the old content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView!= null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        //
        // Get Track Info progress dialog.
        } else if (id == PROGRESS_DIALOG_ID3) {
            // The fetch always starts from the stored item, and the task's listener receives the
            // result.
            if (gettingTrackItem != null) {
                AudioItem item = gettingTrackItem;
                if (item.type.isLiveStream()) {
                    // A live stream is fetched only when its URI differs from lastBadHtml;
                    // otherwise the dialog opens with empty info, showing the item's own title and
                    // description.
                    if (isNewBadHtml(item.uri)) {
                        gettingTrackItem = item;
                        Audio275512StreamStatusListener listener = new Audio275512StreamStatusListener(this, item);
                        TrackInfoFetchTask task = new TrackInfoFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }

                } else {
                    gettingTrackItem = item;
                    AssetInfoListener listener = new AssetInfoListener(this, item);
                    
                    // Assets are opened by path, prefixed with the playlist's folder when it has
                    // one: folder "tones" and uri "a.mp3" open "tones/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String title = item.uri;
                            String assetDir = playlist != null ? playlist.folder : null;
                            if (assetDir != null && !"".equals(assetDir)) {
                                title = assetDir + "/" + title;
                            }
                            // openFd throws an IOException for a missing asset and also for an
                            // asset stored compressed in the package.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(title)});
                        } catch (IOException e) {
                            // The task and item are cleared before the error is posted, so a later
                            // request starts from a clean state.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Audio275512AssetErrorRunnable(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }

            } else {
                // Without an item there is nothing to fetch, so MissingItemRunnable is posted to
                // the UI thread.
                if (uiHandler != null) {
                    uiHandler.post(new MissingItemRunnable(this));
                }
            }
        }
    }

    /**
     * Receives fetched info, clears the fetch state at once, then on the UI thread swaps the
     * progress dialog for the info dialog. Stream data is composed into trackInfoShoutcast as five
     * lines, status, current and unique listeners, peak, maximum and bitrate, joined by the system
     * line separator.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {

        trackInfoTask = null;
        gettingTrackItem = null;
        
        // Shows the track info dialog box.
        if (uiHandler != null) {
            uiHandler.post(new Runnable(){
                    @Override
                    public void run() {
                        // Dismiss the getting track info progress dialog and ...
                        removeDialog(PROGRESS_DIALOG_ID3);
                        // ... show the track data in a dialog.
                        if (info == null || info == TrackInfo2.empty()) {
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                        } else {
                            String crlf = System.getProperty("line.separator");
                            
                            // A non-empty song title goes below the item title after a blank line:
                            // "Station" + sep + sep + "Song".
                            if (info.getSongTitle().length() > 0) {
                                trackInfoTitle = item.title + crlf + crlf + info.getSongTitle();
                            } else {
                                trackInfoTitle = item.title;
                            }
                            String statusMessage = "";
                            // Any non-zero status counts as online.
                            if (info.status != 0) {
                                statusMessage = getString(R.string.metadata_status_online);
                            } else {
                                statusMessage = getString(R.string.metadata_status_offline);
                            }
                            trackInfoShoutcast = statusMessage + crlf;
                            
                            statusMessage = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                            trackInfoShoutcast += statusMessage + crlf;
                            
                            statusMessage = getString(R.string.metadata_peak_listeners, info.peakListeners);
                            trackInfoShoutcast += statusMessage + crlf;
                            
                            statusMessage = getString(R.string.metadata_max_listeners, info.maxListeners);
                            trackInfoShoutcast += statusMessage + crlf;
                            
                            statusMessage = getString(R.string.metadata_bitrate, info.bitrate);
                            trackInfoShoutcast += statusMessage;
                        }

                        // Artist, album and year are blanked and the description comes from the
                        // playlist item, so the dialog shows title, stream status and description
                        // only.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        
                        showingTrackInfo = true;
                        showDialog(VOL_DIALOG_ID12);
                        isNewBadHtml(item.uri);
                    }
                });
        }
    }
    
    /**
     * True for a non-null filename that differs from lastBadHtml; a null filename is never new.
     */
    private boolean isNewBadHtml(String filename) {
        return filename != null && !filename.equals(lastBadHtml);
    }

    @Override
    protected void onPause()
    {
        // Saves the scroll position and player state on every pause, so refreshList can restore
        // the list position later.
        super.onPause();
        savePlaylistState();
        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop()
    {
        // Undoes onStart: saves an expandable list unless the manager is already saving, cancels
        // the cache sync, unbinds the player, unregisters the three receivers, and resets blinking
        // and the spinner.
        super.onStop();
        //
        // Save the playlist to the file indicated by AUDIO_PLAYLIST_FILE.
        if (playlistExpandable && !Audio275512_PlaylistManager.isSaving(this) ) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        // bindRequested is included because a bind may still be pending without a connection, and
        // unbindService must release it too.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        //
        // Unregister any receivers.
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
        // The time view is forced visible, since blinking may have left it hidden.
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Cleared so the next updateSeekBar after onStart looks the views up again and refreshes
        // the title.
        trackTitleView = null;
        seekBar = null;

        //
        // Stop the refresh spinner.
        stopRefreshSpinner();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    @Override
    protected void onRestart()
    {
        // For an expandable list, an EXPANDED manager status triggers another expansion, so its
        // result arrives through the now registered receiver, and a SAVED status reloads the file
        // with the 86,400,000 ms limit; other statuses do nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio275512_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylistFile( maxAge );
            }
        }
    }

    @Override
    protected void onStart()
    {
        // Binding and each receiver registration happen only if not already done; the matching
        // teardown is in onStop.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        
        //
        // Bind to the audio service as an audio player.
        if (! serviceBound && ! bindRequested) {
            bindRequested = true;
            // BIND_AUTO_CREATE creates the service when needed; the connection arrives later
            // through playerConnection.
            Intent i = new Intent("com.welviro.ringtonesmotorola.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.welviro.ringtonesmotorola.extra.PLAYER_TYPE", 0);
            bindService(i, playerConnection, BIND_AUTO_CREATE);
        }
        
        if (audioReceiver == null) {
            // The filter lists exactly the actions AudioServiceReceiver handles.
            IntentFilter playerFilter = new IntentFilter("com.welviro.ringtonesmotorola.broadcast.STATE_CHANGED");
            playerFilter.addAction("com.welviro.ringtonesmotorola.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerFilter.addAction("com.welviro.ringtonesmotorola.broadcast.POSITION_CHANGED");
            playerFilter.addAction("com.welviro.ringtonesmotorola.broadcast.TRACK_CHANGED");
            playerFilter.addAction("com.welviro.ringtonesmotorola.broadcast.ERROR");
            playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, playerFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.welviro.ringtonesmotorola.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.welviro.ringtonesmotorola.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.welviro.ringtonesmotorola.Audio275512.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.welviro.ringtonesmotorola.Audio275512.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.welviro.ringtonesmotorola.Audio275512.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.welviro.ringtonesmotorola.Audio275512.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.welviro.ringtonesmotorola.Audio275512.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Reflects the service state if the connection already exists; otherwise the bar stays
        // disabled until onServiceConnected.
        updateSeekBar();
    }

    /*
     ******************************************************************************
     * Event handlers and callbacks
     ******************************************************************************
     */

    private void applyThemeColors(int newColor)
    {
        // -1 means no color was given: the text color of the toolbar_theme attribute is used when
        // the theme defines it, otherwise normalColor keeps its old value.
        if (newColor == -1) {
            //
            // Load the color from the "toolbar_theme" attribute of the
            // theme.
            int primaryThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (primaryThemeId != 0) {
                Context themedContext = ThemeUtils.themedContext(this, primaryThemeId);
                newColor = ThemeUtils.getTextColor(themedContext);
                normalColor = newColor;
            }
        } else {
            normalColor = newColor;
        }
        //
        // Set the tint color as a modification of the current
        // normalColor that is still readable on the toolbar's color.
        tintColor = normalColor;
        // tintColor starts equal to normalColor and is replaced by the theme's accent color
        // derived from it when the attribute resolves.
        int primaryThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (primaryThemeId != 0) {
            Context themedContext = ThemeUtils.themedContext(this, primaryThemeId);
            tintColor = ThemeUtils.getAccentColor(themedContext, normalColor);
        }
        //
        // Apply it to the UI.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        // Play, pause, previous, next, title and both time labels take normalColor.
        if (playIcon != null) {
            playIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(normalColor);
        }
        TextView startTime = (TextView) findViewById(R.id.time_current);
        if (startTime != null) {
            startTime.setTextColor(normalColor);
        }
        ImageView previousIcon = (ImageView) findViewById(R.id.prev);
        if (previousIcon != null) {
            previousIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        //
        // These two use the tint color when not in use.
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        // The indicators start tinted; updateShuffleIndicator and updateRepeatIndicator switch
        // them to normalColor when their mode is on.
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView endTime = (TextView) findViewById(R.id.time_total);
        if (endTime != null) {
            endTime.setTextColor(normalColor);
        }
    }
    
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves everything onCreate restores, under the same keys; the scroll offset is read from
        // the live dialog only while it shows.
        super.onSaveInstanceState(outState);
        // Parcelled only while a fetch is active, so its presence after recreation means a fetch
        // should resume.
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View v = trackInfoView.findViewById(R.id.scrollview);
                if (v != null) {
                    trackInfoScrollY = v.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingItemIndex", pendingRequestArg);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onClick(View view)
    {
        // Play, pause and stop go to the service as start intents; previous and next go to the
        // service only when it plays this list, otherwise they just move this list's current index
        // and redraw the rows.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this list to the service first, then starts it at the list's
                    // current index, or 0 without a list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    i.putExtra("com.welviro.ringtonesmotorola.extra.TRACK_INDEX",
                                ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    i.putExtra("com.welviro.ringtonesmotorola.extra.PLAYER_TYPE", 0);
                    startService(i);
                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }

            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the saved mode, not the list's own field, so the button and the
                // menu agree.
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on) );
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off) );
                }

            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // toast.
                Playlist.RepeatMode mode = getSavedRepeatMode();
                switch(mode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off) );
                    break;
                    
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs) );
                    break;
                    
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song) );
                    break;

                default:
                    break;
                }
            }
        }
    }

    /*
     * A callback from the PlaylistAdapter.TrackClickListener interface.
     */
    @Override
    public final void onTrackSelected(int position)
    {
        //
        // Play the AudioItem at this position.
        if (position >= 0) {
            // Negative positions such as RecyclerView's NO_POSITION (-1) are ignored.
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }
    
    /*
     * A callback from the PlaylistAdapter.TrackMenuListener interface.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position)
    {
        // The group id encodes the action and the item id the row position, which
        // onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. The
        // ringtone entry also needs a phone radio.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                // Track info is offered only when the row's item exists.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneMenu && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        //
        // The group id selects the action and the item id
        // holds the track position.
        //
        boolean didSomething = false;
        // An item id of -1 is passed to the base class rather than treated as a row.
        int pos = item.getItemId();
        if (pos != -1) {
            switch(item.getGroupId()) {
            case 1:
                if (showRingtoneMenu) {
                    // Without write-settings rights the user is first sent to the system screen;
                    // the request resumes in onActivityResult and then goes through
                    // requestSoundPermission.
                    if (canWriteSettings()) {
                        requestSoundPermission(1, pos);
                    } else {
                        requestWriteSettingsPermission(1, pos);
                    }
                }
                break;
                
            case 2:
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, pos);
                    } else {
                        requestWriteSettingsPermission(2, pos);
                    }
                }
                break;
                
            case 3:
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, pos);
                    } else {
                        requestWriteSettingsPermission(3, pos);
                    }
                }
                break;
                
            case 4:
                if (showShareMenu) {
                    String message = null;
                    Intent i = null;
                    if (playlist != null) {
                        AudioItem curItem = playlist.getItem(pos);
                        if (curItem != null) {
                            // describeTrack returns "" only for an item with neither title nor
                            // URI, and that case falls back to the app name.
                            message = describeTrack(curItem);
                            if (message.length() == 0) {
                                String title = ActivityUtils.getAppName(this, defaultTitleId);
                                message = getString(R.string.listening_to, title);
                            }
                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (i != null) {
                        startActivity(i);
                    }
                }
                break;
                
            case 6:
                if (playlist != null) {
                    final AudioItem trackInfoItem = playlist.getItem(pos);
                    if (trackInfoItem != null) {
                        trackInfoItem.type.isLiveStream();
                        // onPrepareDialog for the progress dialog reads gettingTrackItem and
                        // starts the fetch.
                        gettingTrackItem = trackInfoItem;
                        showDialog(PROGRESS_DIALOG_ID3);
                    }
                }
                break;

            // 11 downloads and plays when ready, 12 only downloads. Without a bound cache service
            // the same request is sent as a DOWNLOAD intent with the AUTOPLAY extra.
            case 11:
                // Download and play.
                if (playlist != null) {
                    final AudioItem cacheItem = playlist.getItem(pos);
                    // Live streams and non-cacheable items are not downloaded.
                    if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            boolean playOnAvailable = true;
                            audioCacheService.downloadFile(cacheItem.uri, false, playOnAvailable);
                        } else {
                            Intent i = new Intent("com.welviro.ringtonesmotorola.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.welviro.ringtonesmotorola.extra.FROM_URI", cacheItem.uri);
                            i.putExtra("com.welviro.ringtonesmotorola.extra.AUTOPLAY", true);
                            startService(i);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12:
                // Download only.
                if (playlist != null) {
                    final AudioItem cacheItem = playlist.getItem(pos);
                    if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            boolean playOnAvailable = false;
                            audioCacheService.downloadFile(cacheItem.uri, false, playOnAvailable);
                        } else {
                            Intent i = new Intent("com.welviro.ringtonesmotorola.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.welviro.ringtonesmotorola.extra.FROM_URI", cacheItem.uri);
                            i.putExtra("com.welviro.ringtonesmotorola.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }
                break;
                
            // Cancelling a download needs the bound cache service; there is no intent fallback.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    final AudioItem resetItem = playlist.getItem(pos);
                    if (resetItem != null) {
                        audioCacheService.cancelDownload(resetItem.uri);
                    }
                }
                break;
                
            // 14 and 15 both call playTrack with the row.
            case 14:
                // Play cached.
                playTrack(pos);
                getEventName();
                getActivityTitleForAnalytics();
                break;
                
            case 15:
                // Play stream.
                playTrack(pos);
                getEventName();
                getActivityTitleForAnalytics();
                break;
                
            // 16 pauses and 17 stops, but only when the row is the current track of the list the
            // service is playing.
            case 16:
                if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                        (playlist.isCurrentIndex(pos))) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;
                
            case 17:
                if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                        (playlist.isCurrentIndex(pos))) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;
            case 18:
                //
                // Reset the track to zero position.
                if (audioService != null && playlist != null) {
                    // 18 rewinds: the playing row seeks to 0 and its cached progress is reset;
                    // another row only has its cached progress reset, which needs the cache
                    // service.
                    didSomething = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                        (playlist.isCurrentIndex(pos))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(pos), 0);
                        }
                        didSomething = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(pos), 0);
                        didSomething = true;
                    }
                    
                    if (didSomething) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
                
            // 19 deletes the cached file, through the bound service or a DELETE intent.
            case 19:
                if (playlist != null) {
                    final AudioItem deleteItem = playlist.getItem(pos);
                    if (deleteItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(deleteItem.uri);
                        } else {
                            Intent i = new Intent("com.welviro.ringtonesmotorola.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.welviro.ringtonesmotorola.extra.FROM_URI", deleteItem.uri);
                            startService(i);
                        }
                    }
                }
                break;
                
            default:
                return super.onContextItemSelected(item);
            }
            // Any handled group returns true, whether or not its guards let the action run.
            didSomething = true;
        } else {
            didSomething = super.onContextItemSelected(item);
        }
        return didSomething;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items not marked handled here also reach the base class.
        boolean didSomething = false;
        switch(item.getItemId()) {
        case R.id.refresh:
            // Refresh saves the scroll state, asks the manager to rebuild the list from resources
            // and shows the spinner until a PLAYLIST_EXPANDED or ERROR broadcast arrives.
            savePlaylistState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            didSomething = true;
            break;
        
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            didSomething = true;
            break;
            
        // The shuffle entries show no toast and report false, so the base class also sees them.
        case R.id.shuffle_mode_on:
            // Shuffle the playlist.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
            
        case R.id.shuffle_mode_off:
            // Play the playlist in order.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
            
        // The repeat entries act only when a list exists.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                didSomething = true;
            }
            break;
            
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                didSomething = true;
            }
            break;
            
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                didSomething = true;
            }
            break;
            
        case R.id.share:
            String message = "";
            // With a prepared service the text is its now-playing line, plus the URI for remote
            // items, for example listening_to("Song") + " " + uri; otherwise the list's current
            // item is described.
            if (audioService != null && audioService.isPrepared()) {
                // Send the text of the track that is currently playing.
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)) ) {
                    message = getString(R.string.listening_to, title);
                }
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null && item2.isRemote()) {
                    if (message.length() > 0) {
                        message = message + " ";
                    }
                    message = message + item2.uri;
                }
                
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                message = describeTrack(playlist.getCurrentItem());
            }

            // Empty text falls back to the app name so an empty message is not sent.
            if (message.length() == 0) {
                String title = ActivityUtils.getAppName(this, defaultTitleId);
                message = getString(R.string.listening_to, title);
            }
            
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(i);
            
            didSomething = true;
            break;
            
        case R.id.stop:
            if (audioService != null) {
                Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(service);
            }
            didSomething = true;
            break;

        default:
            break;
        }
        
        return didSomething || super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults)
    {
        // Each storage request code maps to its sound type; a denial does nothing. The pending
        // request is cleared afterwards for every code, including those passed to the base class.
        switch (requestCode) {
            case MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Do the file write.
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);

                }
                break;
                
            case MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Do the file write.
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);

                }
                break;
                
            case MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Do the file write.
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);

                }
                break;
                
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result so a stale position cannot be used by a later grant.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Return from the system write-settings screen: with the right granted and a request
        // pending, continue with the storage step; otherwise drop the request.
        if (requestCode == MY_PERMISSIONS_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both values must still be set; a request cleared by a dialog cancel does not
                // resume.
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    // Do the file write.
                    requestSoundPermission(pendingRequestCode, pendingRequestArg);
                }

            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*
     ******************************************************************************
     * Private methods
     ******************************************************************************
     */

    private String describeTrack(AudioItem trackItem) {
        // This is the audio list description string.
        String title = "";
        
        // Builds the shared text. For example, title "Song", artist "A" and year "1999" give "Song
        // (A, 1999)". A linked item also gets " " plus its filename. Without a title only the
        // filename is used, and only non-empty text is wrapped in the listening_to string.
        if (trackItem != null) {
            title = trackItem.title;
            // A missing title falls back to the URI, and in that case no artist details or link
            // are added.
            if (title == null || title.length() <= 0) {
                // If the title is null or empty, then use the filename
                // or URL.
                if ( trackItem.uri != null && trackItem.uri.length() > 0 ) {
                    title = trackItem.uri;
                } else {
                    // It's null or empty.
                    title = "";
                }
            } else {
                // The title is present.
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                
                // Separators appear only between present fields: artist and year without album
                // give "(A, 1999)", album alone gives "(B)".
                if (hasArtist || hasAlbum || hasYear) {
                    //
                    // Append the artist, album and year fields that are
                    // present to the end of the title.
                    title += " (";
                    
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                        
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                        
                    } else if (hasYear) {
                        title += year;
                    }
                    
                    title += ")";
                }
                
                // Remote items get their URI appended; local items do not.
                if (trackItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += trackItem.uri;
                }
            }
        }
        
        // Wrapping happens here, so callers get either the full listening_to sentence or "".
        title = (title.length() > 0) ? getString(R.string.listening_to, title) : "";
        return title;
    }

    //
    // Requests permission to write to external storage and sets the
    // sound once it is granted.
    private void requestSoundPermission(int requestCode, int requestArg) {
        // The request is recorded first so the asynchronous permission answer can find it. With
        // storage permission already granted the sound is set at once and the request cleared;
        // otherwise the system prompt, optionally preceded by an explanation dialog, takes over.
        pendingRequestCode = requestCode;
        pendingRequestArg = requestArg;
        
        if (ContextCompat.checkSelfPermission 
                (this, 
                 android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != 
                     PackageManager.PERMISSION_GRANTED) {
            //
            // Permission is not granted.
            // Should we show an explanation?
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, 
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale) {
                //
                // Show an explanation to the user asynchronously.
                // After the user sees the explanation, request
                // the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            switch (id) {
                                
                            case DialogInterface.BUTTON_POSITIVE:
                                // The code is read from the field because the dialog fires later;
                                // it equals requestCode unless another request replaced it
                                // meanwhile.
                                ActivityCompat.requestPermissions
                                    (Audio275512.this, 
                                     new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                     pendingRequestCode);
                                break;
                                
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                        }
                    });
                
            } else {
                //
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions
                    (this, 
                     new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                     requestCode);
            }
           
        } else {
            // Permission has already been granted by the user
            // and can go straight to setting the sound.
            switch(requestCode) {
                case MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE1:
                    setAsSound(requestArg, RingtoneManager.TYPE_RINGTONE);
                    break;
                    
                case MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE2:
                    setAsSound(requestArg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                    
                case MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE3:
                    setAsSound(requestArg, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Only the file name and age limit are sent; the receiver reads the loaded list back from the
     * manager's static slot.
     */
    private void loadPlaylistFile(long maxAgeMilli) {
        //
        // Ask the playlist manager to load the saved playlist.
        // The result is broadcast to the PlaylistManagerReceiver.
        //
        Intent intent = new Intent("com.welviro.ringtonesmotorola.Audio275512.PlaylistManager.action.LOAD", null, this, Audio275512_PlaylistManager.class);
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILE);
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilli);
        startService(intent);
    }

    /**
     * The same listener serves both buttons, so it must switch on the button id; back or an
     * outside touch goes to cancelListener.
     */
    private void showConfirmDialog(
            String string,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener
            ) {

        new AlertDialog.Builder(this)
            .setMessage(string)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }
    
     /**
      * true asks for the pause button, but it is shown only while the service plays this list;
      * false always shows play. Example: true while the service plays a different list still shows
      * play.
      */
     private void updatePlayPauseButtons(boolean buttonToShow) {
         boolean playerIsRunning = false;
         if (buttonToShow) {
             playerIsRunning = isPlayingCurrentPlaylist();
         }
         //
         // Update and show the play/pause buttons.
         if (playButton == null) {
             playButton = (ImageButton) findViewById(R.id.play);
         }
         if (playButton != null) {
             //
             //  The pause button shows only when the media
             //  player is running /and/ playing the current playlist.
             if (playerIsRunning) {
                 playButton.setVisibility(View.GONE);
             } else {
                 playButton.setVisibility(View.VISIBLE);
             }
         }
         if (pauseButton == null) {
             pauseButton = (ImageButton) findViewById(R.id.pause);
         }
         if (pauseButton != null) {
             if (playerIsRunning) {
                 pauseButton.setVisibility(View.VISIBLE);
             } else {
                 pauseButton.setVisibility(View.GONE);
             }
         }
     }
    
    /**
     * On API 23 and later the answer comes from Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean greaterThanM = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

        boolean result = true;
        if (greaterThanM) {
            if (Settings.System.canWrite(this)) {
                result = true;
            } else {
                result = false;
            }
        } else {
            //
            // Below Marshmallow the permission is granted at
            // installation time.
            result = true;
        }
        return result;
    }
    
    /**
     * Stores the request, then asks whether to open the system write-settings screen; the answer
     * returns in onActivityResult with MY_PERMISSIONS_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int requestArg)
    {
        String alertMessage = getString(R.string.write_settings_permission_request);
        pendingRequestCode = requestCode;
        pendingRequestArg = requestArg;
        showConfirmDialog(alertMessage, 
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {

                    switch (id) {
                        
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the page for this app's own package.
                        intent.setData(Uri.parse("package:com.welviro.ringtonesmotorola"));
                        startActivityForResult(intent, MY_PERMISSIONS_WRITE_SETTINGS);
                        break;
                        
                    // The negative button falls through to default, so both clear the pending
                    // request.
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Do nothing.
                    default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }
            });
    }
    
    /**
     * Looks the label up once and caches it; a missing view is ignored.
     */
    private void setTotalTime(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }
    
    /**
     * Preferences hold the mode name, defaulting to SEQUENTIAL; valueOf throws
     * IllegalArgumentException if the stored name is not a constant. The playlist and service
     * fallbacks apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(AUDIO_ACTIVITY_NAME, MODE_PRIVATE);
        if (prefs != null) {
            String value = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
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
     * Same lookup as the shuffle mode, with OFF as the default name.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(AUDIO_ACTIVITY_NAME, MODE_PRIVATE);
        if (prefs != null) {
            String value = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(value);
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
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports false.
     */
    private boolean hasPhoneService() {
        TelephonyManager teleMan;
        
        boolean hasPhoneService = true;
        teleMan = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (teleMan != null) {
            if (teleMan.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                //
                // Doesn't have a phone, e.g. a tablet or other wifi-only device.
                hasPhoneService = false;
            }
        }
        return hasPhoneService;
    }

    /**
     * Expanding the refresh item's action view shows the spinner; without the item the request is
     * remembered for onCreateOptionsMenu.
     */
    private void startRefreshSpinner()
    {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            // Start it once the menu is created.
            refreshSpinning = true;
        }
    }
    
    private void stopRefreshSpinner()
    {
        if (refreshItem != null) MenuItemCompat.collapseActionView(refreshItem);
        refreshSpinning = false;
    }

    /**
     * statusText is updated even when the view is missing, so the title still reaches the saved
     * state.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The current list goes into the manager's static slot before the SAVE intent, since the
     * intent carries only the file name.
     */
    private void savePlaylist()
    {
        //
        // Save the playlist to the file indicated by AUDIO_PLAYLIST_FILE.
        Intent intent = new Intent("com.welviro.ringtonesmotorola.Audio275512.PlaylistManager.action.SAVE", null, this, Audio275512_PlaylistManager.class);
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILE);
        Audio275512_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * A list built from the id, load mode, modes and class name is put in the static slot; the
     * intent carries the resource ids of the track arrays and asks the manager to save after
     * expanding.
     */
    private void expandPlaylist()
    {
        //
        // Expand the list, parsing the data in string arrays
        // maintained in the resource file.  The result is
        // broadcast to the PlaylistManagerReceiver.
        //
        Intent intent = new Intent("com.welviro.ringtonesmotorola.Audio275512.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio275512_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio275512/playlist_759630_417767_275512";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.className = getClass().getName();
        Audio275512_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILES_RES_ID", R.array.Audio275512_track_files);
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio275512_track_titles);
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio275512_track_descriptions);
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio275512_track_types);
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILE);
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the row
     * savePlaylistState stored and tries the pending auto-play.
     */
    private void refreshList()
    {
        if (recycler != null) {
            if (recycler.getAdapter() == null) {
                recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio275512));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the list position.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            //
            // Auto play the first track when the service is idle
            // or paused on another list.
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Same rule as in onServiceConnected: play track 0 when the service is stopped, or
                // paused on another list.
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    //
    // Hands the loaded playlist to the audio service, keeping the
    // service's current track when it plays the same list.
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        // A service playing an unrelated list is left untouched. When its list isSameAs the new
        // one, the new list takes the service's current track: by the service list's index, else
        // by item equality, else by URI.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                if (!audioServicePlaylist.matches((Object) playlist)) {
                    if (!audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int servicePlaylistTrack = audioServicePlaylist.getCurrentIndex();
                    // Index -1, or an index whose item differs from the item actually playing, is
                    // stale, so the playing item is searched in the new list. Example: service
                    // index 4 with the playing item at 2 in the new list gives 2.
                    if (servicePlaylistTrack == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(servicePlaylistTrack), audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            servicePlaylistTrack = newPlaylist.indexOf(serviceTrack);
                            if (servicePlaylistTrack == -1) {
                                // Try to match the item filename.
                                servicePlaylistTrack = newPlaylist.indexOfUri(serviceTrack.uri);
                            }
                        } else {
                            servicePlaylistTrack = -1;
                        }
                    }

                    // A track not found (-1) leaves the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(servicePlaylistTrack)) {
                        newPlaylist.setCurrentIndex(servicePlaylistTrack);
                    }
                }
                // The player state is copied so savePlaylistState records it with the list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * False without a cache service or with an empty name; otherwise asks the service for the file
     * path and checks the file system.
     */
    private boolean cachedFileExists(String filename)
    {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }
    
    /**
     * Moves the list to the track, then hands the whole list to the service and starts it at that
     * index. A null adapter item or no service means no intent is sent.
     */
    private void playTrack(int track)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem trackItem = null;
        if (adapter != null) {
            trackItem = (AudioItem) adapter.getItem(track);
        }
        
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.welviro.ringtonesmotorola.extra.TRACK_INDEX", track);
            startService(i);
            //
            // Clearing trackTitleView lets updateSeekBar()
            // refresh the title.
            trackTitleView = null;
            // When not yet bound, the play intent doubles as the bind intent; once bound, the
            // controls refresh at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(i, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * The bar is found again on each call and stays disabled unless the service plays this list.
     * When prepared it gets the duration as max, the position and both labels, the title if the
     * view was dropped, and the one-second updater while playing.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist() ) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // Max and progress share the units of getDuration and getPosition, which
                    // TimeFormatter turns into labels.
                    seekBar.setMax(audioService.getDuration());
                    //
                    // Update the track title when associating ourselves
                    // with the audio service.
                    if (trackTitleView == null) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    //
                    // Update the current time.
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    //
                    // Update the total time.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on each call; only user drags seek, and only while
                // this list plays, but the label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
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

                // Passing isPlaying shows pause only while the service is actually playing this
                // list.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }
    
    /**
     * Stores the first fully visible row, with -1 (no rows) saved as 0, plus the list's player
     * state and current index in this activity's private preferences; commit writes synchronously
     * before returning.
     */
    private void savePlaylistState() {
        int firstVisibleItem = 0;
        if (layoutManager != null) {
            firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // Handle the special case of zero items.
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        String status = playlist.playerState.name();
                        int track = playlist.getCurrentIndex();
                        editor.putString("playerState", status);
                        editor.putInt("currentTrack", track);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * SHUFFLE colors the icon with normalColor; any other mode resets the icon and uses tintColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            //
            // Color the indicator to indicate the shuffle mode of the playlist.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
            } else {
                // No shuffle, use the tint color.
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }
    
    /**
     * ONE_TRACK uses the single-repeat icon; ALL_TRACKS and OFF share the plain icon and are told
     * apart by color, normalColor when repeating and tintColor when off.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                // No repeat, just show the color tint.
                view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                // No repeat, just show the color tint.
                view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    
    /**
     * True only with both a service and a list, when the service's list isSameAs this one. It
     * reflects ownership of the list, not whether audio is playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlayingCurrentPlaylist = false;
        if (audioService != null && playlist != null) {
            if (playlist.isSameAs(audioService.getPlaylist())) {
                isPlayingCurrentPlaylist = true;
            }
        }
        return isPlayingCurrentPlaylist;
    }

    /**
     * Applies the mode to both lists and stores its name for getSavedShuffleMode. Turning shuffle
     * on shuffles the local list first; the service's list is shuffled only when hasSameOrder
     * reports an order different from the local list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean hasPlaylist = (playlist != null);
                if (hasPlaylist) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences(AUDIO_ACTIVITY_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /*
     * Set the repeat mode of the service and of the playlist, update
     * the mode indicator view, save the mode to preferences and show
     * the message if it is not empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences(AUDIO_ACTIVITY_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0) showToast(message);
    }

    /*
     * Show the message in a single reused toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Reusing one toast lets a new message replace the one shown instead of queueing
            // behind it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the fixed "material" key.
        return navHelper.isReachable(this, "material");
    }

    private void setCurrentTime(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }
    
    /**
     * Needs mounted external storage, a list, a valid index and a non-stream item; a ringtone also
     * needs a phone radio. SetRingtoneService does the work, given the item, the list folder and
     * the RingtoneManager type.
     */
    private void setAsSound(int track, int soundType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            AudioItem audioItem = null;
            if (playlist != null) {
                 if (playlist.isValidIndex(track)) {
                     audioItem = playlist.getItem(track);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String name = getSoundTypeName(soundType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, name), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("com.welviro.ringtonesmotorola.SetRingtoneService.AUDIO_ITEM", audioItem);
                            i.putExtra("com.welviro.ringtonesmotorola.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            i.putExtra("com.welviro.ringtonesmotorola.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(i);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         
        } else {
            //
            // Cannot save the file to external storage!
            String name = getSoundTypeName(soundType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, name), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Only the three RingtoneManager types used here are named; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String name;
        switch(soundType) {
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
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }
    
    /**
     * Lower-cases the "Audio" prefix, giving "audio_event".
     */
    private static String getEventName() {
        String eventPrefix = "Audio";
        eventPrefix = eventPrefix.toLowerCase();
        return eventPrefix + "_event";
    }
}
