/*
 * Shows one screen's list of audio tracks and drives a music control bar (play, pause, previous,
 * next, shuffle, repeat, seek bar, title) through a bound AudioService. The playlist comes from
 * one of two places. It is built straight from resource arrays in onCreate, or it is loaded or
 * expanded by Audio275510_PlaylistManager and handed back through PlaylistManagerReceiver, which
 * calls applyLoadedPlaylist and refreshList. User actions become intents or direct calls on the
 * service, and AudioServiceReceiver turns the service's broadcasts back into seek bar, title and
 * button updates. Shuffle and repeat modes persist in shared preferences, and pendingRequestCode
 * and pendingItemIndex carry a ringtone request across permission dialogs, the system settings
 * screen and restarts. onStart binds and registers receivers and onStop undoes both, so
 * audioService may be null and every use must check it.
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
import com.welviro.ringtonesmotorola.Playlist.AdvanceReason;
import com.welviro.ringtonesmotorola.Playlist.LoadMode;
import com.welviro.ringtonesmotorola.Playlist.PlaylistBuilder;
import com.welviro.ringtonesmotorola.Playlist.RepeatMode;
import com.welviro.ringtonesmotorola.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio275510 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Resource id of the app name, filled in onCreate while it is still -1. It is later passed to
     * ActivityUtils.getAppName to build the fallback "listening to" share text.
     */
    private int colorTheme = -1;
    /**
     * Set only by audioServiceConnection and cleared in onDestroy. It stays null until the first
     * bind completes, which is why nearly every method checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when cacheServiceConnection connects. The context menu cases fall back to sending
     * AudioCache intents when it is null, and isCachedOnDisk answers false.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Request code of the ringtone action waiting on a permission: 1 ringtone, 2 notification, 3
     * alarm, -1 none. It is saved in instance state and reset to -1 after each grant, denial or
     * cancel.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position the pending ringtone action applies to, or -1. It travels with
     * pendingRequestCode and is read in onRequestPermissionsResult.
     */
    private int pendingItemIndex = -1;
    /**
     * Cancelled and dropped in onStop so no background pass keeps touching the playlist after the
     * screen is hidden.
     */
    private CacheRefreshTask cacheRefreshTask;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * True only between onServiceConnected and onStop or a disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is issued. This lets onStart skip a second bind while a
     * connection is still on its way, and lets onStop unbind even before the connection arrives.
     */
    private boolean bindRequested = false;
    /**
     * The menu flags below start out true and gate the context menu entries and their handlers in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Created with the activity, so it posts to the main thread. Task callbacks use it to open and
     * close dialogs.
     */
    private final Handler handler = new Handler();
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text for the track info dialog (id 2). They are written by
     * setTrackInfoFields, read by onPrepareDialog, and saved and restored with instance state so
     * the dialog can be rebuilt after a rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is saved as a parcelable
     * so onPrepareDialog can restart the fetch after recreation.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because it is written from the fetch task's error callback. onPrepareDialog
     * compares a stream's URI against it to decide whether to fetch again.
     */
    volatile String lastBadHtml;
    /**
     * Last text given to setTitleText. It is kept so the title can be restored from saved state,
     * and so the receiver can check whether the title currently reads "no track".
     */
    private String statusText;
    /**
     * True when Playlist.isExpandable says the track arrays need the playlist manager. That
     * decides between loading through the manager and building the list directly, and whether
     * onStop and onRestart save or reload.
     */
    private boolean playlistIsExpandable;
    /**
     * True only after a fresh start. The first place to see both a playlist and a bound service
     * plays track 0 and then clears it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private int lastRotation = -1;
    /**
     * Tints for the control bar. applyColorTheme replaces both: normalIconColor goes to play,
     * pause, previous, next and the texts, and activeIconColor goes to shuffle and repeat.
     */
    private int normalIconColor = -536870913;
    private int activeIconColor = -536870913;
    /**
     * Receives the AudioService instance and reconciles the activity's playlist with whatever the
     * service already holds, so reopening the screen during playback does not restart or replace
     * it.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Syncs the seek bar, times and play/pause buttons with any playback already running
            // in the service.
            updateSeekBar();
            if (audioService.getState() == PlaybackState.Paused) {
                startBlink();
            }

            // Case choice: the service holds a non-empty playlist that isSameAs reports equal, so
            // the activity adopts the service's instance and both share one current index. The
            // service holds a different non-empty playlist, so nothing changes and that playback
            // continues. The service holds none or an empty one, so ours is pushed to it.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Each hand-over of a playlist in this class resets startIndex to 0 and
                        // turns off the service's auto play. Playback then starts only through an
                        // explicit play intent.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // autoPlayPending is true only after a fresh start with no saved state. It is
                // cleared whether or not track 0 was sent, so a rebind later never plays again.
                if (autoPlayPending) {
                    // The && binds tighter than ||, so track 0 plays if the service is stopped, or
                    // if it is paused on a different playlist. A paused copy of this same playlist
                    // is left alone.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Points the cache service at this activity's own cache data file.
            audioCacheService.requestCacheFile("Audio275510_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The holder is dropped along with the connection.
            cacheConnectionHolder = null;
        }
    };
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private CacheConnectionHolder cacheConnectionHolder;
    private MenuItem refreshItem;
    private boolean refreshAnimating;
    private boolean needRefreshAction;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    // Toggles the current time view on and off while playback is paused
    private BlinkController refreshTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Two-phase toggle: when the flag is false the time view is hidden and the flag
            // becomes true, and on the next tick it is shown and the flag returns to false.
            // Starting from false, the first tick hides the time.
            boolean visible = false;
            if (currentTimeView != null) {
                if (showingTrackInfoBlink) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                if (!showingTrackInfoBlink) {
                    visible = true;
                }

                showingTrackInfoBlink = visible;
            }

        }
    });
    /**
     * Phase flag of the blink runnable above, not tied to the track info dialog.
     */
    private boolean showingTrackInfoBlink = false;
    /**
     * Self-rescheduling tick: each run copies the service position into the seek bar and time
     * text, then posts itself again 1000 ms later only while the service reports playing. Pausing
     * or stopping therefore ends the loop without explicit removal.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position, so the time shows 0:00.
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
        }
    };
    /**
     * True while info dialog 2 is on screen. Its OK and cancel listeners clear it, and it is saved
     * so the dialog can be restored.
     */
    private boolean showingTrackInfo;

    /**
     * Fills the dialog fields from the item and any stream info. Artist, album and year are always
     * blanked here, so onPrepareDialog hides those sections for every item shown through this
     * path.
     */
    private void setTrackInfoFields(AudioItem item, TrackInfo2 info) {
        // Compares against the TrackInfo2.empty() instance by reference; only real info adds the
        // song title and listener statistics.
        if (info != null && info != TrackInfo2.empty()) {
            String newline = System.getProperty("line.separator");
            // Example: item title "Radio A" with song "Tune B" gives "Radio A", two line
            // separators, then "Tune B". With no song title it is just "Radio A".
            if (info.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }

            // A non-zero status picks the online text. Listener counts and bitrate are formatted
            // into resource strings, one per line.
            this.trackInfoShoutcast = (info.status != 0 ? this.getString(R.string.metadata_status_online) : this.getString(R.string.metadata_status_offline)) + newline + this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline + this.getString(R.string.metadata_peak_listeners, info.peakListeners) + newline + this.getString(R.string.metadata_max_listeners, info.maxListeners) + newline + this.getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Builds the "listening to" text for an item from its title, artist, album and year, or from its URI.
     */
    private String describeItem(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The metadata goes in parentheses in artist, album, year order, skipping the
                // blank ones. Example: title "Song", artist "Ann", year "1999" gives "Song (Ann,
                // 1999)"; album only gives "Song (Best)".
                if (hasArtist || hasAlbum || hasYear) {
                    String metadata = title + " (";
                    if (hasArtist) {
                        metadata = metadata + artist;
                        if (hasAlbum) {
                            metadata = metadata + ", " + album;
                        }
                        if (hasYear) {
                            metadata = metadata + ", " + year;
                        }
                    } else if (hasAlbum) {
                        metadata = metadata + album;
                        if (hasYear) {
                            metadata = metadata + ", " + year;
                        }
                    } else if (hasYear) {
                        metadata = metadata + year;
                    }
                    title = metadata + ")";
                }
                // Remote items get their URI appended after a space, so the shared text points at
                // the stream.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                result = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }

        // A non-empty result is wrapped in the listening_to string, an empty one is returned as it is.
        return (result.length() > 0) ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Runs ringtone action requestCode (1, 2 or 3) on itemIndex once storage write permission is
     * held. If the permission is missing it either asks through a rationale dialog or asks the
     * system directly, and the answer comes back in onRequestPermissionsResult with the same code.
     */
    private void requestStoragePermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        // A non-zero result means the permission is not PERMISSION_GRANTED.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -2 is the negative (Cancel) button and -1 the positive (OK) button. Only
                        // OK keeps the pending values alive for the permission callback.
                        switch(which) {
                            case -2:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Audio275510.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }

        } else {
            // Already granted: the action runs at once and the pending values are cleared, because
            // no callback will follow.
            switch(requestCode) {
                case 1:
                    this.setRingtoneOfType(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtoneOfType(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtoneOfType(itemIndex, RingtoneManager.TYPE_ALARM);
            }

            this.pendingRequestCode = -1;
            this.pendingItemIndex = -1;
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions are ignored, so a click that maps to no row does nothing.
        if (position >= 0) {
            this.playTrack(position);
            getEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        // Each entry uses its group id as the action code and the row position as its item id.
        // onContextItemSelected reads both back, so the numbers here must match the cases there.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry (group 6) is added only when the row resolves to an item;
                // otherwise the header falls back to a generic title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs isPhoneAvailable, since setRingtoneOfType refuses
            // ringtones on devices without telephony.
            if (this.ringtoneMenuEnabled && this.isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio275510_activity_title);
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
        // Delegates to the static checker shared by all instances, with "material" as the key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Applies the mode to the activity's playlist and to the service's copy, persists it, and
     * optionally shows a toast. Options menu callers pass null so no toast appears.
     */
    private void setShuffleMode(ShuffleMode newMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = newMode;
            if (newMode == ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            // The service copy is shuffled only if its order differs from ours or we have none.
            // When both fields hold the same instance, the single shuffle above already counts,
            // and hasSameOrder stops a second shuffle.
            if (newMode == ShuffleMode.SHUFFLE && (this.playlist != null && !servicePlaylist.hasSameOrder(this.playlist) || this.playlist == null)) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIcon(newMode);
        // Saved under PLAYLIST_MODE in the shared preferences file that getShuffleMode reads
        // first; commit writes synchronously before returning.
        SharedPreferences preferences = this.getSharedPreferences("com.welviro.ringtonesmotorola.AudioActivity", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Pushes the mode to the service and to our playlist, then updates the icon and preferences
     * exactly as setShuffleMode does, under REPEAT_MODE.
     */
    private void setRepeatMode(RepeatMode newMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(newMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = newMode;
        }

        this.updateRepeatIcon(newMode);
        SharedPreferences preferences = this.getSharedPreferences("com.welviro.ringtonesmotorola.AudioActivity", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    // Writing system settings needs an explicit grant from API level 23 on.
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Step one of the ringtone flow on devices that need the write settings grant. OK opens the
     * system settings screen for this package with request code 50, and onActivityResult resumes
     * with the storage check. Cancel or dismiss forgets the pending action.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case -2:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.welviro.ringtonesmotorola"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing maxAgeMillisecs
     * as an extra. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMillisecs) {
        Intent intent = new Intent("com.welviro.ringtonesmotorola.Audio275510.PlaylistManager.action.LOAD", (Uri)null, this, Audio275510_PlaylistManager.class);
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", "Audio275510_playlist.json");
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(intent);
    }

    /**
     * Called from fetch callbacks. The dialog swap is posted to the main-thread handler, while the
     * task and pending item are cleared immediately so a cancel arriving meanwhile finds nothing
     * to cancel.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Order matters: the progress dialog is removed, the fields are filled, and
                    // the scroll is reset before showDialog(2) triggers onPrepareDialog, which
                    // reads these fields.
                    removeDialog(3);
                    setTrackInfoFields(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewBadHtml(item.uri);
                }
            });
        }

    }

    /**
     * SEQUENTIAL and unknown modes get the shuffle drawable tinted with activeIconColor. SHUFFLE
     * keeps the current drawable and is tinted with normalIconColor.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch(mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(this.normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Looks the view up once and keeps it; onStop does not clear it, unlike titleView and seekBar.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }

    }

    /**
     * OFF gets the repeat drawable in activeIconColor, ONE_TRACK the repeat-one drawable in
     * normalIconColor, and ALL_TRACKS the repeat drawable; its final tint is normalIconColor, set
     * by the later setColorFilter call.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView view = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch(mode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(this.normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(this.normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play always hands our playlist to the service first, then asks for the
                    // current index (0 when there is no playlist). This makes the button take over
                    // from any other playlist the service was playing.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, Audio275510.this, audioService.getClass());
                    intent.putExtra("com.welviro.ringtonesmotorola.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
                    intent.putExtra("com.welviro.ringtonesmotorola.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(audioService.getPauseAction(), null, Audio275510.this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(audioService.getStopAction(), null, Audio275510.this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service only when it holds our playlist.
                // Otherwise they just move the local selection and redraw the list without
                // starting playback.
                if (this.isOurPlaylistPlaying()) {
                    this.startService(new Intent(audioService.getPreviousAction(), null, Audio275510.this, audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isOurPlaylistPlaying()) {
                    this.startService(new Intent(audioService.getNextAction(), null, Audio275510.this, audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Two-state toggle read from preferences: SEQUENTIAL becomes SHUFFLE, and anything
                // else becomes SEQUENTIAL.
                if (this.getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
                // naming the new mode.
                RepeatMode repeatMode = this.getRepeatMode();
                switch(repeatMode) {
                    case OFF:
                        this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Both buttons share one click listener, which tells them apart by the which code (-1 OK, -2
     * Cancel). Back or outside taps go to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playback is on and the
     * service holds our playlist, so another screen's playback leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = false;
        if (isPlaying && this.isOurPlaylistPlaying()) {
            showPause = true;
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    private boolean isCachedOnDisk(String uri) {
        boolean cached;
        // True only when the cache service is bound, the URI is non-empty and the service's path
        // for it exists on disk.
        if (this.audioCacheService != null && uri != null && uri.length() > 0 && (new File(this.audioCacheService.getFilePath(uri))).exists()) {
            cached = true;
        } else {
            cached = false;
        }

        return cached;
    }

    /**
     * True when the string is non-null and differs from lastBadHtml. A null lastBadHtml therefore
     * counts every non-null value as new.
     */
    private boolean hasNewBadHtml(String html) {
        boolean isNew;
        if (html != null && !html.equals(this.lastBadHtml)) {
            isNew = true;
        } else {
            isNew = false;
        }

        return isNew;
    }

    /**
     * Fits a freshly loaded or expanded playlist to what the service is doing, then hands it to
     * the service. Callers have already stored it in this.playlist.
     */
    private void applyLoadedPlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's playlist does not match ours, the new list is handed over only
                // when isSameAs says it is the same list. In that case the service's current track
                // is carried over into it; otherwise the method returns and the service keeps its
                // own playlist.
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's stored index is trusted only when its item equals the
                    // service's current item. Otherwise the current item is searched in the new
                    // list, first as an item and then by URI. Example: current URI at index 5
                    // before, at index 7 in the new list, gives current index 7.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's playback state, which savePlaylistState later
                // persists.
                newPlaylist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }

    }

    /**
     * One Toast is reused, so rapid messages replace the text shown instead of queueing separate
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }

        }
    }

    /**
     * Called with -1 from onCreate and with the toolbar swatch's text colour from
     * onToolbarSwatchReady. -1 means the normal colour comes from the toolbar theme's text colour,
     * and the active colour is that theme's accent, falling back to the normal colour.
     */
    private void applyColorTheme(int swatchTextColor) {
        if (swatchTextColor == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                Context themedContext = ThemeUtils.themedContext(this, themeRes);
                this.normalIconColor = ThemeUtils.getTextColor(themedContext);
            }
        } else {
            this.normalIconColor = swatchTextColor;
        }

        this.activeIconColor = this.normalIconColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context themedContext = ThemeUtils.themedContext(this, toolbarTheme);
            this.activeIconColor = ThemeUtils.getAccentColor(themedContext, this.normalIconColor);
        }

        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.normalIconColor);
        }

        textView = (TextView)this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.normalIconColor);
        }

        imageView = (ImageView)this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.normalIconColor);
        }

    }

    /**
     * Sends the item at itemIndex to SetRingtoneService as ringtone, notification or alarm. The
     * checks run in order: external storage mounted, playlist present, index valid, item not a
     * live stream, then phone present unless the type is not a ringtone. The first failure shows a
     * toast and stops.
     */
    private void setRingtoneOfType(int itemIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if ("mounted".equals(state)) {
          if (this.playlist != null) {
            AudioItem item = null;
            if (this.playlist.isValidIndex(itemIndex)) {
              item = this.playlist.getItem(itemIndex);
            }

            if (item != null) {
              if (item.type.isLiveStream()) {
                Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
              } else if (this.isPhoneAvailable() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.welviro.ringtonesmotorola.SetRingtoneService.AUDIO_ITEM", item);
                // The playlist folder goes along with the item, presumably so the service can find
                // asset files.
                intent.putExtra("com.welviro.ringtonesmotorola.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.welviro.ringtonesmotorola.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                this.startService(intent);
              } else {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    /**
     * Makes index current, then starts it in the service using the adapter's item to confirm the
     * row exists. Without an adapter, item or service only the local index moves.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null?(AudioItem)adapter.getItem(index):null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, Audio275510.this, audioService.getClass());
            intent.putExtra("com.welviro.ringtonesmotorola.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping titleView makes the next updateSeekBar reload the title from the service's
            // now-playing text.
            this.titleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                // If the service is not bound yet, the same play intent is used to bind, and
                // onServiceConnected finishes the UI sync.
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }
    }

    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label. Any other value throws IllegalArgumentException,
     * so callers pass only the three types used in setRingtoneOfType.
     */
    private String getTypeLabel(int ringtoneType) {
        String label;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                label = this.getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                label = this.getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return label;
    }

    /**
     * Records the text in statusText even when the view is missing, so it can still be saved and
     * restored.
     */
    private void setTitleText(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(text);
        }

    }

    /**
     * Asks the manager to rebuild the playlist from the track resource arrays and save the result.
     * A bare playlist carrying only id, modes and class name is parked as the manager's current
     * playlist for it to fill. PLAYLIST_EXPANDED or ERROR later stops the refresh animation.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.welviro.ringtonesmotorola.Audio275510.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Audio275510_PlaylistManager.class);
        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.playlistId = "Audio275510/playlist_759630_417767_275510";
        builder.loadMode = LoadMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.className = this.getClass().getName();
        Audio275510_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILES_RES_ID", R.array.Audio275510_track_files);
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio275510_track_titles);
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio275510_track_descriptions);
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio275510_track_types);
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", "Audio275510_playlist.json");
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Binds the playlist to the list, creating the adapter on first use and swapping its data
     * afterwards. It then restores the saved scroll position and may perform the one-time auto
     * play.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio275510));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                // listIndex comes from this activity's own preferences, written by
                // savePlaylistState; 0 on first run.
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if (this.autoPlayPending && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Same rule as in onServiceConnected: stopped, or paused on another playlist,
                // starts track 0. Whichever of the two paths runs first with both pieces ready
                // clears the flag.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }

                this.autoPlayPending = false;
            }

        }
    }

    /**
     * Preferences win, with OFF as the default. The playlist or service value is used only if
     * preferences are unavailable. valueOf throws on a name that is not a RepeatMode constant.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences preferences = this.getSharedPreferences("com.welviro.ringtonesmotorola.AudioActivity", 0);
        if (preferences != null) {
            String name = preferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(name);
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup order as getRepeatMode, using PLAYLIST_MODE and SEQUENTIAL as the default.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences preferences = this.getSharedPreferences("com.welviro.ringtonesmotorola.AudioActivity", 0);
        if (preferences != null) {
            String name = preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(name);
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row in listIndex, or 0 when none is fully visible. It also
     * stores the playlist's playback state and current index.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Despite the name, this does not check that anything is playing. It is true whenever the
     * service holds a playlist that isSameAs ours, including while paused or stopped.
     */
    private boolean isOurPlaylistPlaying() {
        boolean ours;
        if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist())) {
            ours = true;
        } else {
            ours = false;
        }

        return ours;
    }

    /**
     * Stops the blink and forces the time view visible, since the toggle may have left it hidden.
     */
    private void stopBlink() {
        if (this.refreshTimer != null && this.currentTimeView != null) {
            this.refreshTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        // A missing TelephonyManager counts as having a phone. Only phone type 0 (PHONE_TYPE_NONE)
        // reports none.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * When the refresh menu item does not exist yet, refreshAnimating remembers the request and
     * onCreateOptionsMenu starts the animation once the item is created. The flag is also saved
     * across recreation.
     */
    private void startRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.refreshAnimating = false;
        } else {
            this.refreshAnimating = true;
        }

    }

    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.refreshAnimating = false;
    }

    /**
     * Puts the bar and the time text back to zero after a stop.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    /**
     * Looks up the seek bar every call, because onStop clears it. The bar is enabled only when the
     * service holds our playlist. Once the track is prepared it gets the duration as max and the
     * current position, and the one-second updater starts if playback is running.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isOurPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.titleView == null) {
                        this.setTitleText(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getPosition();
                    // -1 from getPosition or getDuration means unknown and is shown as 0:00.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. Progress set by the updater or by broadcasts has
                        // fromUser false and so never seeks back. Dragging while another playlist
                        // plays just moves the time text.
                        if (fromUser && audioService != null) {
                            if (isOurPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }

        }
    }

    /**
     * Parks our playlist as the manager's current one before starting the save, since the intent
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.welviro.ringtonesmotorola.Audio275510.PlaylistManager.action.SAVE", (Uri)null, this, Audio275510_PlaylistManager.class);
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", "Audio275510_playlist.json");
        Audio275510_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Starts the paused-state blink.
     */
    private void startBlink() {
        if (this.refreshTimer != null) {
            this.refreshTimer.start();
        }

    }

    private void updateModeIcons() {
        ShuffleMode shuffleMode = this.getShuffleMode();
        this.updateShuffleIcon(shuffleMode);
        RepeatMode repeatMode = this.getRepeatMode();
        this.updateRepeatIcon(repeatMode);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int mItemIndex = menuItem.getItemId();
        boolean handled;
        if (mItemIndex != -1) {
            AudioItem item;
            switch(menuItem.getGroupId()) {
                case 1:
                  if (this.ringtoneMenuEnabled) {
                    // Ringtone-type actions first need the write settings grant, then storage
                    // permission, and only then does setRingtoneOfType run.
                    if (this.canWriteSettings()) {
                      this.requestStoragePermission(1, mItemIndex);
                    } else {
                      this.requestWriteSettingsPermission(1, mItemIndex);
                    }
                  }
                break;
                case 2:
                  if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                      this.requestStoragePermission(2, mItemIndex);
                    } else {
                      this.requestWriteSettingsPermission(2, mItemIndex);
                    }
                  }
                break;
                case 3:
                  if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                      this.requestStoragePermission(3, mItemIndex);
                    } else {
                      this.requestWriteSettingsPermission(3, mItemIndex);
                    }
                  }
                break;
                case 4:
                  if (this.shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                      item = this.playlist.getItem(mItemIndex);
                      if (item != null) {
                        String message = this.describeItem(item);
                        // If the item yields no text, the share falls back to "listening to" plus
                        // the app name.
                        if (message.length() == 0) {
                          message = this.getString(R.string.listening_to, ActivityUtils.getAppName(this, this.colorTheme));
                        }

                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", message);
                      } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                      }
                    } else {
                      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                      this.startActivity(shareIntent);
                    }
                }
                break;
                case 6:
                  if (this.playlist != null) {
                    item = this.playlist.getItem(mItemIndex);
                    if (item != null) {
                      // The track info flow continues in onPrepareDialog, which reads pendingItem
                      // when dialog 3 is prepared.
                      this.pendingItem = item;
                      this.showDialog(3);
                    }
                  }
                break;
                case 11:
                  if (this.playlist != null) {
                    item = this.playlist.getItem(mItemIndex);
                    // Groups 11 and 12 both download cacheable, non-stream items. The true or
                    // false third argument matches the AUTOPLAY extra used when the cache service
                    // is not bound and an intent is sent instead.
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                      if (this.audioCacheService != null) {
                        this.audioCacheService.downloadFile(item.uri, false, true);
                      } else {
                        Intent intent = new Intent("com.welviro.ringtonesmotorola.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.welviro.ringtonesmotorola.extra.FROM_URI", item.uri);
                        intent.putExtra("com.welviro.ringtonesmotorola.extra.AUTOPLAY", true);
                        this.startService(intent);
                      }

                      getEventName();
                      this.getActivityTitleForAnalytics();
                    }
                  }
                break;
                case 12:
                  if (this.playlist != null) {
                    item = this.playlist.getItem(mItemIndex);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(item.uri, false, false);
                        } else {
                            Intent intent = new Intent("com.welviro.ringtonesmotorola.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.welviro.ringtonesmotorola.extra.FROM_URI", item.uri);
                            intent.putExtra("com.welviro.ringtonesmotorola.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                break;
                case 13:
                  if (this.playlist != null && this.audioCacheService != null) {
                    item = this.playlist.getItem(mItemIndex);
                    if (item != null) {
                        // Cancelling needs the bound cache service; without it nothing happens.
                        this.audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
                case 14:
                  // Groups 14 and 15 both just play the row.
                  this.playTrack(mItemIndex);
                  getEventName();
                  this.getActivityTitleForAnalytics();
                break;
                case 15:
                  this.playTrack(mItemIndex);
                  getEventName();
                  this.getActivityTitleForAnalytics();
                break;
                case 16:
                  if (this.audioService != null && this.playlist != null) {
                    // Pause and stop act only when the service holds our playlist and the row is
                    // its current track, so menus on other rows cannot stop unrelated playback.
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(mItemIndex)) {
                      this.audioService.startIndex = 0;
                      this.audioService.setAutoPlay(false);
                      this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                }
                break;
                case 17:
                  if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(mItemIndex)) {
                      this.audioService.startIndex = 0;
                      this.audioService.setAutoPlay(false);
                      this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                }
                break;
                case 18:
                  if (this.audioService != null && this.playlist != null) {
                    boolean changed;
                    // Restart from the beginning. For the current row of our playing list it seeks
                    // to 0 and also clears saved cache progress. For other rows only the saved
                    // progress is cleared, which needs the cache service. The list redraws when
                    // anything changed.
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(mItemIndex)) {
                      this.audioService.startIndex = 0;
                      this.audioService.setAutoPlay(false);
                      this.audioService.seekTo(0);
                      if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(mItemIndex), 0);
                      }
                      changed = true;
                    } else if (this.audioCacheService != null) {
                      this.audioCacheService.setItemProgress(this.playlist.getUri(mItemIndex), 0);
                      changed = true;
                    } else {
                      changed = false;
                    }

                    if (changed) {
                      RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                      if (adapter != null) {
                        adapter.notifyDataSetChanged();
                      }
                    }
                }
                break;
                case 19:
                  if (this.playlist != null) {
                    item = this.playlist.getItem(mItemIndex);
                    if (item != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            // Delete uses the bound service directly, or else a DELETE intent with
                            // the URI.
                            Intent intent = new Intent("com.welviro.ringtonesmotorola.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.welviro.ringtonesmotorola.extra.FROM_URI", item.uri);
                            this.startService(intent);
                        }
                    }
                }
                break;
                default:
                    return super.onContextItemSelected(menuItem);
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the write settings screen. If the grant is now held and an action is still
        // pending (restored from saved state if the activity was recreated), the flow moves on to
        // the storage permission; otherwise the pending action is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    this.requestStoragePermission(this.pendingRequestCode, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Wires up the control bar and list, restores saved UI state, then picks how the playlist
        // is obtained. Binding and receivers wait for onStart, so loaded results and service state
        // arrive later.
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio275510_activity_title);
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated root's own id instead of giving it a new one.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.colorTheme == -1) {
            this.colorTheme = ActivityUtils.getAppNameResId(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
          this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
          // Keys read here must match those written in onSaveInstanceState, including the spelling
          // "LastBad7Html".
          this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
          this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
          // True when a track info fetch was running or its dialog was open, so the restored
          // dialog machinery can pick it up.
          restoringTrackInfo = this.pendingItem != null || this.showingTrackInfo;
          this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
          this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
          this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
          this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
          this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
          this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
          this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
          this.statusText = savedInstanceState.getString("StatusText");
          if (this.statusText != null) {
            this.setTitleText(this.statusText);
          }

          this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
          this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
          this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
          this.pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
          this.pendingItemIndex = savedInstanceState.getInt("PendingItemIndex", -1);
        } else {
          restoringTrackInfo = false;
        }

        // Auto play is armed only on a fresh start, never after recreation.
        this.autoPlayPending = savedInstanceState == null;
        // The manager is idle, so the playlist is either loaded from its saved file or built here.
        // The load normally accepts a file up to 86400000 ms (one day) old; while track info is
        // shown or restored, 0 is passed instead.
        if (!Audio275510_PlaylistManager.isLoading(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio275510_track_types, R.array.Audio275510_track_files);

            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                this.startPlaylistLoad(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                PlaylistBuilder builder = new PlaylistBuilder(this);
                builder.playlistId = "Audio275510/playlist_759630_417767_275510";
                builder = builder.fromResources(this, R.array.Audio275510_track_files, R.array.Audio275510_track_titles, R.array.Audio275510_track_descriptions, R.array.Audio275510_track_types);
                builder.loadMode = LoadMode.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.className = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshList();
            }
        } else {
            // The manager is already loading, so its broadcast will deliver the playlist. A fresh
            // start still needs the expandable flags, and a running expansion should show the
            // refresh animation.
            if (savedInstanceState == null) {
                this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio275510_track_types, R.array.Audio275510_track_files);
                this.needRefreshAction = this.playlistIsExpandable;
            }

            if (Audio275510_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is up.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager)this.getSystemService("window");
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // Theme-based colours for now; onToolbarSwatchReady can later override them.
        this.applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and forgets the pending item,
                // so recreation does not restart it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionVisible) {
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

        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the superclass overload that takes the inflater and a flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean returnVal = true;
        switch(menuItem.getItemId()) {
            // This entry only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // Saves the scroll position first, so refreshList can restore it when the expanded
                // playlist arrives.
                this.savePlaylistState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                // Repeat options need a playlist; without one the item counts as unhandled.
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, (String)null);
                    break;
                }
                returnVal = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.OFF, (String)null);
                    break;
                }
                returnVal = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ONE_TRACK, (String)null);
                    break;
                }
                returnVal = false;
                break;
            case R.id.share:
                String message = "";
                String shareText;
                // Share text comes from the service's now-playing text when a track is prepared,
                // skipping the "no track" placeholder, with a remote item's URI appended.
                // Otherwise it comes from describeItem on our current item. If both are empty it
                // falls back to the app name text.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        message = this.getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }

                        message = message + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    message = this.describeItem(this.playlist.getCurrentItem());
                }

                if (message.length() != 0) {
                    shareText = message;
                } else {
                    shareText = this.getString(R.string.listening_to, ActivityUtils.getAppName(this, this.colorTheme));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                // The mode changes, yet returnVal stays false, so super.onOptionsItemSelected also
                // runs for the shuffle entries.
                this.setShuffleMode(ShuffleMode.SEQUENTIAL, (String)null);
                returnVal = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(ShuffleMode.SHUFFLE, (String)null);
                returnVal = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, Audio275510.this, this.audioService.getClass()));
                }
                break;
            default:
                returnVal = false;
        }

        return returnVal || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title falls back to the "no title" string instead of a blank line.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    // Posted so the scroll runs after the new text is laid out;
                                    // scrolling before layout would be clamped to the old content
                                    // height.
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

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == 3) {
            // Live streams use TrackInfoFetchTask on the URI. Assets use AssetInfoTask on an
            // opened file descriptor, and other items use StreamInfoTask. Every callback clears
            // trackInfoTask and pendingItem and either shows dialog 2 or closes dialog 3.
            final AudioItem trackItem = this.pendingItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    // When the stream's URI equals lastBadHtml, no fetch is started and the dialog
                    // opens with the item's own title and description only.
                    if (this.hasNewBadHtml(trackItem.uri)) {
                        this.pendingItem = trackItem;
                        TrackInfoFetchTask.AudioItemListener callbacks = new TrackInfoFetchTask.AudioItemListener() {
                            public final void onTrackInfoFetchCancelled(String uri) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }

                            }

                            @Override
                            public final void onTrackInfo(TrackInfo2 trackInfo) {
                                trackInfoTask = null;
                                // An empty result closes the progress dialog without showing info.
                                if (trackInfo != TrackInfo2.empty()) {
                                    lastBadHtml = null;
                                    showTrackInfo(trackItem, trackInfo);
                                } else {
                                    pendingItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                removeDialog(3);
                                            }
                                        });
                                    }
                                }

                            }

                            @Override
                            public final void onError(String html, int code) {
                                trackInfoTask = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }

                                // The error text is kept so the next request for a stream whose
                                // URI equals it skips the fetch.
                                lastBadHtml = html;
                                pendingItem = null;
                            }
                        };
                        TrackInfoFetchTask fetchTask = new TrackInfoFetchTask(callbacks);
                        this.trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{trackItem.uri});
                    } else {
                        this.showTrackInfo(trackItem, TrackInfo2.empty());
                    }
                } else {
                    this.pendingItem = trackItem;
                    TrackInfoListener callbacks = new TrackInfoListener() {
                        public final void onTrackInfoFetchCancelled(String uri) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }

                        }

                        @Override
                        public final void onTrackInfo(TrackInfo trackInfo) {
                            trackInfoTask = null;
                            if (trackInfo != null) {
                                lastBadHtml = null;
                                // Non-stream items always show the item's own fields; the fetched
                                // TrackInfo only decides whether the dialog opens.
                                showTrackInfo(trackItem, TrackInfo2.empty());
                            } else {
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }

                        }

                        public final void onTrackInfoUnavailable(String uri, String html) {
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                });
                            }

                        }
                    };
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callbacks);
                        this.trackInfoTask = assetTask;
                        try {
                            String uri = trackItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Assets are looked up inside the playlist folder when one is set.
                            // Example: folder "sounds" and uri "a.mp3" give "sounds/a.mp3"; a null
                            // or empty folder gives "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch is abandoned and the
                            // progress dialog is closed.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(callbacks);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{trackItem.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;
        int selectedItemId;
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                ShuffleMode shuffleMode = this.getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    selectedItemId = R.id.shuffle_mode_off;
                } else {
                    selectedItemId = R.id.shuffle_mode_on;
                }

                MenuItem selectedItem = subMenu.findItem(selectedItemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = this.getRepeatMode();
                switch(repeatMode) {
                    case OFF:
                        selectedItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        selectedItemId = R.id.repeat_mode_off;
                }

                MenuItem selectedItem = subMenu.findItem(selectedItemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
          switch(requestCode) {
              case 1:
                  if (grantResults.length > 0 && grantResults[0] == 0) {
                      this.setRingtoneOfType(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                  }
                  break;
              case 2:
                  if (grantResults.length > 0 && grantResults[0] == 0) {
                      this.setRingtoneOfType(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                  }
                  break;
              case 3:
                  if (grantResults.length > 0 && grantResults[0] == 0) {
                      this.setRingtoneOfType(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                  }
                  break;
              default:
                  super.onRequestPermissionsResult(requestCode, permissions, grantResults);
          }

          this.pendingRequestCode = -1;
          this.pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        // When coming back to an expandable playlist, the ad is refreshed. An EXPANDED status
        // triggers a new expansion and a SAVED status reloads the file with a one-day maximum age;
        // other statuses change nothing.
        super.onRestart();
        if (this.playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio275510_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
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
        // Marks that the instance is being retained for a configuration change; onPause clears it
        // again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (this.pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
        savedInstanceState.putInt("PendingRequestCode", this.pendingRequestCode);
        savedInstanceState.putInt("PendingItemIndex", this.pendingItemIndex);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // The bind uses the START action with player type 0, the same value the play button
            // sends.
            Intent intent = new Intent("com.welviro.ringtonesmotorola.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.welviro.ringtonesmotorola.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welviro.ringtonesmotorola.broadcast.STATE_CHANGED");
            filter.addAction("com.welviro.ringtonesmotorola.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.welviro.ringtonesmotorola.broadcast.POSITION_CHANGED");
            filter.addAction("com.welviro.ringtonesmotorola.broadcast.TRACK_CHANGED");
            filter.addAction("com.welviro.ringtonesmotorola.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Audio275510.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welviro.ringtonesmotorola.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.welviro.ringtonesmotorola.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new Audio275510.SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welviro.ringtonesmotorola.Audio275510.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welviro.ringtonesmotorola.Audio275510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welviro.ringtonesmotorola.Audio275510.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welviro.ringtonesmotorola.Audio275510.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welviro.ringtonesmotorola.Audio275510.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Audio275510.PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        this.updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistIsExpandable && !Audio275510_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (this.cacheRefreshTask != null) {
            this.cacheRefreshTask.cancel(true);
            this.cacheRefreshTask = null;
        }

        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        if (this.refreshTimer != null) {
            this.refreshTimer.stop();
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyColorTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that reconciles each playlist row's cache entry with the disk and the
     * player: it clears stale cached flags, starts queued auto downloads and sets live play
     * states. Its activity field must be set before execute.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio275510 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean isPlaylistPlaying = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service is on another playlist, the empty item is used, so the
                    // matches test is made against it.
                    AudioItem playingItem = isPlaylistPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem playlistItem = this.activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean isPlayingItem = playlistItem.matches(playingItem);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A row marked cached loses the flag when caching is disabled or
                                // its file is gone from disk.
                                if (cacheItem.cached && !(storageAvailable && this.activity.isCachedOnDisk(uri))) {
                                    this.activity.audioCacheService.setItemCached(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, a queued, cacheable non-stream row starts
                                // downloading in the background without auto play.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(playlistItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaylistPlaying || !isPlayingItem)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item gets STREAMING or PLAYING while playing, or PAUSED
                            // when paused. A stopped player leaves its state as is.
                            if (isPlaylistPlaying && isPlayingItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the cached flag check runs.
                    int count = this.activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem playlistItem = this.activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            if (this.activity.audioCacheService.hasItem(uri) && this.activity.audioCacheService.getItem(uri).cached && !(storageAvailable && this.activity.isCachedOnDisk(uri))) {
                                this.activity.audioCacheService.setItemCached(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // Redraws the list only when something changed and the task was not cancelled.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ringtone results are not shown in this screen.
        }
    }

    /**
     * Applies playlist manager results. Loaded and expanded playlists replace ours, keep the
     * preference modes and are reconciled with the service. A missing saved file triggers an
     * expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();

            if ("com.welviro.ringtonesmotorola.Audio275510.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service gets the new list only if it is bound and holds none or an isSameAs
                // copy of our old one. Example: the service plays another screen's list, so
                // updateService is false and that playback is untouched.
                if (Audio275510.this.audioService == null || Audio275510.this.audioService.getPlaylist() != null && !Audio275510.this.audioService.getPlaylist().isSameAs(Audio275510.this.playlist)) {
                    updateService = false;
                }

                RepeatMode repeatMode = Audio275510.this.getRepeatMode();
                ShuffleMode shuffleMode = Audio275510.this.getShuffleMode();
                // The manager passes the result through its static current-playlist slot, not the
                // intent.
                Playlist loaded = Audio275510_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio275510.this.playlist = loaded;
                    // Modes from preferences override those stored in the loaded file, so user
                    // changes made meanwhile are kept.
                    Audio275510.this.playlist.repeatMode = repeatMode;
                    Audio275510.this.playlist.shuffleMode = shuffleMode;
                    Audio275510.this.applyLoadedPlaylist(Audio275510.this.playlist);
                    Audio275510.this.refreshList();
                    Audio275510.this.updateModeIcons();
                    // The loaded playlist is saved straight back through the manager.
                    Audio275510.this.savePlaylist();
                    if (updateService) {
                        Audio275510.this.audioService.setPlaylist(Audio275510.this.playlist);
                        Audio275510.this.audioService.startIndex = 0;
                    }

                    Audio275510.this.updateSeekBar();
                    if (Audio275510.this.audioService != null && Audio275510.this.isOurPlaylistPlaying() && Audio275510.this.audioService.getState() == PlaybackState.Paused) {
                        Audio275510.this.startBlink();
                    }
                }
            } else if ("com.welviro.ringtonesmotorola.Audio275510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist is usable, so it is rebuilt from the resource arrays;
                // PLAYLIST_EXPANDED follows.
                Audio275510.this.expandPlaylist();
            } else {
                if ("com.welviro.ringtonesmotorola.Audio275510.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    if (Audio275510.this.audioService == null || Audio275510.this.audioService.getPlaylist() != null && !Audio275510.this.audioService.getPlaylist().isSameAs(Audio275510.this.playlist)) {
                        updateService = false;
                    }

                    RepeatMode repeatMode = Audio275510.this.getRepeatMode();
                    ShuffleMode shuffleMode = Audio275510.this.getShuffleMode();
                    Playlist expanded = Audio275510_PlaylistManager.getCurrentPlaylist();
                    if (expanded != null) {
                        Audio275510.this.playlist = expanded;
                        Audio275510.this.playlist.repeatMode = repeatMode;
                        Audio275510.this.playlist.shuffleMode = shuffleMode;
                        Audio275510.this.applyLoadedPlaylist(Audio275510.this.playlist);
                        Audio275510.this.refreshList();
                        Audio275510.this.updateModeIcons();
                        if (updateService) {
                            Audio275510.this.audioService.setPlaylist(Audio275510.this.playlist);
                            Audio275510.this.audioService.startIndex = 0;
                        }
                    }

                    // Runs even when no playlist came back, so the spinner never sticks.
                    Audio275510.this.stopRefreshAnimation();
                } else {
                    if ("com.welviro.ringtonesmotorola.Audio275510.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                        return;
                    }

                    if ("com.welviro.ringtonesmotorola.Audio275510.PlaylistManager.broadcast.ERROR".equals(action)) {
                        String newStatus = intent.getStringExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.STATUS");
                        if (newStatus != null) {
                            // valueOf throws on a status name that is not a PlaylistStatus
                            // constant. Only ERROR_EXPANDING is acted on.
                            PlaylistStatus status = PlaylistStatus.valueOf(newStatus);
                            switch(status) {
                                case ERROR_EXPANDING:
                                    Audio275510.this.stopRefreshAnimation();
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts into the control bar, but only while the service holds our
     * playlist, so another screen's playback does not redraw this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio275510.this.isOurPlaylistPlaying()) {
                if ("com.welviro.ringtonesmotorola.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.welviro.ringtonesmotorola.extra.STATE");
                    switch(PlaybackState.valueOf(state)) {
                        // Preparing shows the pause button and zeroes the progress before the new
                        // track starts.
                        case Preparing:
                            if (Audio275510.this.audioService != null) {
                                Audio275510.this.setTitleText(Audio275510.this.audioService.getNowPlayingText());
                            }

                            Audio275510.this.updatePlayPauseButtons(true);
                            Audio275510.this.stopBlink();
                            if (Audio275510.this.seekBar != null) {
                                Audio275510.this.seekBar.setProgress(0);
                            }

                            Audio275510.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            Audio275510.this.resetSeekBar();
                            Audio275510.this.updatePlayPauseButtons(false);
                            Audio275510.this.stopBlink();
                            // After a stop the title is cleared unless it already shows the "no
                            // track" text.
                            if (Audio275510.this.statusText != null && !Audio275510.this.statusText.equals(Audio275510.this.getString(R.string.no_track))) {
                                Audio275510.this.setTitleText("");
                            }
                            break;
                        case Playing:
                            Audio275510.this.updateSeekBar();
                            Audio275510.this.updatePlayPauseButtons(true);
                            Audio275510.this.stopBlink();
                            break;
                        case Paused:
                            Audio275510.this.updatePlayPauseButtons(false);
                            Audio275510.this.startBlink();
                            break;
                        default:
                            break;
                    }

                    // Each state change redraws the rows so per-track play indicators follow.
                    RecyclerView.Adapter adapter = Audio275510.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.welviro.ringtonesmotorola.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio275510.this.seekBar != null) {
                        // A missing position extra counts as 0.
                        int position = intent.getIntExtra("com.welviro.ringtonesmotorola.extra.SEEK_POSITION", 0);
                        Audio275510.this.seekBar.setProgress(position);
                        Audio275510.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.welviro.ringtonesmotorola.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.welviro.ringtonesmotorola.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        // Empty text becomes "no track". Non-empty text is blanked while stopped
                        // unless the title currently shows "no track", so a stale name is not left
                        // after stopping.
                        if (Audio275510.this.audioService != null && Audio275510.this.audioService.getState() == PlaybackState.Stopped
                                && Audio275510.this.statusText != null
                                && !Audio275510.this.statusText.equals(Audio275510.this.getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = Audio275510.this.getString(R.string.no_track);
                    }

                    Audio275510.this.setTitleText(nowPlaying);
                } else if (!"com.welviro.ringtonesmotorola.broadcast.TRACK_CHANGED".equals(action)
                        && "com.welviro.ringtonesmotorola.broadcast.ERROR".equals(action)) {
                    // Error broadcasts put their message in the title; TRACK_CHANGED is ignored.
                    String errorMessage = intent.getStringExtra("com.welviro.ringtonesmotorola.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio275510.this.setTitleText(errorMessage);
                    }
                }
            }

        }
    }
}
