/*
 * Runs an audio playlist screen with transport controls, a seek bar and per-track context actions,
 * and hands actual playback to a separately running AudioService. On create it either builds the
 * playlist from resource arrays or asks Audio275507_PlaylistManager to load or expand it, and
 * PlaylistManagerReceiver takes the result. onStart binds the player and registers broadcast
 * receivers, and onStop undoes both, so service-driven UI updates arrive only while the screen is
 * started. The playlist, audioService and the pending ringtone type and index are shared by the
 * click, menu, permission and broadcast paths. Setting a ringtone runs in order: write-settings
 * grant, then storage permission, then SetRingtoneService.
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

import com.welviro.ringtonesmotorola.Playlist.RepeatMode;
import com.welviro.ringtonesmotorola.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio275507 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Shared file name for the saved playlist; loadPlaylist, savePlaylist and expandPlaylist all
     * put it in their intents, so every load, save and expand request names the same file.
     */
    private static final String MEDIA_PLAYLIST_FILENAME = "Audio275507_playlist.json";
    /**
     * Handed to the cache service through requestCacheFile as soon as cacheConnection reports a
     * connection.
     */
    private static final String MEDIA_CACHE_FILENAME = "Audio275507_cache.dat";

    /**
     * Preferences file for the repeat and shuffle modes. It is separate from getPreferences(),
     * which holds the list scroll position and is written by savePlaybackPosition.
     */
    private static final String PREFERENCES_FILENAME = "com.welviro.ringtonesmotorola.AudioActivity";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Key under which the shuffle mode's enum name is stored; loadShuffleMode and
     * savePreferences(ShuffleMode) read and write it.
     */
    private static final String PREF_PLAY_MODE = "PLAYLIST_MODE";
    private static final String PACKAGE_NAME = "com.welviro.ringtonesmotorola";

    /**
     * Dialog ids for showDialog and onCreateDialog. Showing the progress dialog is what starts a
     * track-info fetch, because the fetch is launched from onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Request code for the system write-settings screen, which comes back in onActivityResult. The
     * codes 1 to 3 are separate: they are used as runtime-permission request codes, and
     * onRequestPermissionsResult maps them back to a ringtone, notification or alarm type.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so the track-info
     * dialog, status text and refresh spinner survive recreation.
     */
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";

    /**
     * Action and extra keys put on intents for the player service and read back from its
     * broadcasts in AudioServiceReceiver.
     */
    private static final String ACTION_AUDIO_START = "com.welviro.ringtonesmotorola.audio.action.START";
    private static final String EXTRA_TRACK_INDEX = "com.welviro.ringtonesmotorola.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.welviro.ringtonesmotorola.extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = "com.welviro.ringtonesmotorola.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.welviro.ringtonesmotorola.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.welviro.ringtonesmotorola.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.welviro.ringtonesmotorola.extra.ERROR_MESSAGE";
    private static final String EXTRA_FROM_URI = "com.welviro.ringtonesmotorola.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.welviro.ringtonesmotorola.extra.AUTOPLAY";

    /**
     * Cache service actions, sent as started-service intents when no cache service instance is
     * held.
     */
    private static final String ACTION_CACHE_DOWNLOAD = "com.welviro.ringtonesmotorola.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = "com.welviro.ringtonesmotorola.AudioCache.action.DELETE";

    /**
     * Playlist manager actions and extras. Load, expand and save each go out as a started-service
     * intent naming the playlist file.
     */
    private static final String ACTION_PLAYLIST_LOAD = "com.welviro.ringtonesmotorola.Audio275507.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_EXPAND = "com.welviro.ringtonesmotorola.Audio275507.PlaylistManager.action.EXPAND";
    private static final String ACTION_PLAYLIST_SAVE = "com.welviro.ringtonesmotorola.Audio275507.PlaylistManager.action.SAVE";
    private static final String EXTRA_PLAYLIST_FILENAME = "com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.welviro.ringtonesmotorola.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.welviro.ringtonesmotorola.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.welviro.ringtonesmotorola.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.welviro.ringtonesmotorola.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.welviro.ringtonesmotorola.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.welviro.ringtonesmotorola.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_STATUS = "com.welviro.ringtonesmotorola.PlaylistManager.extra.STATUS";

    /**
     * Extras for the SetRingtoneService request built in setRingtoneOfType: the track, its
     * playlist folder and the RingtoneManager type.
     */
    private static final String EXTRA_RINGTONE_AUDIO_ITEM = "com.welviro.ringtonesmotorola.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_RINGTONE_AUDIO_FOLDER = "com.welviro.ringtonesmotorola.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.welviro.ringtonesmotorola.SetRingtoneService.RINGTONE_TYPE";

    private static boolean enabled = true;
    /**
     * Joined with FILE_FOLDER as FILE_FOLDER + "/" + PLAYLIST_ID to form the builder id in both
     * onCreate and expandPlaylist, so playlists built either way carry the same id.
     */
    private static final String PLAYLIST_ID = "playlist_759630_417767_275507";
    /**
     * Starts at -1 as a "not yet set" marker. onCreate replaces it with
     * ActivityUtils.getAppNameResId, and the share paths pass it to ActivityUtils.getAppName for
     * the fallback text.
     */
    int accentColor = -1;

    private static String FILE_FOLDER = "Audio275507";

    /**
     * Refreshed in onStart from PodcastPreferences.getPlayerType.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Last text given to setTrackTitle. It is saved in the bundle and compared with the no_track
     * string to decide whether a stopped player blanks the title.
     */
    private String statusText;
    /**
     * The playlist this screen shows. It is null until it is built from resources or delivered by
     * the playlist manager. It can be swapped for the service's own instance when both are the
     * same playlist, so the shown index and state follow the service.
     */
    private Playlist playlist;
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    private Toast toast = null;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    /**
     * Tints for controls and text. applyTheme overwrites both in onCreate and again when the
     * toolbar swatch arrives. secondaryColor marks the inactive shuffle and repeat states.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * Polls the service once a second while it plays. Each run moves the seek bar and the
     * elapsed-time text, then reposts itself on the seek bar's queue. A position of -1 is shown as
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (audioService != null) {

                // Update the progress meter
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Start the update again after 1 second
                    if (audioService.isPlaying()) {
                        // The repost happens only while playing, so pausing or stopping ends the
                        // loop. The Playing broadcast calls updateSeekBar, which starts the loop
                        // again.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    isSeekBarLoggingEnabled();
                }
            }
        }
    };

    /**
     * Re-finds the seek bar on every call because onStop clears the field. The bar is enabled only
     * when a service is held and its playlist is this screen's. Once the track is prepared, this
     * sets max to the duration, fills both time labels, starts polling and syncs the play and
     * pause buttons.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {

                    // Using the duration as max keeps progress in the same units as getPosition
                    // and seekTo. The listener below can then pass the dragged value straight to
                    // seekTo.
                    seekBar.setMax(audioService.getDuration());
                    // The title is only set when no title view is cached. playTrack and onStop
                    // clear the cache, so after either of them the next update reloads the
                    // now-playing text.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags act. The service seeks only when it is playing this playlist,
                // but the elapsed-time label follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // audioService is non-null here because the enclosing branch checked it.
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Shows exactly one of play and pause when both views exist. Pause appears only when show is
     * true and the service holds this playlist. For example, a service playing another playlist
     * leaves the play button visible even while it plays.
     */
    private void updatePlayButtons(boolean show) {
        boolean showPauseButton = show && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * bindRequested is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds and clears both, so one
     * screen never binds twice.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Receives the player service once binding completes. It refreshes the controls, starts
     * blinking if the service is paused, and reconciles which playlist instance the activity and
     * the service share.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // The seek bar and buttons could not show service state before this point, because
            // audioService was null.
            updateSeekBar();
            isSeekBarLoggingEnabled();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // If the service already plays the same playlist, use the service's instance;
            // otherwise hand this activity's playlist to the service.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, is given this screen's
                    // playlist. A service holding a different non-empty playlist is left alone and
                    // keeps playing it.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSameAs(servicePlaylist)) {
                            // Adopting the service's instance makes the current index and player
                            // state shown in the list the same objects the service updates.
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(isAutoPlayEnabled());
                            isAutoPlayEnabled();
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(isAutoPlayEnabled());
                    }
                    isAutoPlayEnabled();

                    // needsRefresh is true only for a launch without saved state. The first
                    // binding after such a launch starts track 0 if the service is stopped, or paused
                    // on another playlist. The flag is then cleared so rebinds from onStart do not
                    // restart playback. It is only checked when a playlist exists; otherwise
                    // refreshList does the start once the playlist arrives.
                    if (needsRefresh) {
                        if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                            playTrack(0);
                        }
                        needsRefresh = false;
                    }
                }
            }
            // The icons follow the stored preferences rather than the playlist fields. A playlist
            // handed over by the service therefore still shows the user's last chosen modes.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service. On connect it stores the service and asks it to load the
     * cache file. On disconnect it clears the reference and cacheState, so later code falls back
     * to started-service intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.requestCacheFile(MEDIA_CACHE_FILENAME);
            isAutoPlayEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheState = null;
            isAutoPlayEnabled();
        }
    };

    private boolean blinkOn = false;
    /**
     * Each run flips the elapsed-time label between visible and invisible. blinker.start is called
     * when playback is paused, and each stop call in this class is followed by forcing the label
     * visible, so the label is not left hidden.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {

        @Override
        public void run() {
            // Blink currentTimeView text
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
     * Created with the activity on the main thread. showTrackInfoDialog and the asset-error path
     * post through it, so dialog changes run later on that thread instead of inside the calling
     * callback.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Ringtone request waiting on a settings screen or permission prompt: the request type (1
     * ringtone, 2 notification, 3 alarm) and the track index. -1 means nothing is pending. Both
     * are saved in the bundle and restored in onCreate, so a recreated activity can still finish
     * the request.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    private static boolean shouldRefreshOnPlay() {
        return true;
    }

    private static boolean isSeekBarLoggingEnabled() {
        return false;
    }

    private static boolean shouldUpdateNowPlaying() {
        return true;
    }

    /**
     * Fixed to false, so every setAutoPlay(isAutoPlayEnabled()) call passes false.
     */
    private static boolean isAutoPlayEnabled() {
        return false;
    }

    /**
     * True only when the cache service is held, the url is non-empty and a file exists at the path
     * the cache service maps the url to.
     */
    private boolean cachedFileExists(String url) {
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button value.
     * Dismissing with back or outside touch goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Request access to WRITE_SETTINGS before granting access to WRITE_EXTERNAL_STORAGE
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int index) {
        // Stored before the dialog appears so onActivityResult can continue with the same type and
        // track once the user returns from the settings screen.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = index;

        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the system write-settings page for this package. The result
                        // returns to onActivityResult under REQUEST_WRITE_SETTINGS.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + PACKAGE_NAME));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    }
                    break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };

        String madatoryText = getString(R.string.write_settings_permission_request);
        showConfirmDialog(madatoryText, dialogListener, cancelListener);
    }

    /**
     * Second step of the ringtone flow. If storage permission is already granted, it dispatches at
     * once and clears the pending pair. Otherwise it shows a rationale dialog or asks directly,
     * using the type as the request code, so onRequestPermissionsResult knows which sound to set.
     */
    private void ensureStoragePermission(int type, int index) {

        pendingRingtoneType = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // For message window
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Prompt the user once explanation has been shown
                                ActivityCompat.requestPermissions(Audio275507.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                            }
                            break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(message, dialogListener, cancelListener);

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }

        } else {
            // Maps the request type to a RingtoneManager constant. For example, type 2 sets the
            // track as the notification sound. Any other value does nothing but still clears the
            // pending pair below.
            switch (type) {
                case 1:
                    setRingtoneOfType(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOfType(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOfType(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Request codes 1 to 3 are the ringtone types used in ensureStoragePermission. The track index
     * comes from pendingTrackIndex, not from the result. The pending pair is cleared after every
     * result, including codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {

            case 1: {
                // An empty result array, as happens when the request is interrupted, is treated
                // the same as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Routes the transport buttons. Play replaces the service's playlist with this one and starts
     * the current index, or index 0 when there is no playlist. Pause and stop act on whatever the
     * service holds. Previous and next move the service only when it plays this playlist.
     * Otherwise they only move the local cursor and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    if (playlist != null) {
                        intent.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
                    } else {
                        intent.putExtra(EXTRA_TRACK_INDEX, 0);
                    }
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);

                    analyticsEventName();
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
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // Nothing plays here. Only the highlighted current track in the list
                        // moves.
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
                // Toggles from the stored mode, not from the playlist field, so the button agrees
                // with the icon drawn by updateShuffleIcon.
                ShuffleMode shuffle = loadShuffleMode();
                if (shuffle == ShuffleMode.SEQUENTIAL) {
                    // Change shuffle to SHUFFLE
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    // SHUFFLE, so change to SEQUENTIAL
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF,
                // based on the stored preference.
                RepeatMode repeat = loadRepeatMode();
                switch (repeat) {
                    case OFF: {
                        // Change repeat to ONE_TRACK
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    }
                    break;
                    case ONE_TRACK: {
                        // Change repeat to ALL_TRACKS
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    }
                    break;
                    case ALL_TRACKS: {
                        // Change repeat to OFF
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    }
                    break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onTrackSelected(int index) {
        // A negative index, meaning no row, is ignored.
        if (index >= 0) {
            playTrack(index);

            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's context menu. Each item's id is the track index and its group id is the
     * action, which is how onContextItemSelected decodes the choice. Track info is offered only
     * for an existing item. The ringtone entry also needs a device with phone capability.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && isPhoneCapable()) {
                    menu.add(GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Context-menu group ids. The group picks the action, and the item id carries the track index.
     */
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_TRACK_DOWNLOAD = 11;
    private static final int GROUP_TRACK_STREAM = 12;
    private static final int GROUP_TRACK_CANCEL = 13;
    private static final int GROUP_START_QUEUE = 14;
    private static final int GROUP_TRACK_PLAY = 15;
    private static final int GROUP_TRACK_PAUSE = 16;
    private static final int GROUP_TRACK_STOP = 17;
    private static final int GROUP_TRACK_RESTART = 18;
    private static final int GROUP_TRACK_DELETE = 19;

    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;

    /**
     * Feature switches, checked both when the menu is built and again when an item is handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Decodes a context choice into a track index from the item id and an action from the group
     * id. An item id of -1, or an unknown group, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        int index = item.getItemId();
        if (index != -1) {
            int group = item.getGroupId();

            switch (group) {
                case GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        // Write-settings access is checked first, and storage permission only
                        // after it. Without the settings grant, the user is sent to the system
                        // screen, and onActivityResult resumes the flow.
                        if (canWriteSettings()) {
                            ensureStoragePermission(REQUEST_SET_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
                        }
                    }
                    break;
                case GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(REQUEST_SET_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, index);
                        }
                    }
                    break;
                case GROUP_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(REQUEST_SET_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM, index);
                        }
                    }
                    break;
                case GROUP_SHARE:
                    if (shareEnabled) {
                        // The share text comes from describeItem. An item that yields no text is
                        // shared as listening_to with the app name. No chooser opens when the item
                        // or playlist is missing.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String sharedText = describeItem(audioItem);
                                if (sharedText.length() == 0) {
                                    sharedText = getString(R.string.listening_to, ActivityUtils.getAppName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, sharedText);

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Stores the item and shows the progress dialog. The actual fetch is
                            // started by onPrepareDialog for that dialog.
                            pendingTrackInfoItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;

                case GROUP_TRACK_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Only cacheable, non-live items can be downloaded. The direct call and
                        // the fallback intent both pass true, where the stream case below passes
                        // false.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                intent.putExtra(EXTRA_AUTOPLAY, true);
                                startService(intent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case GROUP_TRACK_STREAM:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                intent.putExtra(EXTRA_AUTOPLAY, false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case GROUP_TRACK_CANCEL:
                    // Cancel the download
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case GROUP_START_QUEUE:
                    playTrack(index);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case GROUP_TRACK_PLAY:
                    playTrack(index);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case GROUP_TRACK_PAUSE:
                    // Pause, stop and restart act only when the service holds this playlist and
                    // the chosen row is its current track. Otherwise nothing is sent.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case GROUP_TRACK_STOP:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case GROUP_TRACK_RESTART:
                    if (audioService != null && playlist != null) {
                        // Restart rewinds the player only for the current track. The stored cache
                        // progress is reset whenever the cache service is held. The list is
                        // redrawn if either happened.
                        boolean needRefresh = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                // Restart cached track
                                cacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            needRefresh = true;
                        } else if (cacheService != null) {
                            // Restart cached track
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                            needRefresh = true;
                        }
                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case GROUP_TRACK_DELETE:
                    // Deletes the cached copy, either directly or through a DELETE intent when no
                    // cache service instance is held.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    private static final String BROADCAST_RINGTONE_SET = "com.welviro.ringtonesmotorola.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_RINGTONE_ERROR = "com.welviro.ringtonesmotorola.SetRingtoneService.ERROR";

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_RINGTONE_SET.equals(action)) {

            } else if (BROADCAST_RINGTONE_ERROR.equals(action)) {

            }
        }
    }

    /**
     * Contents of the track-info dialog. They are written by showTrackInfoDialog, pushed into the
     * views by onPrepareDialog, and saved in the bundle so the dialog can be redrawn after
     * recreation.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is cleared when the result is shown, when the progress
     * dialog is cancelled, and in onDestroy.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info fetch. It is cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose metadata fetch reported an error. It is written from the
     * fetch's error callback and read through isNewHtml, so asking again for the same uri skips
     * the network and shows empty info.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    private boolean playlistExpandable;
    private boolean needsRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * False for null or for the uri whose last fetch failed, so only those skip a new metadata
     * request.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Clears the task fields at once, then on the handler removes the progress dialog, composes
     * the title and status text and shows the result. For example, title "Radio" with song "Tune"
     * gives "Radio", a blank line, then "Tune". A null result, or the shared empty instance
     * compared by reference, gives the item title alone and no status block.
     */
    private void showTrackInfoDialog(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        infoTask = null;
        pendingTrackInfoItem = null;

        Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    String br = System.getProperty("line.separator");

                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + br + br + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        String status;
                        // A non-zero status is shown as online and zero as offline.
                        if (trackInfo.status != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }

                        String listens = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        String peak = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        String bitRate = getString(R.string.metadata_bitrate, trackInfo.bitrate);

                        // Five lines joined with the platform line separator: status, current and
                        // unique listeners, peak, maximum listeners and bitrate.
                        trackInfoShoutcast = status + br + listens + br + peak + br + maxListeners + br + bitRate;
                    }

                    // Artist, album and year are set empty, which makes onPrepareDialog hide their
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Runs on every showDialog call. For the info dialog it pushes the stored fields into the kept
     * view. Each heading, separator and text trio is hidden when its field is null or empty. For
     * the progress dialog it starts the fetch that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);

        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = null;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title is replaced with the track_has_no_title string, so the title
                    // row is never blank.
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(trackInfoTitle);
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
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
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                // Long description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Scroll to desired Y
                        final ScrollView scrollView;
                        scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new description text has been
                            // laid out. Scrolling before layout would have no content height to
                            // move through.
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }

        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                // Live streams are queried once per uri. Success shows the dialog, while an error
                // only records the uri in lastBadHtml. Later requests for that uri go straight to
                // an empty dialog.
                if (audioItem.type.isLiveStream()) {
                    // Live stream
                    if (isNewHtml(audioItem.uri)) {
                        // This URL hasn't been queried yet. Check for metadata.
                        pendingTrackInfoItem = audioItem;

                        TrackInfoFetchTask.AudioItemListener callback = new TrackInfoFetchTask.AudioItemListener() {

                            @Override
                            public void onTrackInfo(TrackInfo2 trackInfo) {
                                showTrackInfoDialog(audioItem, trackInfo);
                            }

                            @Override
                            public void onError(String html, int code) {
                                lastBadHtml = audioItem.uri;
                            }
                        };

                        TrackInfoFetchTask fetchTask = new TrackInfoFetchTask(callback);
                        infoTask = fetchTask;
                        fetchTask.execute(new String[]{audioItem.uri});
                    } else {
                        // This URL was queried before but doesn't contain metadata
                        showTrackInfoDialog(audioItem, TrackInfo2.empty());
                    }
                } else {
                    // Static track
                    pendingTrackInfoItem = audioItem;

                    // The static-track callback ignores the TrackInfo it receives and always shows
                    // the empty TrackInfo2, so the dialog then carries only the title and
                    // description.
                    TrackInfoListener callback = new TrackInfoListener() {

                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            showTrackInfoDialog(audioItem, TrackInfo2.empty());
                        }
                    };

                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;
                        try {
                            String filename = audioItem.uri;
                            String filePath;
                            // The asset path is the item uri, prefixed with the playlist folder
                            // and "/" when a folder is set. For example, folder "tones" and uri
                            // "a.mp3" give "tones/a.mp3", while a null or empty folder gives
                            // "a.mp3".
                            String folderPath = playlist != null ? playlist.folder : null;
                            if (folderPath == null || "".equals(folderPath)) {
                                filePath = filename;
                            } else {
                                filePath = folderPath + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filePath);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the dialog is still shown through the
                            // handler with no extra info, and the task state is cleared.
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrackInfoItem = null;
                            Handler handler = this.handler;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        showTrackInfoDialog(audioItem, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // No pending item: removal is posted rather than done inline, so it runs after the
                // showDialog call that triggered this preparation completes.
                Handler handler = this.handler;
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    });
                }
            }
        }
    }

    /**
     * Creates each dialog once until removeDialog discards it. The info dialog keeps its inflated
     * view in trackInfoView for onPrepareDialog to fill. OK or cancel clears showingTrackInfo, so
     * a later save no longer asks for it to be reshown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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

            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling waits on a running task. Removing the dialog makes the next
                        // request create a fresh one through onCreateDialog.
                        if (infoTask != null) {
                            TrackInfoTask task = infoTask;
                            task.cancel(true);
                            infoTask = null;

                            pendingTrackInfoItem = null;

                            removeDialog(GETTING_TRACK_INFO_DIALOG);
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

    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio275507_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private SeekBar seekBar;

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the control stub, wires the buttons to onClick, sets up the list and restores saved
     * fields. It then picks the playlist source: either a manager load, a build from resources, or
     * waiting for a manager that is already loading.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio275507_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id, so the view can still be found as
            // music_controls in onToolbarSwatchReady.
            viewStub.setInflatedId(View.NO_ID);
            View viewStubInflated = viewStub.inflate();
            if (viewStubInflated == null) {
                viewStub.setVisibility(View.GONE);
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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ActivityUtils.getAppNameResId(this);
        }

        boolean needToShowTrackInfoDialog = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingTrackInfoItem = savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                needToShowTrackInfoDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
            pendingRingtoneType = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingItemIndex", -1);
        }

        // Only a launch without saved state may auto-start track 0, in refreshList or
        // onServiceConnected.
        needsRefresh = savedInstanceState == null;

        // When the manager is not already busy, an expandable playlist is requested asynchronously
        // and arrives by broadcast. Any other playlist is built from the resource arrays right
        // here and shown immediately.
        if (!Audio275507_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio275507_track_types, R.array.Audio275507_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = 0;
                // An info dialog to show, or one pending, forces a maximum age of 0. Otherwise the
                // saved file may be up to 1440 * 60 * 1000 = 86,400,000 ms old before it is
                // replaced.
                if (showingTrackInfo || needToShowTrackInfoDialog) {
                    maxAgeMillis = 0;
                } else {
                    // Refresh the saved playlist at most once per day
                    maxAgeMillis = 1440 * 60 * 1000;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.playlistId = FILE_FOLDER + "/" + PLAYLIST_ID;
                playlistBuilder = playlistBuilder.fromResources(this, R.array.Audio275507_track_files, R.array.Audio275507_track_titles, R.array.Audio275507_track_descriptions, R.array.Audio275507_track_types);
                playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistBuilder.shuffleMode = loadShuffleMode();
                playlistBuilder.repeatMode = loadRepeatMode();
                playlistBuilder.className = getClass().getName();
                playlist = playlistBuilder.build();
                refreshList();
            }

        } else {
            // The manager is still loading from an earlier instance, so the screen waits for its
            // broadcast. A fresh launch still recomputes whether the refresh action is needed, and
            // a running expansion shows the spinner.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio275507_track_types, R.array.Audio275507_track_files);
            }
            if (Audio275507_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Lets the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Applies the theme's own text color until onToolbarSwatchReady supplies one.
        applyTheme(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int accent) {
        // A primary of -1 means no swatch color, so the control bar keeps its background.
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(accent);
    }

    /**
     * A bodyText of -1 means the primary color is taken from the toolbar theme's text color. The
     * secondary color comes from ThemeUtils.getAccentColor on that theme and the primary, and
     * stays equal to the primary when no toolbar theme resolves. The primary tints play, pause,
     * previous, next and the time labels. The secondary tints shuffle and repeat.
     */
    private void applyTheme(int bodyText) {

        if (bodyText == -1) {
            // Use standard text color
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, themeResId));
            }
        } else {
            primaryColor = bodyText;
        }
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.themedContext(this, toolbarTheme), primaryColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Keys in the activity's own preferences. refreshList reads the list index back to restore the
     * scroll position.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";


    /**
     * Stores the first fully visible row, or 0 when none is fully visible, along with the
     * playlist's player state and current index. Called from onPause and before a manual refresh.
     */
    private void savePlaybackPosition() {

        // Save the current position in the scrolling list
        if (layoutManager != null) {
            int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, firstCompletelyVisibleItemPosition);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private static final String BROADCAST_STATE_CHANGED = "com.welviro.ringtonesmotorola.broadcast.STATE_CHANGED";
    private static final String BROADCAST_PLAYBACK_POSITION_CHANGED = "com.welviro.ringtonesmotorola.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_PLAYING_TRACK_TITLE_CHANGED = "com.welviro.ringtonesmotorola.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_PLAYING_TRACK_CHANGED = "com.welviro.ringtonesmotorola.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_PLAYER_ERROR = "com.welviro.ringtonesmotorola.broadcast.ERROR";

    /**
     * Ignores every broadcast unless the service holds this playlist, so another playlist's events
     * never touch these controls. For example, a Paused state shows the play button and starts the
     * time blinking, and every state change redraws the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if (BROADCAST_STATE_CHANGED.equals(action)) {
                    String stateString = intent.getStringExtra(EXTRA_STATE);
                    intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        case Playing:
                            shouldRefreshOnPlay();
                            updateSeekBar();
                            updatePlayButtons(true);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        case Stopped:
                            // The seek bar is looked up again because onStop clears the field.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayButtons(false);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // A stop clears the title unless it already reads no_track.
                            if (statusText != null) {
                                if (!statusText.equals(Audio275507.this.getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if (BROADCAST_PLAYBACK_POSITION_CHANGED.equals(action)) {
                    if (seekBar != null) {
                        int value = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);

                        seekBar.setProgress(value);
                        setCurrentTimeText(TimeFormatter.format(value));
                    } else {
                        isSeekBarLoggingEnabled();
                    }
                } else if (BROADCAST_PLAYING_TRACK_TITLE_CHANGED.equals(action)) {
                    shouldUpdateNowPlaying();
                    String value = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                    // An empty title becomes no_track. A real title that arrives while the player
                    // is stopped becomes "" unless no_track is already showing. For example, a
                    // stopped player that shows "Song" goes blank.
                    if (value == null || value.length() == 0) {
                        value = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(Audio275507.this.getString(R.string.no_track))) {
                                value = "";
                            }
                        }
                    }
                    setTrackTitle(value);
                } else if (BROADCAST_PLAYING_TRACK_CHANGED.equals(action)) {
                } else if (BROADCAST_PLAYER_ERROR.equals(action)) {
                    String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache records with files on disk and with the player, off the main thread. It
     * unmarks cached entries whose file is gone or when caching is off, starts queued downloads
     * when auto-download is on, and resets stale playing marks. The result tells onPostExecute
     * whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio275507 activity;

        @Override
        protected final Object doInBackground(Object[] values) {

            boolean needsRefresh;

            if (activity.playlist != null && activity.cacheService != null) {

                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For a different playlist the current item is AudioItem.empty(), so the
                    // PLAYING and STREAMING marks below are reset for every track.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    needsRefresh = false;

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentItem = audioItem.matches(currentItem);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // Drop stored items unless caching is on and the cached file still exists
                                if (cacheItem.cached && !(cachingEnabled && activity.cachedFileExists(url))) {
                                    activity.cacheService.setItemCached(url, false);
                                    needsRefresh = true;
                                }
                                CacheItem.CacheState oldState = cacheItem.state;
                                // Auto-download only picks up QUEUED entries, and only cacheable,
                                // non-live items are fetched.
                                if (autoCache && oldState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(audioItem.uri, false, false);
                                    }
                                } else if ((oldState == CacheItem.CacheState.PLAYING || oldState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    needsRefresh = true;
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while it
                            // plays, or PAUSED while paused. A stopped player leaves the mark
                            // unchanged.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        needsRefresh = true;
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        needsRefresh = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks apply, so playing marks are not
                    // touched.
                    int count = activity.playlist.size();
                    needsRefresh = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.cacheService.hasItem(url) && activity.cacheService.getItem(url).cached
                                    && !(cachingEnabled && activity.cachedFileExists(url))) {
                                activity.cacheService.setItemCached(url, false);
                                needsRefresh = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
                needsRefresh = false;
            }

            return new Boolean(needsRefresh);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean needsRefresh = (Boolean) obj;

            // A cancelled task, such as one cancelled from onStop, never redraws.
            if (!isCancelled() && needsRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds share text: the title, then album, artist and year in parentheses where present. For
     * example, title "Song", artist "Band" and year "1999" give "Song (Band, 1999)". Web links add
     * their URI after a space. Without a title, the URI alone is used. Non-empty text is wrapped
     * in the listening_to string; empty text, as for a null item, is returned as it is.
     */
    private String describeItem(AudioItem audioItem) {
        String activityTitle = "";

        if (audioItem != null) {
            if (audioItem.title == null || audioItem.title.length() == 0) {
                // Without a title the uri becomes the whole text, and no album, artist or year is
                // added.
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    activityTitle = audioItem.uri;
                }
            } else {
                activityTitle = audioItem.title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Each present field is joined with ", " inside one pair of parentheses. For
                // example, album "Gold" alone gives "Song (Gold)".
                if (hasAlbum || hasArtist || hasYear) {
                    activityTitle += " (";
                    if (hasAlbum) {
                        activityTitle += album;
                        if (hasArtist) {
                            activityTitle += ", " + artist;
                        }
                        if (hasYear) {
                            activityTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        activityTitle += artist;
                        if (hasYear) {
                            activityTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        activityTitle += year;
                    }
                    activityTitle += ")";

                }
                if (audioItem.isRemote()) {
                    if (activityTitle.length() > 0) {
                        activityTitle += " ";
                    }
                    activityTitle += audioItem.uri;
                }
            }
        }
        activityTitle = (activityTitle.length() > 0) ? getString(R.string.listening_to, activityTitle) : "";
        return activityTitle;
    }

    private static final String BROADCAST_PLAYLIST_LOADED = "com.welviro.ringtonesmotorola.Audio275507.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.welviro.ringtonesmotorola.Audio275507.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.welviro.ringtonesmotorola.Audio275507.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.welviro.ringtonesmotorola.Audio275507.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.welviro.ringtonesmotorola.Audio275507.PlaylistManager.broadcast.ERROR";

    /**
     * Keeps the service's playlist position in step with a newly loaded playlist and hands it to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. A service without a playlist simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    // The service is playing an unrelated playlist, so it is left alone and does
                    // not receive the new one.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Find the index of the service's current track in the new playlist
                    int actualIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it still points at the item the
                    // service plays. Otherwise the item is looked up in the new playlist, first as
                    // an item and then by uri. For example, an item at index 4 before that sits at
                    // 6 after a reload gives 6.
                    if (actualIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(actualIndex), audioService.getCurrentItem())) {
                        AudioItem activeItem = audioService.getCurrentItem();
                        if (activeItem != null) {
                            actualIndex = newPlaylist.indexOf(activeItem);
                            if (actualIndex == -1) {
                                actualIndex = newPlaylist.indexOfUri(activeItem.uri);
                            }
                        } else {
                            actualIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(actualIndex)) {
                        newPlaylist.setCurrentIndex(actualIndex);
                    }
                }
                // Carries the service's playback state over, so the list shows playing or paused
                // marks on the new instance.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED adopt the manager's current
     * playlist with the stored modes, sync it into the service and redraw. LOADED also saves the
     * playlist back. NOT_LOADED starts an expansion, and EXPANDED or an expansion error hides the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // PLAYLIST_SAVED message is ignored
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Playlist was loaded from file or resources; update the UI
                boolean equivalentPlaylist = true;
                // Compared against the playlist held before the swap below. A missing service
                // counts as not equivalent, which also keeps the later audioService calls off a
                // null service.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    equivalentPlaylist = false;
                }
                RepeatMode repeatMode = loadRepeatMode();
                ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio275507_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // The expansion request already asks for a save through
                    // EXTRA_SAVE_AFTER_EXPANDING, so only the LOADED branch calls savePlaylist.
                    savePlaylist();

                    if (equivalentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    shouldRefreshOnPlay();
                    updateSeekBar();
                    isSeekBarLoggingEnabled();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                    isAutoPlayEnabled();
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // Expand the playlist
                expandPlaylist();

            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                boolean equivalentPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    equivalentPlaylist = false;
                }
                RepeatMode repeatMode = loadRepeatMode();
                ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio275507_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    if (equivalentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isAutoPlayEnabled();
                }
                hideRefreshAction();
            } else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
                // Don't do anything
            } else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
                String stateString = intent.getStringExtra(EXTRA_PLAYLIST_STATUS);
                if (stateString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stateString);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isAutoPlayEnabled();
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Reads the stored name, with SEQUENTIAL as the default. The fallbacks to the playlist, then
     * the service, then SEQUENTIAL run only when no preferences object is returned.
     */
    private ShuffleMode loadShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = ShuffleMode.valueOf(sharedPreferences.getString(PREF_PLAY_MODE, ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same lookup as loadShuffleMode, with OFF as the stored default and the final fallback.
     */
    private RepeatMode loadRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = RepeatMode.valueOf(sharedPreferences.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Shows the repeat-one icon for ONE_TRACK. The other modes show the plain icon. ALL_TRACKS and
     * ONE_TRACK are tinted with the primary color as active, and OFF with the secondary color.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeatIndicatorImageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicatorImageView != null) {
            switch (repeatMode) {
                case ALL_TRACKS: {
                    repeatIndicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicatorImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                case OFF: {
                    repeatIndicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                case ONE_TRACK: {
                    repeatIndicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicatorImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                default: {
                    repeatIndicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only changes the tint to the active primary color.
     * SEQUENTIAL and any other value reset the drawable and use the secondary color.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case SHUFFLE: {
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                default: {
                    // Revert to default
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * Applies the mode to the service and to this playlist, updates the icon and saves the
     * preference. A toast appears only when a message is given, so the menu path, which passes
     * null, stays silent.
     */
    private void setRepeatMode(RepeatMode repeat, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        updateRepeatIcon(repeat);
        savePreferences(repeat);
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void savePreferences(RepeatMode repeat) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeat.name());
                editor.commit();
            }
        }
    }

    /**
     * Switching shuffle on reshuffles this playlist. The service's playlist is reshuffled only if
     * its order differs from this one's. When onServiceConnected has adopted the service's
     * instance, both are one object, so it is shuffled only once. Switching off never reorders
     * anything.
     */
    private void setShuffleMode(ShuffleMode shuffle, String message) {

        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == ShuffleMode.SHUFFLE) {
                // Reshuffle remaining files
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffle;
            if (shuffle == ShuffleMode.SHUFFLE) {
                boolean reshuffle = true;
                if (playlist != null) {
                    reshuffle = !servicePlaylist.hasSameOrder(playlist);
                }
                if (reshuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffle);
        savePreferences(shuffle);
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void savePreferences(ShuffleMode shuffle) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_PLAY_MODE, shuffle.name());
                editor.commit();
            }
        }
    }

    /**
     * Reuses one Toast, so quick repeated taps replace its text instead of queueing several
     * toasts.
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
     * Records the text in statusText even when no title view exists yet, so it is saved and
     * restored with the bundle.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Before API 23 no grant is needed, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Counts as phone-capable unless the telephony service reports PHONE_TYPE_NONE. A missing
     * TelephonyManager also counts as capable.
     */
    private boolean isPhoneCapable() {
        boolean isPhoneCapable = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int type = telephonyManager.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                isPhoneCapable = false;
            }
        }
        return isPhoneCapable;
    }

    /**
     * True when the service holds this same playlist, whether or not anything is currently
     * playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null) {
            isPlaying = playlist.isSameAs(audioService.getPlaylist());
        }
        return isPlaying;
    }

    /**
     * Sets an empty builder-made playlist with this screen's id and stored modes as the manager's
     * current playlist. It then asks the manager to expand it from the resource arrays and save
     * the result, and shows the refresh spinner until an EXPANDED or error broadcast arrives.
     */
    private void expandPlaylist() {

        Intent intent = new Intent(ACTION_PLAYLIST_EXPAND, null, getApplicationContext(), Audio275507_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.playlistId = FILE_FOLDER + "/" + PLAYLIST_ID;
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = loadShuffleMode();
        playlistBuilder.repeatMode = loadRepeatMode();
        playlistBuilder.className = getClass().getName();

        Audio275507_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra(EXTRA_FILES_RES_ID, R.array.Audio275507_track_files);
        intent.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio275507_track_titles);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio275507_track_descriptions);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio275507_track_types);

        intent.putExtra(EXTRA_PLAYLIST_FILENAME, MEDIA_PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers
     * expandPlaylist. maxAgeMillis bounds how old the saved file may be.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, this, Audio275507_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, MEDIA_PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent(ACTION_PLAYLIST_SAVE, null, this, Audio275507_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, MEDIA_PLAYLIST_FILENAME);
        // Set first so the manager saves this exact instance.
        Audio275507_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Moves the cursor, then plays only if the adapter has an item at that index and a service is
     * held. The playlist is handed to the service and a play intent starts that index. Clearing
     * trackTitleView makes the next updateSeekBar reload the title.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, index);
                startService(intent);

                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    // The play intent is reused for binding, so a screen that was not yet bound
                    // starts receiving state as soon as the service connects.
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Creates the adapter the first time and swaps its playlist on later calls, then restores the
     * saved scroll row. On a fresh launch with a service already held, it starts track 0 if the
     * player is stopped, or paused on another playlist. Without a service, onServiceConnected
     * makes that decision instead.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // First time initialization
                int itemViewResId = R.layout.audio_list_row_audio275507;
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, itemViewResId));
            } else {
                // Subsequent calls
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                int index = sharedPreferences.getInt(PREF_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (needsRefresh && playlist != null) {
                if (audioService != null) {
                    boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                        playTrack(0);
                    }
                    needsRefresh = false;
                }
            }
        }
    }

    /**
     * Binds the player and registers the three receivers, each guarded so a repeated start does
     * not duplicate them. onStop undoes each one.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        // Bind to the player service if we haven't yet.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(ACTION_AUDIO_START, null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_PLAYING_TRACK_TITLE_CHANGED);
            filter.addAction(BROADCAST_PLAYBACK_POSITION_CHANGED);
            filter.addAction(BROADCAST_PLAYING_TRACK_CHANGED);
            filter.addAction(BROADCAST_PLAYER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_RINGTONE_SET);
            filter.addAction(BROADCAST_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving. It then cancels the cache
     * sync, unbinds, unregisters, stops blinking with the label left visible, and drops the cached
     * views so the next start finds them again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (Audio275507_PlaylistManager.isSaving(this)) {
                // Don't save it again
            } else {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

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
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Collapses the refresh item's action view and clears any deferred request to start the
     * spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * If the menu has not been built yet, the request is remembered in startProgressWhenReady, and
     * onCreateOptionsMenu starts the spinner once the item exists.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on every pause lets refreshList restore the scroll row however the screen is
        // left.
        savePlaybackPosition();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * On return to an expandable playlist, the ad is refreshed and the manager status is read
     * again. EXPANDED triggers a new expansion, and SAVED loads the file if it is under a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus state = Audio275507_PlaylistManager.readStatus(this);

            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                long maxAgeMillis = 1440 * 60 * 1000L;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Returning from the write-settings screen continues to the storage step only if access is
        // now granted and a request is still pending. Otherwise the request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    ensureStoragePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending info item, the failed uri and the dialog fields. The scroll offset is
     * saved only while the info dialog is showing. The pending ringtone pair is saved so a
     * permission flow can finish after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            // Save the Y position of the scroll view
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_STATUS_TEXT, statusText);
        outState.putInt("PendingRequestCode", pendingRingtoneType);
        outState.putInt("PendingItemIndex", pendingTrackIndex);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels an info fetch still running, so its callback does not show dialogs on a
        // destroyed screen.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Repeat items report handled only when a playlist exists. The shuffle items and any unhandled
     * id leave result false, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;

            // Prefers the service's now-playing text, unless it is empty or no_track, and adds the
            // uri for remote items. Without a prepared service it describes the playlist's current
            // item. It falls back to listening_to with the app name.
            case R.id.share:
                String sharedText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        sharedText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (sharedText.length() > 0) {
                                sharedText += " ";
                            }
                            sharedText += audioItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        sharedText = describeItem(currentItem);
                    }
                }
                if (sharedText.length() == 0) {
                    sharedText = getString(R.string.listening_to, ActivityUtils.getAppName(this, accentColor));
                }
                Intent intent;
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(intent);
                result = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;

            default:
                break;
        }
        if (result == false) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown. An unrecognized repeat value checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem parentItem = menu.findItem(R.id.shuffle_mode);
        if (parentItem != null) {
            SubMenu submenu = parentItem.getSubMenu();
            if (submenu != null) {
                ShuffleMode playMode = loadShuffleMode();
                int shuffleId;
                if (playMode == ShuffleMode.SEQUENTIAL) {
                    shuffleId = R.id.shuffle_mode_off;
                } else {
                    shuffleId = R.id.shuffle_mode_on;
                }

                MenuItem childItem = submenu.findItem(shuffleId);
                if (childItem != null) {
                    childItem.setChecked(true);
                }
            }
        }

        parentItem = menu.findItem(R.id.repeat_mode);
        if (parentItem != null) {
            SubMenu submenu = parentItem.getSubMenu();
            if (submenu != null) {
                RepeatMode repeatMode = loadRepeatMode();
                int repeatId = -1;
                switch (repeatMode) {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem childItem = submenu.findItem(repeatId);
                if (childItem != null) {
                    childItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        // The refresh item is kept only for playlists that need it. A spinner requested before the
        // menu existed is started here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private CacheSyncTask cacheTask;

    private SetRingtoneReceiver setRingtoneReceiver;
    private CacheBinding cacheState;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Sends the request to SetRingtoneService only if external storage is mounted, the index is
     * valid and the item is not a live stream. A plain ringtone additionally needs a phone-capable
     * device. Each failed check shows its own toast instead.
     */
    private void setRingtoneOfType(final int index, final int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Do not set streams as ringtones
                        String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type));
                        Toast.makeText(Audio275507.this, message, Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio275507.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio275507.this, SetRingtoneService.class);
                        intent.putExtra(EXTRA_RINGTONE_AUDIO_ITEM, audioItem);
                        intent.putExtra(EXTRA_RINGTONE_AUDIO_FOLDER, playlist.folder);
                        intent.putExtra(EXTRA_RINGTONE_TYPE, type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String statusText = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type));
            Toast.makeText(Audio275507.this, statusText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types, which are the only values setRingtoneOfType
     * receives here. Any other value throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {

        String ringtoneTypeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }
}
