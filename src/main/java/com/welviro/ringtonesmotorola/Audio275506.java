/*
 * Drives a screen that lists one fixed set of audio tracks above a control bar, and connects that
 * list to a bound playback service, a cache service and a playlist manager service. onCreate
 * either builds the playlist straight from resource arrays or asks the playlist manager to load or
 * expand it; PlaylistManagerReceiver later swaps the result into the playlist field, reconciles it
 * with the playback service and redraws the RecyclerView. Control bar buttons, list taps and the
 * per-track context menu become intents to the playback, cache or set-ringtone services, while
 * broadcasts from the playback service drive the title, seek bar, play/pause buttons and the
 * blinking paused time. onStart binds the playback service and registers the three receivers, and
 * onStop saves state, unbinds and unregisters them, so the UI follows playback only between those
 * two calls. Ringtone, notification and alarm requests pass through a two-step permission flow
 * that keeps its progress in pendingType and pendingMode.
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

import java.io.File;
import java.io.IOException;

/**
 * Serves as the control bar's click listener and as both listeners given to each PlaylistAdapter
 * built in refreshList, so list taps arrive in onTrackSelected and context-menu creation in
 * onCreateTrackMenu.
 */
public class Audio275506 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    private static boolean firstRunFlag = true;

    /**
     * Shared by all instances; isParentReachable asks it whether a parent screen can be reached,
     * passing this activity and the fixed key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means not yet resolved; onCreate fills it from ActivityUtils.getAppNameResId, and both
     * share fallbacks pass it to ActivityUtils.getAppName to put the app's name into the
     * listening_to text.
     */
    int themeIndex = -1;

    // Pending permission request code and track position
    private int pendingType = -1;
    /**
     * pendingType holds the context-menu group of a waiting set request (1 ringtone, 2
     * notification, 3 alarm) and pendingMode the track position; -1 in either means nothing waits.
     * They carry the request across the asynchronous settings and permission steps, are saved as
     * PendingRequestCode and PendingItemIndex, and go back to -1 once the request runs or is
     * refused.
     */
    private int pendingMode = -1;

    // Streaming or downloading
    private PlayerType playerType = PlayerType.STREAM;

    // Status info
    private String statusText;

    // Toolbar colors
    private int primaryColor = 0xdfffffff;
    /**
     * Both start at the same fixed value and are replaced in applyToolbarColors; primaryColor
     * tints the transport buttons, the texts and the active shuffle and repeat states, accentColor
     * the inactive ones.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Holds the last toolbar color other than -1 reported by onToolbarSwatchReady, which also
     * applies it as the control bar background.
     */
    private int toolbarColor;

    // Audio playback
    private boolean serviceBound = false;
    /**
     * Set before each bindService call so onStart does not bind a second time while a connection
     * is still pending; onStop unbinds when either flag is set and then clears both.
     */
    private boolean bindRequested = false;

    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy; it keeps its value
     * after onServiceDisconnected, so most callers test it for null rather than reading
     * serviceBound.
     */
    private AudioService audioService;
    /**
     * The three receivers are created and registered in onStart only while their field is null,
     * and onStop unregisters them and nulls the fields, so each is registered at most once per
     * start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // User interface
    protected RecyclerView recyclerView;
    /**
     * Used to restore the saved scroll position in refreshList and to read the first fully visible
     * row in savePlaybackState.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The play and pause buttons are looked up lazily and shown alternately by
     * updatePlayPauseButtons, so after each update one is visible and the other gone.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * seekBar is dropped in onStop and looked up again by updateSeekBar and refreshProgressUi, so
     * code that can run while stopped has to tolerate null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Set to null in playTrackAt and onStop; updateSeekBar takes a null view as the signal to
     * fetch the title again from the service's now-playing text.
     */
    private TextView trackTitleView;
    /**
     * One Toast is created on first use by showToast and then reused, so a new shuffle or repeat
     * message replaces the text of the previous one instead of queuing behind it.
     */
    private Toast toast = null;

    // Context menu
    private boolean ringtoneMenuEnabled = true;
    /**
     * Read both when the context menu is built and when a choice is handled; the ringtone entry
     * additionally needs hasPhoneService to be true.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    // Options menu
    private boolean shareActionEnabled = true;
    /**
     * Non-null only when onCreateOptionsMenu kept the refresh item; the refresh animation methods
     * act on it directly and otherwise fall back to the startProgressWhenReady flag.
     */
    private MenuItem refreshMenuItem;

    // Data
    private Playlist playlist;

    // Playlist manager
    private boolean playlistExpandable;
    /**
     * True only when onCreate ran without saved state; it lets the first moment that both a
     * playlist and a connected service exist start track 0, in onServiceConnected or refreshList,
     * and is then cleared.
     */
    private boolean firstLoad;
    private boolean retainingConfig;

    // Progress animation
    private boolean startProgressWhenReady;
    /**
     * startProgressWhenReady records a refresh animation requested before the menu existed;
     * needRefreshAction decides whether the refresh item stays in the menu. Both survive
     * recreation through the saved state.
     */
    private boolean needRefreshAction;

    // Track information
    boolean showingTrackInfo;
    /**
     * The inflated info dialog layout; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset into trackInfoScrollY.
     */
    private View trackInfoView;
    /**
     * trackInfoScrollY and the strings below are the contents of the info dialog: they are written
     * before showDialog(2), read by onPrepareDialog, and saved and restored across recreation
     * under the TrackInfo keys.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; set before showDialog(3) so onPrepareDialog can start
     * the fetch, cleared when a result arrives or the fetch is cancelled, and saved as
     * GettingTrackInfo so a recreated activity can fetch it again.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose Shoutcast fetch reported an error; isNewBadHtml compares
     * against it so that stream is not fetched again. volatile makes a write from the error
     * callback visible to later reads on any thread.
     */
    volatile String lastBadHtml;

    // Blinking current time
    private boolean blinkVisible = false;

    // Handler
    private final Handler handler = new Handler();

    // Window
    private int lastRotation = -1;

    /**
     * Binding callbacks for the playback service. On connect it reconciles the service's playlist
     * with this screen's, restores the seek bar and indicators, and may start the first track.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance is read from the binder's serviceRef; serviceBound then lets
            // playTrackAt skip a new bind.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Restore state
            updateSeekBar();
            // A service that is already paused when the screen connects shows the blinking time
            // straight away instead of waiting for the next state broadcast.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                // Start the blink animation
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // Three outcomes: a service with no or an empty playlist receives ours at start
                // index 0 with autoplay off; a service holding an equal playlist keeps its own
                // instance, which this screen adopts so the list shows the service's current track
                // and state; a service holding some other playlist is left alone and keeps it.
                if ((serviceList == null) || (serviceList.size() == 0)) {
                    // Service has no playlist, so use ours
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Compare the service list to our requested/loaded list
                    if (playlist.isSameAs(serviceList)) {
                        // Same playlist, so use the service's one
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Refresh the list with the service's playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // Play the first track on first load
                if (firstLoad) {
                    // Track 0 starts only if the service is stopped, or paused on a playlist other
                    // than ours. For example, returning while the service is paused on this same
                    // playlist leaves it paused, and a service that is playing anything is not
                    // interrupted.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrackAt(0);
                    }
                    // Cleared even when nothing was started, so later connections in the same
                    // activity do not autoplay.
                    firstLoad = false;
                }
            }

            // Update indicators
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value, and onStop still
            // unbinds because bindRequested remains set.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheBinding cacheBinding;
    private CacheSyncTask cacheSyncTask;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Asks the cache service for this screen's own cache file name as soon as the
            // connection exists.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.requestCacheFile("Audio275506_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Drops the binding record together with the bound flag when the cache service goes
            // away.
            cacheBinding = null;
        }
    };

    // Blink current time TextView while paused
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips currentTimeView between visible and hidden; blinkVisible holds the
            // state to apply next, so the first tick hides the time while the flag is false.
            // onStop and the non-paused states stop the timer and force the view visible so it is
            // not left hidden.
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

    /**
     * Polls the service once a second while it plays: it copies the position into the seek bar and
     * time text, and reposts itself on the seek bar only while isPlaying holds, so the loop ends
     * by itself after pause or stop. A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    // Schedule the next update if playing
                    if (audioService.isPlaying()) {
                        // postDelayed on the seek bar runs the next tick on the UI thread 1000 ms
                        // later; updateSeekBar is the other place that starts this loop.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio275506_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Resets the seek bar and elapsed time to zero, looking the seek bar up again if onStop
     * dropped it; the Stopped broadcast uses it.
     */
    private void refreshProgressUi() {
        // Update progress
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Shows the playlist field in the list: the first call creates a PlaylistAdapter with this
     * activity as its listeners, later calls swap the playlist into the existing adapter. It then
     * scrolls to the row saved by savePlaybackState and, on the first load, may start playback.
     * Nothing happens while recyclerView is null.
     */
    private void refreshList() {
        // Refresh the list
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio275506));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scroll to saved index
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                // listIndex is the first fully visible row written by savePlaybackState; 0 is used
                // when nothing was saved yet.
                int index = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // If the playlist was loaded and nothing was playing, start playing it
            if (firstLoad && (playlist != null) && (audioService != null)) {
                // Check if services' playlist is the same as ours
                final boolean playlistIsSame = playlist.isSameAs(audioService.getPlaylist());

                // Start playback if idle, or if paused on a different playlist
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsSame)) {
                    // Same rule as in onServiceConnected: with the service stopped, or paused on
                    // another playlist, track 0 starts. Whichever of the two runs first with both
                    // a playlist and a service clears firstLoad, so these paths start playback at
                    // most once.
                    playTrackAt(0);
                }

                // We're done
                firstLoad = false;
            }
        }
    }

    /**
     * Asks the playlist manager to expand the track list from resource arrays. The playlist to
     * build, carrying the stored shuffle and repeat modes, is handed over through a static setter
     * before the service starts; the outcome arrives as PLAYLIST_EXPANDED, or an ERROR broadcast
     * with status ERROR_EXPANDING, and either stops the refresh animation started here.
     */
    private void expandPlaylist() {
        // Create intent
        Intent intent = new Intent("com.welviro.ringtonesmotorola.Audio275506.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio275506_PlaylistManager.class);

        // Set up playlist parameters
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio275506/playlist_759630_417767_275506";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = this.getClass().getName();
        Audio275506_PlaylistManager.setLoadedPlaylist(builder.build());

        // Set up intent
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILES_RES_ID",             R.array.Audio275506_track_files);
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.TITLES_RES_ID",            R.array.Audio275506_track_titles);
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.DESCRIPTIONS_RES_ID",      R.array.Audio275506_track_descriptions);
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.TRACK_TYPES_RES_ID",       R.array.Audio275506_track_types);
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME",                 "Audio275506_playlist.json");
        // The same JSON file name is used by startPlaylistLoad and savePlaylist, so all three
        // requests refer to one stored playlist, and SAVE_AFTER_EXPANDING asks for the expanded
        // result to be stored there.
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.SAVE_AFTER_EXPANDING",     true);

        // Start the service
        startService(intent);

        // Set up refresh animation
        startRefreshAnimation();
    }

    /**
     * Asks the playlist manager to read the stored playlist file, passing maxAgeMillis in the
     * MAX_AGE_MILLISECS extra. The answer comes back as PLAYLIST_LOADED, which installs the
     * playlist, or PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        // Create intent
        Intent intent = new Intent("com.welviro.ringtonesmotorola.Audio275506.PlaylistManager.action.LOAD", null,
                this, Audio275506_PlaylistManager.class);
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", "Audio275506_playlist.json");
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        // Start the service
        startService(intent);
    }

    /**
     * Hands the current playlist to the manager through the same static setter used by
     * expandPlaylist, then sends the SAVE action; onStop and a completed load call it.
     */
    private void savePlaylist() {
        // Create intent
        Intent intent = new Intent("com.welviro.ringtonesmotorola.Audio275506.PlaylistManager.action.SAVE", null,
                this, Audio275506_PlaylistManager.class);
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", "Audio275506_playlist.json");

        // Start the service
        Audio275506_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Records where the user is: the first fully visible row as listIndex and, with a playlist,
     * its player state name and current index. These go to this activity's own preferences, not
     * the AudioActivity file that holds shuffle and repeat. Runs from onPause and before a manual
     * refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully on screen, such
            // as with an empty list, so 0 is stored instead.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored by the time it
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Selects a track and asks the playback service to play it. The index is stored in the
     * playlist first, so the row is highlighted even when the method then returns early because
     * the adapter has no item there or no service is connected yet.
     */
    private void playTrackAt(final int index) {
        // Highlight the clicked track
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Get the clicked item
        final PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = (listAdapter != null) ? (AudioItem) listAdapter.getItem(index) : null;
        if ((item == null) || (audioService == null)) {
            return;
        }

        // Start the service
        audioService.setPlaylist(playlist);
        // The whole playlist goes to the service on each play, with autoplay off; the chosen track
        // travels as TRACK_INDEX, so tapping row 3 sends TRACK_INDEX 3.
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.welviro.ringtonesmotorola.extra.TRACK_INDEX", index);
        startService(intent);

        // Invalidate track title so playback service can supply it and cause UI refresh
        trackTitleView = null;

        // (Re)bind
        if (!serviceBound) {
            bindRequested = true;
            // The play intent itself is used for binding. When already bound, the seek bar is
            // refreshed at once, and because trackTitleView was just nulled that refresh also
            // re-reads the title from the service.
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        } else {
            // UI may not be up-to-date, so update it
            updateSeekBar();
        }
    }

    /**
     * Validates a set request and hands it to SetRingtoneService. index is a playlist position and
     * type one of the RingtoneManager ringtone, notification or alarm types. Each failed check
     * shows a long toast and returns, in this order: no mounted external storage, no playlist, an
     * invalid position, a live stream, and a ringtone on a device without phone service.
     */
    private void startSetRingtone(int index, int type) {
        // Check if external storage is available
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // getTypeLabel names the sound type in the message; it throws for other types, and
            // every caller shown passes one of the three supported ones.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Ensure that we have a playlist
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Get the selected item
        AudioItem selectedItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (selectedItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Prevent setting a live stream as a ringtone
        if (selectedItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Check if we can set the ringtone
        if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Start the service
        Intent intent = new Intent(this, SetRingtoneService.class);
        // The item, the playlist's folder and the type go in extras; SetRingtoneReceiver is
        // registered for that service's RINGTONE_SET and ERROR actions.
        intent.putExtra("com.welviro.ringtonesmotorola.SetRingtoneService.AUDIO_ITEM", selectedItem);
        intent.putExtra("com.welviro.ringtonesmotorola.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.welviro.ringtonesmotorola.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    @Override
    public final void onTrackSelected(int index) {
        // Negative positions, such as RecyclerView's -1 for a row that is no longer bound, are
        // ignored.
        if (index >= 0) {
            // Play the selected track
            playTrackAt(index);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the per-track context menu. Each item's id is the track position and its group is the
     * action, so onContextItemSelected recovers both; track info is offered only for an existing
     * item, and the ringtone entry also needs phone service.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        // Check the index
        if ((playlist == null) || !playlist.isValidIndex(position)) {
            return;
        }

        // Get the selected item
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Set ringtone menu appears only on devices with phone service
        if (ringtoneMenuEnabled && hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        // Set notification sound
        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        // Set alarm sound
        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        // Share
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches a context-menu choice by group id, with the item id as track position. Groups 1
     * to 3 start a set request, 4 shares, 6 shows track info, 11 to 13 drive caching, 14 to 18
     * control playback and 19 deletes a cached file; other groups go to the superclass. Handled
     * groups return true even when a check inside skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int position = menuItem.getItemId();
        // -1 cannot be a track position, so such items go straight to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        // Handle the menu item based on its group
        switch (menuItem.getGroupId()) {
            case 1: // Ringtone
                if (ringtoneMenuEnabled) {
                    // Two steps: without write access to system settings the user is first sent to
                    // grant it, and onActivityResult resumes with the storage permission step;
                    // with access the storage step runs now. The group number doubles as
                    // pendingType and as the permission request code.
                    if (canWriteSettings()) {
                        requestStorageThenSet(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;

            case 2: // Notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;

            case 3: // Alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;

            case 4: // Share
                if (shareMenuEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String text = describeItem(item);
                            // describeItem returns "" for an item with neither title nor URI, and
                            // that case falls back to listening_to with the app's name.
                            if (text.length() == 0) {
                                String themeName = ActivityUtils.getAppName(this, themeIndex);
                                text = getString(R.string.listening_to, themeName);
                            }

                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            case 6: // Track info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // Get the track info in a separate task
                        trackInfoItem = item;
                        // Showing progress dialog 3 is what starts the fetch: onPrepareDialog
                        // reads trackInfoItem, which is set just before.
                        showDialog(3);
                    }
                }
                break;

            // Downloads a cacheable, non-live track and plays it. With the cache service bound the
            // call is direct; otherwise a DOWNLOAD intent with AUTOPLAY true starts the service.
            // The last downloadFile argument is true here and false in group 12, matching the
            // AUTOPLAY extra each one sends.
            case 11: // Stream and cache
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
                        // Start downloading the track
                        if (cacheService != null) {
                            cacheService.downloadFile(item.uri, false, true);
                        } else {
                            Intent downloadIntent = new Intent("com.welviro.ringtonesmotorola.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.welviro.ringtonesmotorola.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.welviro.ringtonesmotorola.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // Same as group 11 but the download does not start playback.
            case 12: // Cache
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
                        // Start downloading the track
                        if (cacheService != null) {
                            cacheService.downloadFile(item.uri, false, false);
                        } else {
                            Intent downloadIntent = new Intent("com.welviro.ringtonesmotorola.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.welviro.ringtonesmotorola.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.welviro.ringtonesmotorola.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it the choice is ignored.
            case 13: // Cancel download
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // Cancel the download
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;

            // Groups 14 and 15 both select the track at the position and play it.
            case 14: // Highlight track and set up to play
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 15: // Highlight track and set up to play
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16: // Pause playback
                // Pause and stop act only when the service holds this playlist and the position is
                // its current track, so choosing them on another row does nothing.
                if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;

            case 17: // Stop playback
                if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;

            // For the service's current track, playback seeks to 0 and the cached progress is
            // reset; for any other row only the cached progress is reset, which needs the bound
            // cache service. The list is redrawn only when something changed.
            case 18: { // Reset track position
                if ((audioService != null) && (playlist != null)) {
                    boolean modified = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        modified = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                            modified = true;
                        }
                    }
                    if (modified) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes through the bound cache service, or by starting it with a DELETE intent when
            // it is not bound.
            case 19:    // Delete cached file
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.welviro.ringtonesmotorola.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.welviro.ringtonesmotorola.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Builds the share text. For example, title "Song", artist "A" and year "1999" give "Song (A,
     * 1999)". A remote item then gets " " and its URI appended. Non-empty text is wrapped in the
     * listening_to string, and empty text is returned as it is.
     */
    private String describeItem(AudioItem audioItem) {
        // info stays "" unless a title or URI is found, and that empty result is what both share
        // callers test for their app-name fallback.
        String info = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                info = title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                // The bracket lists whichever of artist, album and year are present,
                // comma-separated in that order; with none of them the title stands alone.
                if (haveArtist || haveAlbum || haveYear) {
                    info = title + " (";
                    if (haveArtist) {
                        info += artist;
                        if (haveAlbum) {
                            info += ", " + album;
                        }
                        if (haveYear) {
                            info += ", " + year;
                        }
                    } else {
                        // Without an artist: album "B" and year "2001" give "Song (B, 2001)", and
                        // a year alone gives "Song (2001)".
                        if (haveAlbum) {
                            info += album;
                            if (haveYear) {
                                info += ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                info += year;
                            }
                        }
                    }
                    info += ")";
                }

                // Append the URI of remote items
                if (audioItem.isRemote()) {
                    if (info.length() > 0) {
                        info += " ";
                    }
                    info += audioItem.uri;
                }
            } else {
                // No title, so use the URI
                String url = audioItem.uri;
                // With no title a non-empty URI is used as it is and no details are added; with
                // neither, info stays empty.
                if (url != null && url.length() > 0) {
                    info = audioItem.uri;
                }
            }
        }
        return (info.length() > 0) ? getString(R.string.listening_to, info) : "";
    }

    /**
     * Maps a RingtoneManager type to its label string for the error toasts in startSetRingtone.
     */
    private String getTypeLabel(int type) {
        String typeLabel;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;

            default:
                // Any other type, for example RingtoneManager.TYPE_ALL, throws
                // IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeLabel;
    }

    /**
     * Shows a rationale with OK and Cancel. Both buttons use okListener, which tells them apart by
     * its button argument; dismissing by back or an outside touch calls cancelListener instead,
     * and both callers' listeners clear the pending request on refusal.
     */
    private void showPermissionDialog(String reason, DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(reason).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Delivers Shoutcast or empty info for a live stream. The task and item are cleared at once so
     * onSaveInstanceState no longer records a fetch in progress; the dialog work is posted to the
     * handler created with the activity, so it runs on the UI thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Done with the info task
        trackInfoTask = null;
        trackInfoItem = null;

        // Show the track information
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Remove the progress dialog
                    removeDialog(3);

                    // null or the shared empty value, compared by reference, means no stream data:
                    // only the item title is shown and the Shoutcast section stays hidden.
                    if ((info == null) || (info == TrackInfo2.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Title and song title if any
                        String lineBreak = System.getProperty("line.separator");
                        // With a song title, the title becomes "Title", a blank line, then the song title,
                        // using the platform line separator.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineBreak + lineBreak +
                                    info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Shoutcast status
                        String online = (info.status != 0) ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        // A status of 0 counts as offline and any other value as online; the
                        // listener counts and bitrate are formatted into their metadata strings.
                        String current = getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        String peak = getString(R.string.metadata_peak_listeners,
                                info.peakListeners);
                        String max = getString(R.string.metadata_max_listeners,
                                info.maxListeners);
                        String bitRate = getString(R.string.metadata_bitrate,
                                info.bitrate);
                        // Five lines: online status, current and unique listeners, peak,
                        // max, and bitrate.
                        trackInfoShoutcast =
                                online + lineBreak +
                                current + lineBreak +
                                peak + lineBreak +
                                max + lineBreak +
                                bitRate;
                    }
                    // Artist, album and year are cleared so onPrepareDialog hides their rows for
                    // streams; the description always comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Show track's metadata
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog(2), since onPrepareDialog fills
                    // the view only while it is true.
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Hands a freshly loaded or expanded playlist to the playback service while keeping the
     * service's place in it. When the service's old list isSameAs the new one without matching the
     * current playlist, the current track is carried over; when it is a different playlist, the
     * method returns and the service keeps its list. Otherwise the service gets the new list at
     * start index 0, after that list copies the service's player state whenever an old list
     * existed.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldServicePlaylist = audioService.getPlaylist();
            if (oldServicePlaylist != null) {
                Playlist.prepare();
                if (!oldServicePlaylist.matches((Object) playlist)) {
                    if (!oldServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Find the current track in the new playlist
                    int currentTrack = oldServicePlaylist.getCurrentIndex();
                    // The old index is trusted only if its item is still the service's current
                    // item; otherwise the current item is looked up in the new list, first as an
                    // item and then by URI. Example: the playing item's URI is found at 5 in the
                    // new list, so 5 becomes current.
                    if ((currentTrack == -1)
                            || !AudioItem.areSame(oldServicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);

                            // Find track with same URI
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves the new list's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // Set playing mode
                newPlaylist.playerState = audioService.getState();
            }

            // Replace the old playlist
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Request code 50 comes from requestWriteSettings. The result code is not read; access is
     * checked again with canWriteSettings, and if granted the waiting request continues to the
     * storage permission step, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handle according to request code
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    // Perform set operation
                    if ((pendingType != -1) && (pendingMode != -1)) {
                        requestStorageThenSet(pendingType, pendingMode);
                    }
                } else {
                    pendingType = -1;
                    pendingMode = -1;
                }
                break;
            }

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar by view id; a null view maps to -1 and matches nothing. Play, pause
     * and stop need a connected service and do nothing without one.
     */
    @Override
    public void onClick(View v) {
        // Perform control player button action
        final int id = (v != null) ? v.getId() : -1;
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Play resumes at the playlist's current index, or 0 without a playlist, after
                // handing the playlist to the service; PLAYER_TYPE 0 is the same value onStart
                // binds with.
                int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                i.putExtra("com.welviro.ringtonesmotorola.extra.TRACK_INDEX", index);
                i.putExtra("com.welviro.ringtonesmotorola.extra.PLAYER_TYPE", 0);
                startService(i);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else {
            if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else {
                if (id == R.id.stop) {
                    if (audioService != null) {
                        Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                } else {
                    if (id == R.id.prev) {
                        // When the service holds this playlist, previous and next go to the
                        // service; otherwise only the local selection moves and the list is
                        // redrawn, without starting playback. isCurrentPlaylistPlaying also
                        // guarantees audioService is non-null on the service branch.
                        if (isCurrentPlaylistPlaying()) {
                            Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                            startService(i);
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
                    } else {
                        if (id == R.id.next) {
                            if (isCurrentPlaylistPlaying()) {
                                Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                                startService(i);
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
                        } else {
                            if (id == R.id.indicator_shuffle) {
                                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE and any other mode
                                // becomes SEQUENTIAL, each with a confirming toast.
                                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                                } else {
                                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                                }
                            } else {
                                if (id == R.id.indicator_repeat) {
                                    Playlist.RepeatMode repeatMode = getRepeatMode();
                                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
                                    // one step per tap.
                                    switch (repeatMode) {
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
                    }
                }
            }
        }
    }

    /**
     * Builds the options menu, pinning share as an action when enabled and dropping refresh unless
     * the playlist is expandable. A refresh animation requested before the menu existed starts
     * here through startProgressWhenReady.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show share button in the action bar if it's on, otherwise remove it
        if (shareActionEnabled) {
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

        // Set up refresh button
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Update animation state
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Creates the two managed dialogs: 2 is the track info view and 3 the indeterminate progress
     * shown while info is fetched. The framework keeps a created dialog and calls onPrepareDialog
     * before each showing, so removeDialog(3) is used to discard the progress dialog between
     * fetches.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: // Track information
                // Inflated with no parent and kept in a field, so onPrepareDialog and
                // onSaveInstanceState can reach its views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog by OK or by cancelling clears
                                // showingTrackInfo, so a later save records it as closed.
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

            case 3: { // Track information progress
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops a running fetch, forgets the item and
                // removes the dialog; with no task running the dialog is simply dismissed.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills a dialog just before it shows. For 2, each section with a heading and a separator line
     * is shown only when its text is non-empty and set to GONE otherwise; for 3, the fetch for
     * trackInfoItem starts here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Without showingTrackInfo the view keeps whatever it showed last.
            if (showingTrackInfo && (trackInfoView != null)) {
                // Title
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text rather than leaving the
                    // line blank.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // Shoutcast status
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // The Shoutcast text is non-empty only for a live stream with fetched status; the
                // other paths set it to "".
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the new text is laid out; a
                        // ScrollView clamps scrollTo to its current content height.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The item is copied to a final local so the callbacks below keep it after
            // trackInfoItem is cleared.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams get Shoutcast status from a network fetch; other items get tag
                // metadata, from the asset file for packaged tracks or from the URI otherwise.
                if (item.type.isLiveStream()) {
                    // A stream whose URI equals lastBadHtml is not fetched again; its dialog shows
                    // at once with empty info, which means the title alone.
                    if (isNewBadHtml(item.uri)) {
                        // Get the Shoutcast status of the stream
                        trackInfoItem = item;
                        TrackInfoFetchTask.AudioItemListener shoutcastListener = new TrackInfoFetchTask.AudioItemListener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // Records the failing URI so the next info request for this stream
                                // skips the fetch.
                                lastBadHtml = item.uri;
                            }
                        };
                        TrackInfoFetchTask shoutcastTask = new TrackInfoFetchTask(shoutcastListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    // Read the track's metadata
                    trackInfoItem = item;
                    // Copies the four tag fields, using null when no info came back, clears the
                    // fetch state, then on the UI thread swaps the progress dialog for the info
                    // dialog. An empty or missing tag title falls back to the item's title.
                    TrackInfoListener metadataListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            final String title = (info != null) ? info.title : null;
                            final String artist = (info != null) ? info.artist : null;
                            final String album = (info != null) ? info.album : null;
                            final String year = (info != null) ? info.year : null;
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Packaged tracks are opened as asset file descriptors. The path is folder/uri
                    // when the playlist has a non-empty folder, so uri "a.mp3" in folder "tones"
                    // opens "tones/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch is abandoned and the dialog
                            // shows the title alone through showTrackInfo with null info.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other tracks are read from their URI by a stream task that reports to
                        // the same listener.
                        StreamInfoTask remoteTask = new StreamInfoTask(metadataListener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // With no item to fetch, the progress dialog is removed again.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Cancels a running info fetch and drops the service reference after the superclass teardown;
     * the binding itself is released in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stop getting track info
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        // Prevent memory leaks
        audioService = null;
    }

    /**
     * Handles the options menu; handled marks items consumed here, and the rest go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Action triggers
        int handled = 0;
        int id = item.getItemId();
        switch (id) {
            // A manual refresh saves the scroll position before re-expanding the playlist, so
            // refreshList can return to it.
            case R.id.refresh:
                // Refresh playlist
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = 1;
                break;

            // This screen reports that there is no current track without looking at the playlist.
            case R.id.goto_current_track:
                // Show that there is no current track
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = 1;
                break;

            case R.id.stop:
                // Stop playback
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                handled = 1;
                break;

            // Repeat mode
            case R.id.repeat_mode_off:
                // Repeat menu items take effect only with a playlist; without one the item falls
                // through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = 1;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = 1;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = 1;
                }
                break;

            case R.id.share:
                String text = "";
                // With a prepared service the share text uses its now-playing text, skipped when
                // empty or equal to no_track, and appends the URI of a remote current item.
                // Example: now-playing "Song" on a remote item with URI u gives the listening_to
                // text for "Song", a space, then u. Otherwise the local current item is described.
                if (audioService != null && audioService.isPrepared()) {
                    String currentItem = audioService.getNowPlayingText();
                    if ((currentItem != null) && (currentItem.length() > 0) && !currentItem.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, currentItem);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = describeItem(currentItem);
                }
                // With nothing to describe, the listening_to text names the app instead.
                if (text.length() == 0) {
                    String themeName = ActivityUtils.getAppName(this, themeIndex);
                    text = getString(R.string.listening_to, themeName);
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = 1;
                break;

            // Shuffle mode
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            default:
                break;
        }

        // If not handled, call the superclass handler to process other items
        return (handled != 0) || super.onOptionsItemSelected(item);
    }

    /**
     * Ticks the shuffle and repeat submenu entries that match the stored modes before the menu
     * shows; the default label shares OFF's branch, so an unexpected mode ticks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set shuffle mode menu item to indicate current state
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem shuffleModeItem = submenu.findItem(id);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        // Set repeat mode menu item to indicate current state
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                MenuItem repeatModeSubItem = subMenu.findItem(id);
                if (repeatModeSubItem != null) {
                    repeatModeSubItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request. The request code is the pendingType passed to
     * requestPermissions (1, 2 or 3) and pendingMode supplies the track; an empty result array, as
     * when the request is interrupted, counts as refused. The pending request is cleared whatever
     * the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handle the permission request result
        boolean granted = ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED));
        switch (requestCode) {
            case 1:
                if (granted) {
                    // Perform operation
                    startSetRingtone(pendingMode, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (granted) {
                    // Perform operation
                    startSetRingtone(pendingMode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (granted) {
                    // Perform operation
                    startSetRingtone(pendingMode, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingMode = -1;
    }

    /**
     * Sets up the screen in order: control bar and its listeners, the list, saved state, then the
     * playlist, volume stream, ad banner and colors. The playlist comes from the manager when it
     * is expandable and from resources otherwise, and no new request is made while the manager is
     * already loading or expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the title
        setToolbarTitle(R.string.Audio275506_activity_title);

        // Show the audio controls bar
        ViewStub inflatedView = (ViewStub) findViewById(R.id.music_controls);
        if (inflatedView != null) {
            // Inflate the layout for the bar
            inflatedView.setLayoutResource(R.layout.music_controls);
            // -1 keeps the inflated layout's own id instead of giving it an id from the stub.
            inflatedView.setInflatedId(-1);

            // Hide the bar if it didn't inflate properly
            View controlBar = inflatedView.inflate();
            if (controlBar == null) {
                inflatedView.setVisibility(View.GONE);
            }
        }

        // Hook up to buttons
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

        // Hook up to indicators
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Use a linear layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without a null check, so the audio_main layout has to contain
        // R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get theme index
        if (themeIndex == -1) {
            themeIndex = ActivityUtils.getAppNameResId(this);
        }

        // Restore track metadata display
        boolean downloadingTrackInfo = false;
        // Restores the fields written by onSaveInstanceState; each key has to match the one used
        // there, including the LastBad7Html spelling.
        if (savedInstanceState != null) {
            // Retrieve track info display and task state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Get audio item which was being asked about in case we need to start getting its
            // track info
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True when an info fetch was under way or the dialog was showing; either makes the
            // playlist load below pass a maximum age of 0.
            downloadingTrackInfo = (trackInfoItem != null) || showingTrackInfo;

            // Track information displayed for the dialog
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Status text
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle writes statusText too, so restoring through it keeps the title view
            // and the field in step.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Progress animation flag
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingType = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingMode = savedInstanceState.getInt("PendingItemIndex", -1);
        }

        // Create the playlist unless the playlist manager is already working on it
        firstLoad = (savedInstanceState == null);
        // firstLoad is true only for a fresh start, not for recreation. When the manager is idle,
        // an expandable playlist is requested from it with an age of 86400000 ms, which is 24
        // hours, or 0 in the track info cases; a fixed one is built from the resource arrays and
        // shown at once.
        if (!Audio275506_PlaylistManager.isLoadingOrExpanding(this)) {
            // Create the playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio275506_track_types,
                    R.array.Audio275506_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = ((!showingTrackInfo) && (!downloadingTrackInfo)) ? 86400000L : 0L;
                startPlaylistLoad(maxAgeMillis);
            } else {
                // Create the playlist from resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Audio275506/playlist_759630_417767_275506";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio275506_track_files,
                        R.array.Audio275506_track_titles, R.array.Audio275506_track_descriptions,
                        R.array.Audio275506_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = this.getClass().getName();
                playlist = resourceBuilder.build();

                // Update UI
                refreshList();
            }
        } else {
            // With saved state the flags were restored above, so only a fresh start recomputes
            // them; an expansion still running keeps the refresh animation going.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio275506_track_types,
                        R.array.Audio275506_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Animate the progress icon if expanding
            if (Audio275506_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set default volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add content ad banner
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);

        // Capture rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the text color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarColors(-1);
    }

    /**
     * Saves what onCreate restores. GettingTrackInfo is written only while a fetch is pending and
     * TrackInfoScrollY only while the dialog shows, so otherwise onCreate reads null and 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save track info being asked about
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        // Save track information displayed
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save progress animation state
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save status text
        outState.putString("StatusText", statusText);
        // A set request waiting on a permission dialog survives recreation through these two
        // values.
        outState.putInt("PendingRequestCode", pendingType);
        outState.putInt("PendingItemIndex", pendingMode);
    }

    /**
     * Stores the scroll position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save position
        savePlaybackState();

        retainingConfig = false;
    }

    /**
     * Coming back from stopped, an expandable playlist is brought up to date from the manager's
     * status, since the receivers were unregistered meanwhile: EXPANDED expands again and SAVED
     * loads with a 24-hour age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Make sure the playlist is up-to-date
        if (playlistExpandable) {
            AdManager.refresh();

            // Expand or load the playlist if needed
            final PlaylistStatus status = Audio275506_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Expand the list
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load the saved playlist
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reads the player type preference, binds the playback service with a START intent unless a
     * bind is connected or pending, registers the three receivers and refreshes the seek bar. The
     * seek bar stays disabled until the service has connected and holds this playlist.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // Service connection
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // Bind to the playback service
            Intent startIntent = new Intent("com.welviro.ringtonesmotorola.audio.action.START", null,
                    this, AudioService.class);
            // PLAYER_TYPE 0 matches the value the play button sends.
            startIntent.putExtra("com.welviro.ringtonesmotorola.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, BIND_AUTO_CREATE);
        }

        // Service receiver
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

        // Set ringtone receiver
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.welviro.ringtonesmotorola.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.welviro.ringtonesmotorola.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Playlist manager receiver
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.welviro.ringtonesmotorola.Audio275506.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.welviro.ringtonesmotorola.Audio275506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.welviro.ringtonesmotorola.Audio275506.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.welviro.ringtonesmotorola.Audio275506.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.welviro.ringtonesmotorola.Audio275506.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels a cache sync, unbinds, unregisters the receivers and stops the blink and
     * refresh animations. The time text is forced visible so a stopped blink does not leave it
     * hidden, and the title and seek bar views are dropped to be looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist
        if (playlistExpandable && !Audio275506_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel any cache sync task in progress
        if (cacheSyncTask != null) {
            // Cancelling makes the sync loop stop at its next item.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind the service
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister receivers
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Get rid of UI references
        trackTitleView = null;
        seekBar = null;

        // Stop the refresh animation
        stopRefreshAnimation();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Receives the toolbar colors; -1 as the toolbar color leaves the control bar background
     * unchanged, and the title color goes to applyToolbarColors, where -1 means the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTitleColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControlForeground = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlForeground != null) {
                musicControlForeground.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(toolbarTitleColor);
    }

    /**
     * Recolors the control bar. primaryColor is the given title color or, for -1, the text color
     * of the toolbar theme when that attribute resolves; accentColor is derived from the same
     * theme with primaryColor as fallback. Transport buttons and texts get primaryColor and the
     * shuffle and repeat indicators accentColor, which the indicator updates switch to
     * primaryColor for active modes.
     */
    private void applyToolbarColors(int toolbarTitleColor) {
        // Calculate theme colors; -1 means use the toolbar theme's color
        if (toolbarTitleColor == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                primaryColor =
                        ThemeUtils.getTextColor(ThemeUtils.themedContext(this, themeRes));
            }
        } else {
            primaryColor = toolbarTitleColor;
        }

        // Calculate accent color
        accentColor = primaryColor;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.themedContext(this, themeRes), primaryColor);
        }

        // Style the controls
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Second step of a set request: checks storage write permission. With it granted, type 1, 2 or
     * 3 maps to the ringtone, notification or alarm type and the request runs at once; otherwise
     * the request stays in pendingType and pendingMode and a permission request with type as its
     * code follows, after a rationale dialog when the system asks for one.
     */
    private void requestStorageThenSet(int type, int mode) {
        // Ensure permission to write to external storage
        pendingType = type;
        pendingMode = mode;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingMode = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType is the request code, so onRequestPermissionsResult
                                // can tell which sound was being set.
                                ActivityCompat.requestPermissions(Audio275506.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;

                            default:
                                pendingType = -1;
                                pendingMode = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingMode = -1;
                    }
                };

                String reason = getString(R.string.file_save_permission_request);
                showPermissionDialog(reason, okListener, cancelListener);
            } else {
                // Request permission for storage write access
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case 1:
                    startSetRingtone(mode, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtone(mode, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtone(mode, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // Cleared after a direct run as well, so nothing remains pending.
            pendingType = -1;
            pendingMode = -1;
        }
    }

    /**
     * First step of a set request: explains why write access to system settings is needed and, on
     * OK, opens the system screen for this package with request code 50. It is reached only when
     * canWriteSettings is false, which happens only from API 23 on, where that settings action
     * exists.
     */
    private void requestWriteSettings(int type, int mode) {
        pendingType = type;
        pendingMode = mode;

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingMode = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.welviro.ringtonesmotorola"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingType = -1;
                        pendingMode = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingMode = -1;
            }
        };

        String reason = getString(R.string.write_settings_permission_request);
        showPermissionDialog(reason, okListener, cancelListener);
    }

    /**
     * Returns "audio_event": the literal is lowercased and "_event" appended.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Shows text in the track title and keeps it in statusText, which is saved across recreation
     * and checked by the Stopped and now-playing handlers.
     */
    private void setTrackTitle(String text) {
        // Save the text so it can be restored
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Reads the shuffle mode from the shared AudioActivity preferences under PLAYLIST_MODE,
     * defaulting to SEQUENTIAL, so every screen opening that file shares one setting. Enum valueOf
     * throws if the stored text is not a mode name. The playlist and service are consulted only
     * when no preferences object came back.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences settings =
                getSharedPreferences("com.welviro.ringtonesmotorola.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(settings
                    .getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Applies a shuffle mode to the local playlist and the service's playlist, updates the
     * indicator, stores it under PLAYLIST_MODE and shows the toast when one is given; the menu
     * callers pass null and get no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Playlist in UI
        if (playlist != null) {
            // Set the mode and shuffle it if shuffle is on
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Playlist in playback service
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            // Set the mode and shuffle it if shuffle is on and the lists differ
            serviceList.shuffleMode = shuffleMode;
            // The service list is shuffled only when hasSameOrder reports an order different from
            // ours, or when there is no local playlist to compare with.
            boolean listsDiffer = (playlist != null) ? (!serviceList.hasSameOrder(playlist)) : true;
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && listsDiffer) {
                serviceList.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save master setting
        final SharedPreferences settings =
                getSharedPreferences("com.welviro.ringtonesmotorola.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Shuffle on keeps the current icon and tints it primaryColor; sequential and any other mode
     * restore the shuffle icon tinted accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same scheme as getShuffleMode, under REPEAT_MODE with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences("com.welviro.ringtonesmotorola.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Sets the repeat mode on the service and the local playlist, updates the indicator, stores it
     * under REPEAT_MODE and shows the toast when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // Service
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Playlist
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save master setting
        SharedPreferences settings = getSharedPreferences("com.welviro.ringtonesmotorola.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the repeat icon in accentColor, ALL_TRACKS the same icon in primaryColor and
     * ONE_TRACK the repeat-one icon in primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(Audio275506.this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shows pause only when playing is true and the service holds this playlist; for example,
     * while the service plays a different playlist this screen keeps its play button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Show the pause button only while this playlist is playing
        boolean setPauseButton =
                playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (setPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (setPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the service is connected and holds a playlist that isSameAs ours, whether it is
     * playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * True when the cache service is bound, the URI is non-empty and a file exists at the path the
     * cache service gives for it.
     */
    private boolean isCachedFilePresent(String uri) {
        return (cacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Treats the device as having phone service when there is no telephony manager or its phone
     * type is not PHONE_TYPE_NONE, so only devices that report no phone radio lose the ringtone
     * option.
     */
    private boolean hasPhoneService() {
        // Always allow if we don't have a telephony manager
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * True for a non-null URI other than lastBadHtml; after a failed fetch for stream u,
     * isNewBadHtml(u) stays false until another stream fails.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Before API 23 system settings need no runtime grant, so access is assumed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; before that it records the
     * request so onCreateOptionsMenu can start it.
     */
    private void startRefreshAnimation() {
        // Start now if the menu item exists, otherwise when the menu is created
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action view if present and drops any deferred start request.
     */
    private void stopRefreshAnimation() {
        // Stop the animation
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Done with the animation
        startProgressWhenReady = false;
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Brings the seek bar, times, title and play/pause buttons in line with the service.
     * Everything is enabled only while the service holds this playlist; then a prepared service
     * supplies range, position and duration, with -1 shown as 0:00, and a playing one restarts the
     * one-second updater. Otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        // Set up the progress bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                // Update from the current track
                if (audioService.isPrepared()) {
                    // Set the seek bar range to the track duration
                    seekBar.setMax(audioService.getDuration());

                    // Set track title from service
                    if (trackTitleView == null) {
                        // Only when the title view was dropped, by playTrackAt or onStop, is the
                        // title fetched again from the service.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Set progress
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Set total time
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Start play time & progress updater
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // Force progress to zero
                    seekBar.setProgress(0);
                }

                // The listener is attached on each call; only user drags seek, and only while this
                // playlist is in the service, so the updater's own setProgress calls never move
                // playback.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                // Seek if this playlist is playing
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(position);
                                }

                                // Show current play time
                                setCurrentTimeText(TimeFormatter.format(position));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Update play and pause buttons
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Background pass that brings cache records in line with the files and with playback,
     * returning Boolean true when any record changed. It reads the activity's playlist and
     * services through its activity field, tests isCancelled before each item so onStop can halt
     * it, and on completion redraws the list only if it changed something and was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio275506 activity;

        @Override
        protected final Object doInBackground(Object[] arguments) {
            boolean result;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // Get the cache settings
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Handle any statuses that need updating
                    final boolean isSameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Items are compared with the service's current item only when the service
                    // holds this playlist; otherwise an empty item is used.
                    AudioItem current = isSameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    result = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            final boolean isCurrent = item.matches(current);

                            // Cache and stream-and-cache state
                            if (activity.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // Update in case file has been deleted or caching is off
                                if (cacheItem.cached && !(cacheEnabled && activity.isCachedFilePresent(uri))) {
                                    activity.cacheService.setItemCached(uri, false);
                                    result = true;
                                }

                                // Download queued items, stop items no longer playing
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when auto-download is on and the
                                // track is cacheable and not live; items left in PLAYING or
                                // STREAMING that are not the service's current track become
                                // STOPPED.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri, false, false);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!isSameList || !isCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // Update the state of the current item
                            if (isSameList && isCurrent) {
                                // The current item's state follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused; a stopped service
                                // leaves it unchanged.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Handle any cache states that need updating
                    int count = activity.playlist.size();
                    result = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // Without a playback service only the cached flags are checked against
                            // the files.
                            if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).cached
                                    && !(cacheEnabled && activity.isCachedFilePresent(uri))) {
                                activity.cacheService.setItemCached(uri, false);
                                result = true;
                            }
                        }
                    }
                }
            } else {
                result = false;
            }
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object value) {
            Boolean modified = (Boolean) value;
            if (!isCancelled() && modified && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Keeps the control bar in step with the playback service's broadcasts, ignoring all of them
     * unless the service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Update UI in response to state changes
            if (isCurrentPlaylistPlaying()) {
                if ("com.welviro.ringtonesmotorola.broadcast.STATE_CHANGED".equals(action)) {
                    // Get current state from intent
                    String state = intent.getStringExtra("com.welviro.ringtonesmotorola.extra.STATE");
                    // The STATE extra is the name of an AudioService.PlaybackState constant; each
                    // state sets the title, buttons, blink and progress, and afterwards the whole
                    // list is redrawn so row states follow.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            // Show the track and the pause button
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);

                            // Stop the blink animation
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Reset progress and time indicators
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            // Always reset progress and time indicators on stop
                            refreshProgressUi();

                            // Show the play button
                            updatePlayPauseButtons(false);

                            // Stop the blink animation
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Clear the status unless it's the no-track text
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                // The title is blanked unless it already shows no_track, which
                                // then stays visible after the stop.
                                setTrackTitle("");
                            }
                            break;

                        // updateSeekBar resets the range and restarts the progress loop for the
                        // track now playing.
                        case Playing:
                            // Refresh info and show the pause button
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            // Stop the blink animation
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            // Show the play button
                            updatePlayPauseButtons(false);

                            // Start the blink animation
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;

                        default:
                            break;
                    }

                    // Refresh the list in case playing status changed
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    if ("com.welviro.ringtonesmotorola.broadcast.POSITION_CHANGED".equals(action)) {
                        // Move seek position and update time elapsed
                        if (seekBar != null) {
                            // SEEK_POSITION defaults to 0 when the extra is absent.
                            int position = intent.getIntExtra("com.welviro.ringtonesmotorola.extra.SEEK_POSITION", 0);
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    } else {
                        if ("com.welviro.ringtonesmotorola.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                            // Update the now playing text
                            String nowPlayingText = intent.getStringExtra("com.welviro.ringtonesmotorola.extra.NOW_PLAYING_TEXT");
                            // An empty text shows no_track. A non-empty text arriving while the
                            // service is stopped is blanked, except when the title currently shows
                            // no_track, in which case the new text replaces it.
                            if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                                nowPlayingText = getString(R.string.no_track);
                            } else if ((audioService != null)
                                    && (audioService.getState() == AudioService.PlaybackState.Stopped)
                                    && (statusText != null)
                                    && (!statusText.equals(getString(R.string.no_track)))) {
                                nowPlayingText = "";
                            }
                            setTrackTitle(nowPlayingText);
                        } else {
                            if ("com.welviro.ringtonesmotorola.broadcast.TRACK_CHANGED".equals(action)) {
                                // Not used currently
                            } else {
                                if ("com.welviro.ringtonesmotorola.broadcast.ERROR".equals(action)) {
                                    // Display the error
                                    String error = intent.getStringExtra("com.welviro.ringtonesmotorola.extra.ERROR_MESSAGE");
                                    if (error != null) {
                                        // Errors take the place of the track title; a missing
                                        // message leaves the title unchanged.
                                        setTrackTitle(error);
                                    }
                                }
                            }
                        }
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welviro.ringtonesmotorola.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Not used currently
            } else if ("com.welviro.ringtonesmotorola.SetRingtoneService.ERROR".equals(action)) {
                // Not used currently
            }
        }
    }

    /**
     * Applies playlist manager results. A load or expansion replaces the playlist field with the
     * manager's playlist, reapplies the stored modes, syncs the playback service and redraws the
     * list and indicators; a failed load falls back to expansion, and the end of an expansion or
     * an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welviro.ringtonesmotorola.Audio275506.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check whether the service plays our playlist or none
                boolean isServicePlaylist =
                        (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                // Get settings we've already saved
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // isServicePlaylist, computed just above, compares the service with the previous
                // playlist before the field is replaced; it decides below whether the service is
                // switched to the new instance.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Set the new playlist
                Playlist newPlaylist = Audio275506_PlaylistManager.getLoadedPlaylist();
                // A null loaded playlist changes nothing.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Stored preferences win over the modes the loaded playlist carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Hand the playlist to the playback service
                    syncServicePlaylist(playlist);

                    // Show new playlist in UI
                    refreshList();

                    // Update indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the playlist
                    savePlaylist();

                    // Set this playlist in the playback service
                    if (isServicePlaylist) {
                        // When the service held no playlist or the previous one, it is given the
                        // new instance at start index 0, after syncServicePlaylist has already
                        // reconciled it.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Update progress and play/pause UI
                    updateSeekBar();

                    // Start the blink animation if paused
                    if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.welviro.ringtonesmotorola.Audio275506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                expandPlaylist();
            } else if ("com.welviro.ringtonesmotorola.Audio275506.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check whether the service plays our playlist or none
                boolean isServicePlaylist =
                        (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                // Get settings we've already saved
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Set the new playlist
                Playlist newPlaylist = Audio275506_PlaylistManager.getLoadedPlaylist();
                // Same as a load, except the expanded playlist is not saved again here and the
                // seek bar is not refreshed; the refresh animation stops whether or not a playlist
                // came back.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Hand the playlist to the playback service
                    syncServicePlaylist(playlist);

                    // Show new playlist in UI
                    refreshList();

                    // Update indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Set this playlist in the playback service
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stop the progress animation
                stopRefreshAnimation();
            } else if ("com.welviro.ringtonesmotorola.Audio275506.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Not used currently
            } else if ("com.welviro.ringtonesmotorola.Audio275506.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Get the playlist status
                String statusText = intent.getStringExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // Determine what action to take using the error code
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Stop the progress animation
                            stopRefreshAnimation();
                            break;

                        default:
                            // Not used currently
                            break;
                    }
                }
            }
        }
    }
}
