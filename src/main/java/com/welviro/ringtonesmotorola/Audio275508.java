/*
 * Runs a music-player screen over a fixed playlist. The playlist is either built at once from
 * resource arrays or loaded and expanded through Audio275508_PlaylistManager, which reports back
 * by broadcast. Playback runs in AudioService: onStart binds to it and registers three receivers,
 * onStop undoes both and saves an expandable playlist, and service broadcasts drive the play/pause
 * buttons, seek bar and title line. The shared state is the playlist field and the audioService
 * reference, while shuffle and repeat modes are kept in the
 * "com.welviro.ringtonesmotorola.AudioActivity" preferences and read back on each use. Setting a
 * track as ringtone, notification or alarm sound runs through a write-settings check, then a
 * storage permission request, then SetRingtoneService; a track's context menu also offers sharing,
 * cache actions and an info dialog fetched in the background.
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
 * Serves as the click listener for every control button, and as the playlist adapter's track-click
 * and track-menu listener. A row tap arrives in onTrackSelected and a long-press menu is built in
 * onCreateTrackMenu. The menu group id selects the action and the menu item id carries the track
 * index, and both are decoded again in onContextItemSelected.
 */
public class Audio275508 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * under "StatusText", restored in onCreate, and compared with the no_track string when
     * playback stops.
     */
    private String statusText;
    /**
     * listenColor holds the resource id returned by ActivityUtils.getAppNameResId, with -1 meaning
     * not yet resolved; the share fallbacks pass it to getAppName. trackInfoScrollY is the
     * vertical scroll offset of the info dialog: it is reset to 0 for new info, captured in
     * onSaveInstanceState and reapplied in onPrepareDialog.
     */
    int listenColor = -1, trackInfoScrollY;
    /**
     * Sound request awaiting a permission. pendingRequestCode is 1, 2 or 3 (ringtone,
     * notification, alarm) and pendingRequestType is the track index; -1 in both means nothing is
     * pending. They survive rotation through the saved-state keys "PendingRequestCode" and
     * "PendingItemIndex".
     */
    private int pendingRequestCode = -1, pendingRequestType = -1, toolbarColor;
    private static boolean firstLaunch = true;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Icon and text colours for the player controls. applyTheme replaces these start values before
     * the controls are tinted: accentTint goes to the shuffle and repeat indicators, normalTint to
     * everything else.
     */
    private int normalTint = -536870913, accentTint = -536870913;
    /**
     * serviceBound is set only by the connection callback. bindRequested marks that bindService
     * was already called, so onStart does not bind twice and onStop still unbinds while the
     * connection is pending. freshStart is true only when onCreate ran without saved state; it
     * lets track 0 start once and is then cleared.
     */
    private boolean serviceBound = false, bindRequested = false, playlistExpandable, freshStart, cacheBound;
    /**
     * Gates both the context-menu entries and their handling in onContextItemSelected. A disabled
     * entry that still arrives is reported as handled but does nothing.
     */
    private boolean ringtoneMenuEnabled = true, notificationMenuEnabled = true, alarmMenuEnabled = true, shareMenuEnabled = true;
    /**
     * blinkVisible is flipped on every blink tick, so successive ticks alternate the time label.
     * refreshNeeded decides whether the refresh item stays in the options menu and is saved as
     * "NeedRefreshAction".
     */
    private boolean shareActionVisible = true, blinkVisible = false, refreshNeeded;
    boolean showingTrackInfo;
    /**
     * refreshPending records a refresh indicator that was requested before the options menu
     * existed. onCreateOptionsMenu replays it, and it is saved across rotation.
     */
    private boolean refreshPending, retainingConfig;
    private Playlist playlist;
    private AudioService audioService;
    private CacheBinding cacheConnectionUnused;
    private AudioCacheService audioCacheService;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recycler;
    private SeekBar seekBar;
    private TextView totalTimeText, trackTitleText, currentTimeText;
    private ImageButton playButton, pauseButton;
    /**
     * Created with the activity, so it posts to the thread that built the activity. Task callbacks
     * go through it before they touch dialogs.
     */
    private final Handler uiHandler = new Handler();
    private CacheSyncTask cacheStatusTask;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    private int displayRotation = -1;
    private MenuItem refreshMenuItem;
    private View trackInfoDialogView;
    /**
     * Contents of the track-info dialog (id 2). fillTrackInfo writes them, onPrepareDialog reads
     * them, and they are saved and restored through the instance state so an open dialog survives
     * rotation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Set by the shoutcast fetch error callback and cleared on a successful fetch. Before
     * fetching, isNewBadHtml compares a track URI against it. The field is volatile, so a write
     * from any thread is visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Track whose info is being fetched behind progress dialog 3. It is saved as a parcelable
     * under "GettingTrackInfo". A restored non-null value makes onCreate load the playlist with a
     * maximum age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info fetch. Cancelling progress dialog 3 or destroying the activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Reconciles the activity's playlist with the one the service already holds each time the bind
     * completes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object itself, so calls go straight to
            // it rather than through intents.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            bindSeekBar();
            // A paused service keeps the current time label steady instead of blinking.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
                stopProgressBlink();
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service already has tracks. If they form the same playlist, the service's
                // instance replaces the local one, so both sides share one current index and one
                // shuffle order. A different non-empty service playlist is left as it is.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // The service holds no tracks, so it takes this activity's playlist without
                    // autoplay.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // First creation only: track 0 starts when the service is stopped, or paused on
                // another playlist. bindAdapter runs the same check, and whichever of the two
                // first finds both the playlist and the service does it; the flag is then cleared,
                // so it happens once.
                if (freshStart) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                        playIndex(0);
                    freshStart = false;
                }
            }
            // Icons follow the stored preferences, not the service's modes.
            updateShuffleIcon(currentShuffleMode());
            updateRepeatIcon(currentRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. The audioService reference stays and is still used for
            // calls.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Stores the cache service and asks it to use the per-activity cache file
            // "Audio275508_cache.dat".
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.requestCacheFile("Audio275508_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheConnectionUnused = null;
        }
    };

    /**
     * Each tick toggles the visibility of the current time label. The tick timing belongs to
     * BlinkController.
     */
    private BlinkController progressBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                if (blinkVisible)
                    currentTimeText.setVisibility(View.VISIBLE);
                else
                    currentTimeText.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second. It re-posts itself only while the service is
     * playing, so the chain ends on its own after a pause or stop. A position of -1 means none is
     * known, and the label then reads "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Builds the share text for one item. Title first, then artist, album and year in parentheses
     * as far as present, then the URL for remote items. For example, title "Song", artist "A" and
     * album "B" give "Song (A, B)". An item without a title falls back to its URL, or to ""
     * without one. Non-empty text is wrapped in listening_to; empty text is returned as is.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            description = item.title;
            if (description != null && description.length() > 0) {
                String artist = item.artist, album = item.album, year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0, hasAlbum = album != null && album.length() > 0,
                        hasYear = year != null && year.length() > 0;
                // Items joined with ", " inside the parentheses, in the order artist, album, year.
                // For example album "B" and year "Y" without an artist give "Song (B, Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum)
                            description += ", " + album;
                        if (hasYear)
                            description += ", " + year;
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear)
                            description += ", " + year;
                    } else if (hasYear)
                        description += year;
                    description += ")";
                }
                if (item.isRemote()) {
                    if (description.length() > 0)
                        description += " ";
                    description += item.uri;
                }
            } else {
                String urlDescr = item.uri;
                if (urlDescr != null && urlDescr.length() > 0)
                    description = item.uri;
                else
                    description = "";
            }
        }
        return (description.length() > 0) ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Second step of setting a sound, reached once write-settings access is in place. The request
     * pair is stored first so the permission callback and the rationale dialog can find the track
     * again. Without the storage permission, the request is made either directly or after an
     * explanation dialog. With it, the sound is set at once and the pending pair is cleared.
     */
    private void requestFileAccess(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRequestType = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED)
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The request code comes from the stored field, so the answer in
                            // onRequestPermissionsResult maps back to the same sound type.
                            ActivityCompat.requestPermissions(Audio275508.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Declining the explanation dialog drops the pending request, so no
                            // later callback can act on it.
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                            break;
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
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        else {
            switch (requestCode) {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm. Any other code only clears
            // the pending pair.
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
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than
     * maxAgeMillisecs. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and PLAYLIST_NOT_LOADED leads to a fresh expansion.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.welviro.ringtonesmotorola.Audio275508.PlaylistManager.action.LOAD", null, this,
                Audio275508_PlaylistManager.class);
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", "Audio275508_playlist.json");
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void fillTrackInfo(AudioItem item, TrackInfo2 stats) {
        // TrackInfo2.empty() is compared by reference and treated like null, meaning no
        // statistics.
        TrackInfo2 info = stats != null && stats != TrackInfo2.empty() ? stats : null;
        String lineFeed = System.getProperty("line.separator");
        if (info != null) {
            // With a song title, the dialog title becomes the item title, a blank line, then the
            // song. For example "Radio" and "Tune" give "Radio", an empty line, "Tune".
            if (info.getSongTitle().length() > 0)
                trackInfoTitle = item.title + lineFeed + lineFeed + info.getSongTitle();
            else
                trackInfoTitle = item.title;
            // Builds the status block line by line: online when status is non-zero, otherwise
            // offline, then listeners, peak, maximum and bitrate, each from a formatted string
            // resource.
            trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline)) + lineFeed
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineFeed
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineFeed
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + lineFeed
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always emptied, so onPrepareDialog hides those rows. Only the
        // title, the status block and the description can show.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends a fetch: the task and pending item are dropped at once, and the dialog swap is posted.
     * On the handler it removes progress dialog 3, so a later showDialog(3) rebuilds it and runs
     * onPrepareDialog again, and then opens info dialog 2 at scroll offset 0.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 stats) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null)
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
    }

    /**
     * The shuffle button takes normalTint when shuffle is on and accentTint when it is off. Any
     * value other than SHUFFLE gets the off look.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shufflePanel = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shufflePanel != null)
            switch (shuffleMode) {
            case SEQUENTIAL:
                shufflePanel.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shufflePanel.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shufflePanel.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shufflePanel.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shufflePanel.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                break;
            }
    }

    /**
     * Applies the mode to both the local and the service playlist. The service copy is reshuffled
     * only when there is no local playlist or its order differs from the local one just shuffled,
     * so a shared instance is shuffled once. The mode is then written under "PLAYLIST_MODE", where
     * currentShuffleMode reads it back.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
        }
        updateShuffleIcon(shuffleMode);
        // commit writes synchronously, so the next currentShuffleMode call already sees the new
        // value.
        SharedPreferences preferences = getSharedPreferences("com.welviro.ringtonesmotorola.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu callers pass null, so only the toggle button shows a toast.
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * OFF shows the plain repeat icon in accentTint. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both in normalTint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatPanel = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatPanel != null)
            switch (repeatMode) {
            case OFF:
                repeatPanel.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatPanel.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatPanel.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatPanel.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatPanel.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatPanel.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatPanel.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatPanel.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatPanel.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                break;
            }
    }

    /**
     * Order: service, then local playlist, then icon, then the "REPEAT_MODE" preference that
     * currentRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getSharedPreferences("com.welviro.ringtonesmotorola.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * One listener serves both buttons and must switch on `which`. The cancel listener covers
     * dismissal by back or by touching outside, which fires neither button.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener clickHandler,
            DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickHandler).setNegativeButton(android.R.string.cancel, clickHandler).setOnCancelListener(cancelHandler).create().show();
    }

    /**
     * The pause button shows only when `playing` is true and the service is playing this
     * activity's playlist; otherwise the play button shows. Both buttons are looked up once and
     * then cached.
     */
    private void updateControls(boolean playing) {
        boolean isPlayingPlaylist = playing && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            if (isPlayingPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            if (isPlayingPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    /**
     * True for any non-null value different from lastBadHtml. While lastBadHtml is null, every
     * non-null URI counts as new and a fetch is started.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * First step of setting a sound on devices that need it. The pair is stored, then an
     * explanation dialog offers the system screen for modifying settings for this package. The
     * screen returns to onActivityResult with request code 50, which continues with
     * requestFileAccess.
     */
    private void requestWriteSettingsAccess(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRequestType = trackIndex;
        showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.welviro.ringtonesmotorola"));
                    startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                    break;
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
     * Hands a newly loaded playlist to the service while keeping its current track. When the
     * service playlist no longer matches the old local one and is not the same playlist as the new
     * one, the method returns and the service keeps what it plays. When it does match, no index is
     * searched and only the player state is copied. With no service playlist, the new one is
     * handed over at once.
     */
    private void adoptPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    // Find the track the service is playing in the new playlist
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            index = newPlaylist.indexOf(trackItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(trackItem.uri);
                        } else
                            index = -1;
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reuses one Toast instance, replacing its text for each message. Null or empty messages are
     * ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * normalOverride -1 means the text colour of the toolbar theme; any other value is taken as it
     * is. accentTint starts equal to normalTint and is replaced by the theme accent when the
     * toolbar_theme attribute resolves. If that attribute resolves to 0 and no override is given,
     * both tints keep their previous values.
     */
    private void applyTheme(int normalOverride) {
        if (normalOverride == -1) {
            int themeRef = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRef != 0)
                normalTint = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, themeRef));
        } else
            normalTint = normalOverride;
        accentTint = normalTint;
        int themeRef = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRef != 0)
            accentTint = ThemeUtils.getAccentColor(ThemeUtils.themedContext(this, themeRef), normalTint);
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        TextView titleLabel = (TextView) findViewById(R.id.track_title);
        if (titleLabel != null)
            titleLabel.setTextColor(normalTint);
        TextView currentLabel = (TextView) findViewById(R.id.time_current);
        if (currentLabel != null)
            currentLabel.setTextColor(normalTint);
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null)
            prevIcon.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null)
            nextIcon.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        ImageView shufflePanel = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shufflePanel != null)
            shufflePanel.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        ImageView repeatPanel = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatPanel != null)
            repeatPanel.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        TextView totalLabel = (TextView) findViewById(R.id.time_total);
        if (totalLabel != null)
            totalLabel.setTextColor(normalTint);
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index
     * holds an item, that the item is not a live stream, and that a ringtone is asked for only on
     * a phone-capable device. Each failed check shows a long toast. If all pass,
     * SetRingtoneService receives the item, the playlist folder and the sound type.
     */
    private void setAsSound(int trackIndex, int soundType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null)
                    if (item.type.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.welviro.ringtonesmotorola.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.welviro.ringtonesmotorola.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.welviro.ringtonesmotorola.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(totalTime);
    }

    /**
     * Moves the playlist cursor, then reads the item through the adapter, so the recycler must
     * already have its adapter. Without an item or a service, only the cursor moves.
     * trackTitleText is cleared so the next bindSeekBar re-fetches the now-playing title; if not
     * yet bound, the same play intent is used to bind.
     */
    private void playIndex(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.welviro.ringtonesmotorola.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleText = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else
                bindSeekBar();
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(currentTime);
    }

    /**
     * Always returns "audio_event".
     */
    private static String eventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types that setAsSound receives are accepted; any other value
     * throws IllegalArgumentException.
     */
    private String soundTypeName(int soundType) {
        String soundTypeName = null;
        switch (soundType) {
        case RingtoneManager.TYPE_RINGTONE:
            soundTypeName = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            soundTypeName = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            soundTypeName = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return soundTypeName;
    }

    /**
     * statusText is recorded before the view lookup, so the text is saved even while the controls
     * are not inflated.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleText == null)
            trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null)
            trackTitleText.setText(title);
    }

    /**
     * Seeds the manager with an empty playlist that carries this list's id, modes and class name,
     * then passes the resource-array ids so the manager builds the tracks. The manager saves the
     * JSON afterwards and replies with PLAYLIST_EXPANDED or ERROR. The refresh indicator stays
     * shown until one of those replies arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.welviro.ringtonesmotorola.Audio275508.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio275508_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.playlistId = "Audio275508/playlist_759630_417767_275508";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = currentShuffleMode();
        playlistBuilder.repeatMode = currentRepeatMode();
        playlistBuilder.className = getClass().getName();
        Audio275508_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILES_RES_ID", R.array.Audio275508_track_files);
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio275508_track_titles);
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio275508_track_descriptions);
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio275508_track_types);
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", "Audio275508_playlist.json");
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The adapter is created once; later calls only swap its playlist. The scroll position comes
     * from this activity's own preferences (getPreferences), not the shared "AudioActivity" file
     * that holds the modes. The freshStart auto-play mirrors the one in the service connection,
     * for the case where the playlist arrives after the service.
     */
    private void bindAdapter() {
        if (recycler != null) {
            if (recycler.getAdapter() == null) {
                recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio275508));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            int firstVisiblePosition = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                firstVisiblePosition = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(firstVisiblePosition);
            }
            if (freshStart && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                    playIndex(0);
                freshStart = false;
            }
        }
    }

    /**
     * The stored "REPEAT_MODE" name is preferred and defaults to OFF when nothing was saved. The
     * playlist, then the service, are asked only when no preference value is obtained. Enum
     * valueOf throws IllegalArgumentException for a name that matches no constant.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.welviro.ringtonesmotorola.AudioActivity", MODE_PRIVATE);
        if (preferences != null)
            repeatMode = Playlist.RepeatMode
                    .valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as currentRepeatMode, on the "PLAYLIST_MODE" key with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("com.welviro.ringtonesmotorola.AudioActivity", MODE_PRIVATE);
        if (preferences != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, where -1 (no row fully visible) becomes 0, plus the
     * player state and the current index. It writes nothing when the layout manager does not exist
     * yet.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int firstVisibleListPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleListPosition == -1)
                firstVisibleListPosition = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleListPosition);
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
     * True only when the service's playlist is the same playlist as this activity's. Seeking,
     * prev/next forwarding, the pause button and every service broadcast are gated on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 writing system settings needs no user grant, so the result is always true
     * there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private void startProgressBlink() {
        if (progressBlinker != null && currentTimeText != null) {
            progressBlinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE returns false. It
     * decides whether the ringtone entry appears and whether a ringtone may be set.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyService == null || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view. Before the menu exists the request is only
     * remembered, and onCreateOptionsMenu replays it.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else
            refreshPending = true;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshPending = false;
    }

    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * The seek bar is always looked up again because onStop clears it. It is enabled only while
     * the service plays this playlist, and it is filled from the service only once the service is
     * prepared. On a prepared, playing service the position updater starts here.
     */
    private void bindSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleText == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else
                    seekBar.setProgress(0);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist is the one playing;
                        // the label follows the thumb in either case.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updateControls(audioService.isPlaying());
            } else
                seekBar.setEnabled(false);
    }

    /**
     * The playlist is passed through a static slot of the manager, which then writes it to the
     * same JSON file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.welviro.ringtonesmotorola.Audio275508.PlaylistManager.action.SAVE", null, this,
                Audio275508_PlaylistManager.class);
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", "Audio275508_playlist.json");
        Audio275508_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void stopProgressBlink() {
        if (progressBlinker != null)
            progressBlinker.stop();
    }

    /**
     * A negative index from the adapter is ignored.
     */
    @Override
    public final void onTrackSelected(int trackIndex) {
        if (trackIndex >= 0) {
            playIndex(trackIndex);
            eventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Group ids 6 (info), 1 (ringtone), 2 (notification), 3 (alarm) and 4 (share) name the action,
     * and the item id is the track index. The info entry is added only for a non-null item, and
     * the ringtone entry only on phone-capable devices.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneMenuEnabled && hasPhoneService())
                menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio275508_activity_title);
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
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen. With access granted and a request
     * still pending, the flow moves on to the storage permission step; without it, the request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50)
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1)
                    requestFileAccess(pendingRequestCode, pendingRequestType);
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the playlist's current index, or 0 without a playlist. When this playlist is not
     * the one playing, prev and next only move the local cursor and redraw the list. The shuffle
     * button toggles, and the repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.welviro.ringtonesmotorola.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.welviro.ringtonesmotorola.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            } else if (viewId == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            } else if (viewId == R.id.prev) {
                if (isPlayingPlaylist())
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist())
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = currentRepeatMode();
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

    /**
     * Dispatches on the group id set in onCreateTrackMenu, with the item id as track index; item
     * id -1 goes straight to super. The sound groups 1 to 3 first check write-settings access, and
     * the cache groups call the bound cache service directly or fall back to an intent. Groups 16
     * and 17 pause or stop only when the index is the current track of the playlist the service
     * plays.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        Intent intent = null;
        if (itemId != -1)
            switch (item.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled)
                    if (canWriteSettings())
                        requestFileAccess(1, itemId);
                    else
                        requestWriteSettingsAccess(1, itemId);
                handled = true;
                break;
            case 2:
                if (notificationMenuEnabled)
                    if (canWriteSettings())
                        requestFileAccess(2, itemId);
                    else
                        requestWriteSettingsAccess(2, itemId);
                handled = true;
                break;
            case 3:
                if (alarmMenuEnabled)
                    if (canWriteSettings())
                        requestFileAccess(3, itemId);
                    else
                        requestWriteSettingsAccess(3, itemId);
                handled = true;
                break;
            case 4:
                // Share text comes from describeItem, and an item is shared only when the playlist
                // returns one for the index.
                if (shareMenuEnabled) {
                    String text = "";
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(itemId);
                        if (shareItem != null) {
                            text = describeItem(shareItem);
                            // describeItem returns "" for an item with neither title nor URL, so
                            // this fallback then uses the generic listener label.
                            if (text.length() == 0)
                                text = getString(R.string.listening_to,
                                        ActivityUtils.getAppName(this, listenColor));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
                handled = true;
                break;
            case 6:
                if (playlist != null) {
                    AudioItem trackInfoItem = playlist.getItem(itemId);
                    if (trackInfoItem != null) {
                        trackInfoItem.type.isLiveStream();
                        // The info fetch does not start here: dialog 3 is shown, and its
                        // onPrepareDialog reads pendingTrackInfoItem to start the matching task.
                        pendingTrackInfoItem = trackInfoItem;
                        showDialog(3);
                    }
                }
                handled = true;
                break;
            case 11:
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(itemId);
                    // Downloads only for cacheable, non-live items. Group 11 asks for autoplay and
                    // group 12 does not.
                    if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isLiveStream()) {
                        if (audioCacheService != null)
                            audioCacheService.downloadFile(cacheItem.uri, false, true);
                        else {
                            intent = new Intent("com.welviro.ringtonesmotorola.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.welviro.ringtonesmotorola.extra.FROM_URI", cacheItem.uri);
                            intent.putExtra("com.welviro.ringtonesmotorola.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        eventKey();
                        getActivityTitleForAnalytics();
                    }
                }
                handled = true;
                break;
            case 12:
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(itemId);
                    if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isLiveStream()) {
                        if (audioCacheService != null)
                            audioCacheService.downloadFile(cacheItem.uri, false, false);
                        else {
                            intent = new Intent("com.welviro.ringtonesmotorola.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.welviro.ringtonesmotorola.extra.FROM_URI", cacheItem.uri);
                            intent.putExtra("com.welviro.ringtonesmotorola.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem cacheItem = playlist.getItem(itemId);
                    if (cacheItem != null)
                        audioCacheService.cancelDownload(cacheItem.uri);
                }
                handled = true;
                break;
            case 14:
                playIndex(itemId);
                eventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case 15:
                playIndex(itemId);
                eventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case 16:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case 18:
                // Rewinds to 0 when the index is the track playing now, and in every case with a
                // cache service resets its stored progress to 0. The list is redrawn only if
                // something changed.
                if (audioService != null && playlist != null) {
                    boolean isActive = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    boolean invalidate = false;
                    if (isActive) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        invalidate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        invalidate = true;
                    }
                    if (invalidate) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                handled = true;
                break;
            case 19:
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(itemId);
                    if (cacheItem != null) {
                        if (audioCacheService != null)
                            audioCacheService.deleteCachedFile(cacheItem.uri);
                        else {
                            intent = new Intent("com.welviro.ringtonesmotorola.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.welviro.ringtonesmotorola.extra.FROM_URI", cacheItem.uri);
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
            }
        else
            handled = super.onContextItemSelected(item);
        return handled;
    }

    /**
     * Sets up controls and the list, then restores saved state, then obtains the playlist. If the
     * manager is idle, an expandable playlist is loaded from its saved JSON and any other playlist
     * is built from the resource arrays and bound at once. If the manager is busy, its broadcast
     * delivers the result after onStart registers the receiver.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setToolbarTitle(R.string.Audio275508_activity_title);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            // The controls stub is inflated without an id, so the control views are found by their
            // own ids afterwards.
            View controls = musicControls.inflate();
            if (controls == null)
                musicControls.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        if (listenColor == -1)
            listenColor = ActivityUtils.getAppNameResId(this);
        boolean havePendingTrackInfoItem = false;
        if (icicle != null) {
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            lastBadHtml = icicle.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                havePendingTrackInfoItem = true;
            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            statusText = icicle.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshPending = icicle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = icicle.getInt("PendingRequestCode", -1);
            pendingRequestType = icicle.getInt("PendingItemIndex", -1);
        }
        // freshStart is derived from the missing saved state, so a recreated activity never
        // auto-plays track 0.
        freshStart = icicle == null;
        if (!Audio275508_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio275508_track_types, R.array.Audio275508_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The saved playlist may be at most 86400000 ms (24 hours) old; when an info
                // dialog is showing or pending, 0 is passed.
                loadPlaylist(!(showingTrackInfo || havePendingTrackInfoItem) ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.playlistId = "Audio275508/playlist_759630_417767_275508";
                Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.fromResources(this, R.array.Audio275508_track_files,
                        R.array.Audio275508_track_titles, R.array.Audio275508_track_descriptions,
                        R.array.Audio275508_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = currentShuffleMode();
                tracksBuilder.repeatMode = currentRepeatMode();
                tracksBuilder.className = getClass().getName();
                playlist = tracksBuilder.build();
                bindAdapter();
            }
        } else {
            // Only on first creation is the expandable flag recomputed, since saved state already
            // carries it.
            if (icicle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio275508_track_types, R.array.Audio275508_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio275508_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }
        // Makes the hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // -1 derives the tints from the theme; onToolbarSwatchReady can apply other colours later.
        applyTheme(-1);
    }

    /**
     * Dialog 3 is the indeterminate progress shown while info is fetched. Cancelling it also
     * cancels the task and removes the dialog, so the next showDialog(3) rebuilds it and runs
     * onPrepareDialog again. Dialog 2 keeps its inflated view in trackInfoDialogView for
     * onPrepareDialog to fill, and both closing paths clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;
        case 2:
            trackInfoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoDialogView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * The refresh item is kept only when refreshNeeded and then remembered for show/hide;
     * otherwise it is removed and the reference cleared. A refresh requested before the menu
     * existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels the running info fetch and the blinker. audioService is dropped here, while
     * unbinding happens in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        stopProgressBlink();
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Returns true for handled items and passes everything else to super. The shuffle items change
     * the mode but leave handled false, so super also receives them. The repeat items count as
     * handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;

        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            handled = true;
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.share:
            String text = "";
            // Share text prefers the service's now-playing title, unless it is the no_track text,
            // and appends the URI of a remote current item. Otherwise it describes the playlist's
            // current item, and finally falls back to the app name.
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    text = getString(R.string.listening_to, title);
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (text.length() > 0)
                        text += " ";
                    text += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1)
                text = describeItem(playlist.getCurrentItem());
            if (text.length() == 0)
                text = getString(R.string.listening_to, ActivityUtils.getAppName(this, listenColor));
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            handled = true;
            break;
        case R.id.refresh:
            // Saves the scroll position first, because the list is rebuilt when the expanded
            // playlist arrives.
            savePreferences();
            expandPlaylist();
            eventKey();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        default:
            break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and player state are stored on every pause, so bindAdapter can restore
        // them in a later instance.
        savePreferences();
        retainingConfig = false;
    }

    /**
     * Dialog 2: each section's heading, divider and text are shown or hidden together, depending
     * on whether its field is non-empty. Dialog 3: starts the fetch for pendingTrackInfoItem. Live
     * streams use the shoutcast task, or go straight to empty info for a URI already marked bad.
     * Assets and other files use the media info tasks.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoDialogView != null) {
                TextView titleText = (TextView) trackInfoDialogView.findViewById(R.id.title_text);
                if (titleText != null)
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                View artistHeading = trackInfoDialogView.findViewById(R.id.artist_heading),
                        artistLine = trackInfoDialogView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoDialogView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoDialogView.findViewById(R.id.album_heading),
                        albumLine = trackInfoDialogView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoDialogView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoDialogView.findViewById(R.id.year_heading),
                        yearLine = trackInfoDialogView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoDialogView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoDialogView.findViewById(R.id.shoutcast_heading),
                        shoutcastLine = trackInfoDialogView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoDialogView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoDialogView.findViewById(R.id.description_heading),
                        descriptionLine = trackInfoDialogView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoDialogView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the dialog lays out its new text;
                        // an immediate scrollTo would act on the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoDialogView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        TrackInfoFetchTask.AudioItemListener shoutcastFetchTaskDelegate = new TrackInfoFetchTask.AudioItemListener() {
                            @Override
                            public final void onTrackInfo(TrackInfo2 stats) {
                                // On success, the invalid mark is cleared. On an invalid response
                                // (-1) or an IO error (-3), onError records the returned content
                                // and the dialog opens without statistics; the empty info that
                                // follows, like any other status, shows nothing.
                                if (stats != null && stats != TrackInfo2.empty()) {
                                    lastBadHtml = null;
                                    showTrackInfo(item, stats);
                                }
                            }

                            @Override
                            public final void onError(String html, int errorCode) {
                                if (errorCode == -1 || errorCode == -3) {
                                    lastBadHtml = html;
                                    showTrackInfo(item, null);
                                }
                            }
                        };
                        TrackInfoFetchTask shoutcastFetchTask = new TrackInfoFetchTask(shoutcastFetchTaskDelegate);
                        trackInfoTask = shoutcastFetchTask;
                        shoutcastFetchTask.execute(new String[] { item.uri });
                    } else
                        showTrackInfo(item, TrackInfo2.empty());
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoListener mediaInfoTaskDelegate = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(final TrackInfo stats) {
                            if (uiHandler != null)
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        trackInfoTask = null;
                                        pendingTrackInfoItem = null;
                                        removeDialog(3);
                                        // The returned TrackInfo only decides whether the dialog
                                        // opens. fillTrackInfo receives empty stats, so only the
                                        // item's title and description appear.
                                        if (stats != null) {
                                            fillTrackInfo(item, TrackInfo2.empty());
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                            isNewBadHtml(item.uri);
                                        }
                                    }
                                });
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask mediaInfoTask = new AssetInfoTask(mediaInfoTaskDelegate);
                        trackInfoTask = mediaInfoTask;
                        try {
                            AssetFileDescriptor afd;
                            String url = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder; for example folder
                            // "sounds" and URI "a.mp3" open "sounds/a.mp3".
                            if (assetFolder != null && !"".equals(assetFolder))
                                url = assetFolder + "/" + url;
                            afd = getAssets().openFd(url);
                            mediaInfoTask.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            // A missing asset clears the pending fetch and posts a dialog. Its
                            // message is chosen by media type, with a generic asset message for
                            // other types.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null)
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        int errorResId = R.string.asset_not_found_message;
                                        MediaType mediaType = item.type;
                                        switch (mediaType) {
                                        case LOCAL_AUDIO:
                                            errorResId = R.string.audio_asset_not_found_message;
                                            break;
                                        case LOCAL_VIDEO:
                                            errorResId = R.string.video_asset_not_found_message;
                                            break;
                                        case LOCAL_PDF:
                                            errorResId = R.string.pdf_asset_not_found_message;
                                            break;
                                        case LOCAL_REPORT:
                                            errorResId = R.string.report_asset_not_found_message;
                                            break;
                                        case SMS_TEXT:
                                            errorResId = R.string.sms_asset_not_found_message;
                                            break;
                                        default:
                                            break;
                                        }
                                        new android.support.v7.app.AlertDialog.Builder(Audio275508.this).setTitle(R.string.asset_not_found_title)
                                                .setMessage(errorResId).setPositiveButton(android.R.string.ok, null).show();
                                    }
                                });
                        }
                    } else {
                        StreamInfoTask mediaInfoTask = new StreamInfoTask(mediaInfoTaskDelegate);
                        trackInfoTask = mediaInfoTask;
                        mediaInfoTask.execute(new String[] { item.uri });
                    }
                }
            } else if (uiHandler != null)
                uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        new android.support.v7.app.AlertDialog.Builder(Audio275508.this).setTitle(R.string.no_info)
                                .setMessage(R.string.no_track_info_from_shoutcast).setPositiveButton(android.R.string.ok, null).show();
                    }
                });
        }
    }

    /**
     * Checks the submenu entry that matches the stored modes each time the menu opens, so a change
     * from the buttons is reflected there.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem = subMenu.findItem(
                        currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                int menuId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                switch (repeatMode) {
                case OFF:
                    menuId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    menuId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    menuId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem subItem = repeatSubMenu.findItem(menuId);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A granted request sets the sound for the stored track index. An empty grantResults array, as
     * when the request is interrupted, sets nothing. The pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * When the activity comes back from stopped, an expandable playlist is refreshed by its
     * manager status: EXPANDED re-expands, SAVED reloads with the 24-hour limit, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio275508_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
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
        // Marks a configuration-change recreation; onPause clears the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Key names must match those read in onCreate, including "LastBad7Html". The dialog scroll
     * offset is taken from the live view only while the info dialog is showing; otherwise the last
     * stored value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
     * Binds with the START action and player type 0 unless already bound or requested. Each
     * receiver is registered only while its field is null, which pairs with the
     * unregister-and-null in onStop. bindSeekBar runs last, so a connection that already exists
     * refreshes the controls at once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.welviro.ringtonesmotorola.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.welviro.ringtonesmotorola.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.welviro.ringtonesmotorola.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.welviro.ringtonesmotorola.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.welviro.ringtonesmotorola.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.welviro.ringtonesmotorola.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.welviro.ringtonesmotorola.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.welviro.ringtonesmotorola.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.welviro.ringtonesmotorola.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, intentFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.welviro.ringtonesmotorola.Audio275508.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.welviro.ringtonesmotorola.Audio275508.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.welviro.ringtonesmotorola.Audio275508.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.welviro.ringtonesmotorola.Audio275508.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.welviro.ringtonesmotorola.Audio275508.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, intentFilter);
        }
        bindSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        boolean skipSave = false;
        // While the manager is already saving or expanding, no second save is started; otherwise
        // the playlist state is written on every stop.
        if (playlistExpandable) {
            if (Audio275508_PlaylistManager.isSavingOrExpanding(this))
                skipSave = true;
            if (!skipSave)
                savePlaylist();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // A pending bindService must be unbound as well, so unbinding also covers a request that
        // never connected.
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
        // Cached views are dropped so they are looked up again; bindSeekBar and setTrackTitle find
        // them on the next start.
        trackTitleText = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * -1 as background means no swatch colour, and the controls keep their background. The tints
     * are reapplied with the override in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int normalOverride) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyTheme(normalOverride);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welviro.ringtonesmotorola.SetRingtoneService.RINGTONE_SET".equals(action))
                ;
            else if ("com.welviro.ringtonesmotorola.SetRingtoneService.ERROR".equals(action))
                ;
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED replace the playlist and keep the stored
     * modes. Both first work out whether the service followed the old list (it has no playlist or
     * the same one), and if so hand it the new one. NOT_LOADED, meaning no saved copy was usable,
     * starts an expansion, and an ERROR_EXPANDING status hides the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welviro.ringtonesmotorola.Audio275508.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, since afterwards the comparison
                // would be against the new list.
                boolean isSamePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Audio275508_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    bindAdapter();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());
                    // Only the LOADED path saves; the expansion request already asked the manager
                    // to save after expanding.
                    savePlaylist();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    bindSeekBar();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                        stopProgressBlink();
                }
            } else if ("com.welviro.ringtonesmotorola.Audio275508.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
                expandPlaylist();
            else if ("com.welviro.ringtonesmotorola.Audio275508.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isSamePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Audio275508_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    bindAdapter();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.welviro.ringtonesmotorola.Audio275508.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
                ;
            else if ("com.welviro.ringtonesmotorola.Audio275508.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status string that matches no
                    // constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
        }
    }

    /**
     * Ignores every broadcast unless the service plays this activity's playlist. State changes
     * update the title, buttons, blinking label and seek bar, and then redraw the list rows.
     * Position changes move the seek bar, text changes set the title, and errors show their
     * message in the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist())
                if ("com.welviro.ringtonesmotorola.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.welviro.ringtonesmotorola.extra.STATE");
                    intent.getIntExtra("com.welviro.ringtonesmotorola.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing: title from the service, pause button, blinking label and zeroed
                    // progress while the track loads.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updateControls(true);
                        startProgressBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // Playing: bindSeekBar sets the duration and starts the once-a-second
                        // position updater.
                        bindSeekBar();
                        updateControls(true);
                        startProgressBlink();
                        break;
                    case Paused:
                        updateControls(false);
                        stopProgressBlink();
                        break;
                    // Stopped: progress reset and label blinking. The title is cleared unless it
                    // already reads no_track.
                    case Stopped:
                        resetProgress();
                        updateControls(false);
                        startProgressBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                    }
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.welviro.ringtonesmotorola.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.welviro.ringtonesmotorola.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.welviro.ringtonesmotorola.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.welviro.ringtonesmotorola.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. When the service is stopped and the title is
                    // not already no_track, the title is cleared instead of showing the new text.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                    setTrackTitle(nowPlayingText);
                } else if ("com.welviro.ringtonesmotorola.broadcast.TRACK_CHANGED".equals(action))
                    ;
                else if ("com.welviro.ringtonesmotorola.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.welviro.ringtonesmotorola.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                        setTrackTitle(errorMessage);
                }
        }
    }

    /**
     * Reconciles the cache service's records with the playlist on a background thread and reports
     * whether anything changed. Without the player service, only cached flags are checked against
     * files on disk. With it, queued items may be downloaded, stale playing or streaming marks
     * become STOPPED, and the service's current item is marked STREAMING, PLAYING or PAUSED.
     * onPostExecute then redraws the list when a change was made.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Every background and post step reads the activity through this field, so it must be set
         * before execute.
         */
        Audio275508 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean isCleanupEnabled = CacheSettings.isCacheEnabled(), isPrefetchEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() replaces its
                    // current item in the matches test below.
                    AudioItem serviceItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String url = playlistItem.uri;
                            boolean isServiceItem = playlistItem.matches(serviceItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem item = activity.audioCacheService.getItem(url);
                                // A cached flag stays only if cleanup is enabled and the file
                                // exists at the service's path; in every other case it is cleared.
                                if (item.cached && !(isCleanupEnabled && activity.audioCacheService != null && url != null
                                        && url.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(url)).exists())) {
                                    activity.audioCacheService.setItemCached(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState itemStatus = item.state;
                                if (isPrefetchEnabled && itemStatus == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream())
                                        activity.audioCacheService.downloadFile(playlistItem.uri, false, false);
                                } else if (itemStatus == CacheItem.CacheState.PLAYING || itemStatus == CacheItem.CacheState.STREAMING)
                                    if (!isSamePlaylist || !isServiceItem) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                            }
                            if (isSamePlaylist && isServiceItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String url = playlistItem.uri;
                            if (activity.audioCacheService.hasItem(url) && activity.audioCacheService.getItem(url).cached
                                    && !(isCleanupEnabled && activity.audioCacheService != null && url != null
                                    && url.length() > 0
                                    && new File(activity.audioCacheService.getFilePath(url)).exists())) {
                                activity.audioCacheService.setItemCached(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean) obj;
            // Redraws only for a finished, uncancelled run that changed something, and only while
            // the recycler exists.
            if (!isCancelled() && changed && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
