/*
 * An Android screen that lists a fixed set of audio tracks and drives playback and ringtone setup
 * for them. The player controls send intents to AudioService, which is bound in onStart and
 * unbound in onStop. Broadcasts from that service update the seek bar, title and buttons. The
 * playlist is either built straight from resource arrays or loaded and expanded by the
 * Audio275502_PlaylistManager service, which answers with broadcasts to PlaylistManagerReceiver. A
 * set-as-sound request is kept in pendingRingtoneType and pendingItemIndex while storage and
 * write-settings permission prompts run, then finished by SetRingtoneService. Shuffle and repeat
 * modes are shared with the service and persisted in a private preferences file.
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
 * Serves as the click listener for the transport, shuffle and repeat buttons, and as the row-click
 * and row-context-menu listener that PlaylistAdapter calls back. The activity owns the Playlist it
 * shows and hands it to the bound AudioService when playback starts.
 */
public class Audio275502 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    private static boolean sFirstRun = true;
    /**
     * One static checker is shared by every instance; isParentReachable passes it this activity
     * and the key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * -1 means not yet resolved; onCreate fills it from ActivityUtils.getAppNameResId, and share
     * actions pass it to ActivityUtils.getAppName for the fallback share text.
     */
    int themeId = -1;
    private int toolbarColor;
    /**
     * Type of a set-as-sound request still in progress: 1 ringtone, 2 notification, 3 alarm, or -1
     * for none. The same number is used as the permission request code, so
     * onRequestPermissionsResult can tell the three kinds apart.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist row of the pending set-as-sound request, or -1. It is written together with
     * pendingRingtoneType, cleared together with it, and both survive recreation through the saved
     * instance state.
     */
    private int pendingItemIndex = -1;
    private Playlist playlist;
    /**
     * Overwritten in onStart from PodcastPreferences; nothing else in this class reads it.
     */
    private PlayerType playerType = PlayerType.STREAM;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Toast toast = null;
    /**
     * Tint for enabled controls and, for now, also the starting inactive tint; applyColorTheme
     * replaces both from the toolbar theme or the swatch color.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Null until playerConnection connects, and set back to null in onDestroy; every use in this
     * class checks it first.
     */
    private AudioService audioService; // active AudioService
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop, and lets playTrackAt
     * skip a second bind.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart and
     * playTrackAt do not bind twice; onStop unbinds when either this or serviceBound is set.
     */
    private boolean bindRequested = false;
    /**
     * True only when onCreate received no saved state. The first of onServiceConnected or
     * setupTrackList that finds both a playlist and a service may start track 0, and then clears
     * the flag so a restart never triggers it again.
     */
    private boolean freshStart;
    /**
     * Set when the framework asks for a retained instance during a configuration change and
     * cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Reconciles the activity's playlist with whatever the service already holds once the bind
     * completes, then refreshes the seek bar and mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service through serviceRef; the cast assumes the bound
            // service is an AudioService.
            ServiceBinder binder = (ServiceBinder) service;
            Audio275502.this.audioService = (AudioService) binder.serviceRef.get();
            Audio275502.this.serviceBound = true;
            // The service is now known, so the seek bar can be enabled, sized to the track and
            // started ticking if playback is running.
            updateSeekBar();
            // A paused service must not leave the current-time label blinking.
            if (Audio275502.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Audio275502.this.blinker != null) {
                    Audio275502.this.blinker.stop();
                }
            }
            // Three cases: the service has no tracks, so it gets this playlist without autoplay;
            // it holds the same playlist, so the activity adopts the service's instance to show
            // its current track and state; or it holds another playlist, which is left alone.
            if (Audio275502.this.playlist != null && Audio275502.this.audioService != null) {
                Playlist servicePlaylist = Audio275502.this.audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio275502.this.audioService.setPlaylist(Audio275502.this.playlist);
                    Audio275502.this.audioService.startIndex = 0;
                    Audio275502.this.audioService.setAutoPlay(false);
                } else if (Audio275502.this.playlist.isSameAs(servicePlaylist)) {
                    // Sharing one instance means later shuffle and index changes made here are
                    // seen by the service and vice versa.
                    Audio275502.this.playlist = servicePlaylist;
                    Audio275502.this.audioService.startIndex = 0;
                    Audio275502.this.audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Auto-start on a fresh launch only when nothing useful is loaded: the service is
                // stopped, or it is paused on a different playlist. For example, if the service is
                // paused on this same playlist, no track is started and the paused position is
                // kept.
                if (freshStart) {
                    boolean sameService = Audio275502.this.playlist.isSameAs(servicePlaylist);

                    if (Audio275502.this.audioService.isStopped() || (Audio275502.this.audioService.isPaused() && !sameService)) {
                        playTrackAt(0);
                    }

                    freshStart = false;
                }
            }
            // Icons come from the stored preferences, not from the service, so they match what the
            // menus show.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            Audio275502.this.serviceBound = false;
        }
    };
    private CacheBinding cacheSession;
    private AudioCacheService cacheService;

    /**
     * Connection for the cache service; on connect it stores the service, marks it bound and asks
     * it for this screen's cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.requestCacheFile("Audio275502_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Dropping the session here keeps stale cache state from being used after the service
            // goes away.
            cacheBound = false;
            cacheSession = null;
        }
    };
    /**
     * Background pass that reconciles cache records with the playlist; onStop cancels it.
     */
    private CacheRefreshTask cacheRefreshTask;
    /**
     * Null until onCreateOptionsMenu runs, and null again when the refresh action is removed from
     * the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can start
     * it later.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh action stays in the options menu; it is set for playlists that
     * need expanding.
     */
    private boolean needRefreshAction;
    /**
     * Controls the share entry of the track context menu, while shareMenuVisible controls the
     * share action in the options menu.
     */
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    private boolean cacheBound;
    private SeekBar seekBar;
    /**
     * True while the track-info dialog (id 2) is meant to be on screen; saved across recreation so
     * onPrepareDialog can refill it.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched while the progress dialog (id 3) shows; onPrepareDialog
     * reads it to choose the fetch task.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied after the
     * description is laid out.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Running info fetch, cancelled when the progress dialog is cancelled and in onDestroy;
     * showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a track URI in hasNewHtml and kept across recreation under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Switches for the three set-as-sound entries; each is checked both when the context menu is
     * built and when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Last text given to setTrackTitle. It is saved with the instance, and the Stopped broadcast
     * compares it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * True when the track resources need expanding by the playlist manager; it gates loading,
     * saving to file and the restart reload.
     */
    private boolean playlistExpandable;
    /**
     * Looked up lazily because the controls are inflated from a ViewStub in onCreate.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean blinkOn = false;
    /**
     * Created with the activity, so its posts run on the thread that builds the activity; used to
     * move info results and errors onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Toggles the visibility of the current-time view so that it blinks.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick flips the label: when blinkOn is set the label is shown and the flag
                // cleared, otherwise it is hidden and the flag set, so two ticks make one on-off
                // cycle.
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = blinkOn ? false : true;
            }
        }
    });
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Polls the service once a second while it is playing and stops rescheduling itself as soon as
     * isPlaying turns false; updateSeekBar posts the first run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();

                // A position of -1 is shown as "0:00" rather than formatted.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Builds share text for an item. A titled item gives the title, then the non-empty artist,
     * album and year in brackets joined by commas, then a space and the URL if the item shows it.
     * For example, title "Song", artist "Band" and year "1999" give "Song (Band, 1999)". An
     * untitled item uses its URL or an empty string. Non-empty text is passed through
     * R.string.listening_to, and empty text is returned as it is.
     */
    private String describeTrack(AudioItem item) {
        String result = "";

        if (item != null) {
            result = item.title;

            if (result != null && result.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    result += " (";

                    // The first present field opens the bracket without a comma, so missing fields
                    // never leave a stray separator. For example, no artist, album "Live" and year
                    // "2001" give " (Live, 2001)".
                    if (hasArtist) {
                        result += artist;

                        if (hasAlbum) {
                            result += ", " + album;
                        }

                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasAlbum) {
                        result += album;

                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasYear) {
                        result += year;
                    }

                    result += ")";
                }

                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }

                    result += item.uri;
                }
            } else {
                String url = item.uri;
                boolean hasUrl = (url != null && url.length() > 0);

                if (hasUrl) {
                    result = item.uri;
                } else {
                    result = "";
                }
            }
        }

        // Empty text is kept as it is so callers can substitute their own fallback.
        return (result.length() > 0) ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Stores the request first, because the permission dialog and the system result arrive later
     * and must know what to finish. Without external storage permission it either explains and
     * asks, or asks directly using the ringtone type as request code. With permission, types 1 to
     * 3 map to the RingtoneManager types, any other value does nothing, and the pending request is
     * cleared.
     */
    private void setTrackAsSound(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showChoiceDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the field instead of the parameter because this runs later
                                // from the dialog; both hold the same type when the dialog opens.
                                ActivityCompat.requestPermissions(Audio275502.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or cancelling forgets the request so a later
                                // permission result cannot act on it.
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case 1:
                    setTrackAsSoundType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSoundType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSoundType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist; the outcome arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. cacheExpiry is sent as the max-age extra;
     * callers here pass 86400000 (one day in milliseconds) or 0.
     */
    private void loadPlaylist(long cacheExpiry) {
        Intent intent = new Intent("com.welviro.ringtonesmotorola.Audio275502.PlaylistManager.action.LOAD", null, this, Audio275502_PlaylistManager.class);
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", "Audio275502_playlist.json");
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheExpiry);
        startService(intent);
    }

    /**
     * Called when an info fetch ends. It clears the task and pending item at once, then posts to
     * the handler, where it closes the progress dialog, fills the dialog fields and opens dialog
     * 2, whose content onPrepareDialog builds from those fields.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String newline = System.getProperty("line.separator");

                    // TrackInfo2.empty() is compared by reference, so only that exact object
                    // counts as no info.
                    if (info != null && info != TrackInfo2.empty()) {
                        if (info.getSongTitle().length() > 0) {
                            // A song title from the stream goes below the track title after a
                            // blank line, for example "Radio One", blank line, "Now Song".
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Builds one line each for online status, current and unique listeners,
                        // peak, maximum and bitrate, joined with the platform line separator.
                        trackInfoShoutcast = ((info.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + newline + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + newline + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + newline + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // the description comes from the playlist item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps whatever drawable is set and only tints it with the active color; every other
     * mode resets the drawable and uses the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's, then updates the icon,
     * persists the enum name under "PLAYLIST_MODE" and shows msg if any. loadShuffleMode reads
     * that value back.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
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
            // The service copy is reshuffled only when its order differs from the local one. When
            // both fields hold the same instance, the shuffle above already changed it and
            // hasSameOrder is true, so it is not shuffled a second time.
            boolean reshuffle = playlist == null || !servicePlaylist.hasSameOrder(playlist);

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && reshuffle) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getSharedPreferences("com.welviro.ringtonesmotorola.AudioActivity", MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so loadShuffleMode called straight after sees the
                // new mode.
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable; ALL_TRACKS and OFF share the plain repeat drawable
     * and differ only in tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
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
     * Pushes the mode to the service and the local playlist, refreshes the icon, stores the enum
     * name under "REPEAT_MODE" for loadRepeatMode and optionally toasts msg.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getSharedPreferences("com.welviro.ringtonesmotorola.AudioActivity", MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Both buttons report to the same listener, which tells them apart by the which argument; back
     * or outside-tap dismissal goes to cancelListener instead.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener choiceListener, DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, choiceListener)
                .setNegativeButton(android.R.string.cancel, choiceListener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The pause button shows only when playing is true and the service is playing this activity's
     * playlist; the play button is shown in every other case, so exactly one of them is visible.
     */
    private void updatePlayControls(boolean playing) {
        boolean nowPlaying = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (nowPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (nowPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when html is non-null and differs from lastBadHtml; with lastBadHtml null, any non-null
     * value gives true.
     */
    private boolean hasNewHtml(String html) {
        boolean result = html != null && !html.equals(lastBadHtml);
        return result;
    }

    /**
     * For devices where the app may not change system settings. Choosing OK opens the system
     * screen for this package with request code 50, and onActivityResult resumes the pending
     * request when the user returns.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showChoiceDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.welviro.ringtonesmotorola"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * One Toast is reused, so a new message replaces the text of the previous one instead of
     * queueing another toast.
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
     * A value of -1 resolves the active color from the toolbar theme's text color; any other value
     * is used directly as the color. The inactive color is the theme's accent derived from the
     * active one, falling back to the active color when no toolbar theme exists.
     */
    private void applyColorTheme(int colorResId) {
        if (colorResId == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeResId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, themeResId));
            }
        } else {
            activeColor = colorResId;
        }

        inactiveColor = activeColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getAccentColor(ThemeUtils.themedContext(this, themeResId), activeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);

        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);

        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);

        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView previous = (ImageView) findViewById(R.id.prev);

        if (previous != null) {
            previous.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);

        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // switch them to active when a mode is on.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);

        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid row, not a live
     * stream, and for ringtones a phone radio. Each failure shows a long toast; success hands the
     * item, its folder and the RingtoneManager type to SetRingtoneService.
     */
    private void setTrackAsSoundType(int trackIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // An out-of-range index gives null and falls through to the could-not-get-item
                // toast.
                AudioItem item = ((playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null);

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.welviro.ringtonesmotorola.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.welviro.ringtonesmotorola.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.welviro.ringtonesmotorola.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Moves the local cursor, then, if the adapter has the row and the service exists, gives the
     * service this playlist without autoplay and sends a play intent with the track index.
     * Clearing titleView makes updateSeekBar fetch the now-playing title again.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        PlaylistAdapter pa = (PlaylistAdapter) adapter;
        AudioItem item = ((pa != null) ? (AudioItem) pa.getItem(trackIndex) : null);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.welviro.ringtonesmotorola.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            titleView = null;

            // The play intent doubles as the bind intent when no bind exists; otherwise the seek
            // bar is refreshed straight away.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Returns "audio_event", the lower-cased "Audio" followed by "_event".
     */
    private static String buildEventName() {
        String eventName = "Audio".toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Callers in this class pass only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String typeLabel(int soundType) {
        String result;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return result;
    }

    /**
     * Stores the text in statusText before showing it, so the title can be restored after
     * recreation even when the view is missing.
     */
    private void setTrackTitle(String message) {
        statusText = message;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(message);
        }
    }

    /**
     * Builds a playlist shell with this screen's id, stored modes and class name, registers it
     * with the manager, and asks the manager to expand the track resource arrays and save the
     * result. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.welviro.ringtonesmotorola.Audio275502.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio275502_PlaylistManager.class);
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.playlistId = "Audio275502/playlist_759630_417767_275502";
        pb.loadMode = Playlist.LoadMode.AUTOMATIC;
        pb.shuffleMode = loadShuffleMode();
        pb.repeatMode = loadRepeatMode();
        pb.className = getClass().getName();
        Playlist pl = pb.build();
        Audio275502_PlaylistManager.setCurrentPlaylist(pl);

        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILES_RES_ID", R.array.Audio275502_track_files);
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio275502_track_titles);
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio275502_track_descriptions);
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio275502_track_types);
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", "Audio275502_playlist.json");
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist afterwards, then scrolls
     * to the row saved under "listIndex" by saveListPosition (0 when none was saved).
     */
    private void setupTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter pa = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio275502);
                recyclerView.setAdapter(pa);
            } else {
                PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();

                if (pa != null) {
                    pa.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
            }

            // Same auto-start rule as onServiceConnected; whichever of the two sees both playlist
            // and service first performs it.
            if (freshStart && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameService = playlist.isSameAs(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !sameService)) {
                    playTrackAt(0);
                }

                freshStart = false;
            }
        }
    }

    /**
     * Reads the stored enum name, defaulting to OFF. An unknown stored name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences preferences = getSharedPreferences("com.welviro.ringtonesmotorola.AudioActivity", MODE_PRIVATE);

        if (preferences != null) {
            result = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Reads the stored enum name, defaulting to SEQUENTIAL; an unknown stored name makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences preferences = getSharedPreferences("com.welviro.ringtonesmotorola.AudioActivity", MODE_PRIVATE);

        if (preferences != null) {
            result = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, together with the
     * playlist's player state name and current index, in this activity's own preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visibleIndex == RecyclerView.NO_POSITION) visibleIndex = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", visibleIndex);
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
     * False when either the service or the playlist is missing; otherwise whether the service's
     * playlist is the same list as this one.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;

        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            result = playlist.isSameAs(servicePlaylist);
        }

        return result;
    }

    /**
     * Below API 23 there is no per-app write-settings grant, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing telephony service counts as having a radio; only a phone type of NONE blocks
     * ringtone setting and hides the ringtone menu entry.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean result = (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return result;
    }

    /**
     * Expanding the refresh item's action view shows the spinner. If the menu is not built yet,
     * the request is deferred through startProgressWhenReady.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again on every call because onStop clears the field. The bar is
     * enabled only while the service plays this playlist; when its track is prepared the bar takes
     * the duration as its maximum, shows position and total, and starts progressUpdater if
     * playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is refreshed only when titleView was cleared, as playTrackAt and
                    // onStop do.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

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

                // User drags move playback only while the service still plays this playlist, but
                // the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // nothing to do
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // nothing to do
                    }
                });
                updatePlayControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void savePlaylistToFile() {
        Intent intent = new Intent("com.welviro.ringtonesmotorola.Audio275502.PlaylistManager.action.SAVE", null, this, Audio275502_PlaylistManager.class);
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", "Audio275502_playlist.json");
        Audio275502_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the given playlist to the audio service, carrying over the current track
     * and player state from the playlist the service already holds.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // When the service's playlist does not match the activity's, the new list is
                // handed over only if it is the same list as the service's. Its current index is
                // then taken from the service: the service's own index when that row is the
                // service's current item, otherwise a search in the new list by item and then by
                // URI. For example, if the playing item moved from row 3 to row 5 after a reload,
                // indexOf returns 5.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();

                        if (serviceItem != null) {
                            index = newPlaylist.indexOf(serviceItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The player state is copied even when the index is not, so the new list reports
                // the service's real state.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, matching the check in
            // setTrackAsSoundType.
            if (ringtoneMenuEnabled && hasPhoneRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio275502_activity_title);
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    setTrackAsSound(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play hands this playlist to the service and starts at the playlist's current index,
            // or 0 without a playlist, with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    // tell the AudioService to start playing
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.welviro.ringtonesmotorola.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.welviro.ringtonesmotorola.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildEventName();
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
                // Previous and next go to the service only while it plays this playlist; otherwise
                // just the local cursor moves and the list redraws to show it.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, deciding from the stored mode,
                // not the icon.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new
                // mode each time.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        // The item id is the playlist row, as set by onCreateTrackMenu; -1 means no row and goes
        // to the superclass.
        final int index = item.getItemId();

        // Get the track index
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // Without the write-settings grant the request is parked and the user is
                        // sent to the settings screen first.
                        if (canWriteSettings()) {
                            setTrackAsSound(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }

                    result = true;
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setTrackAsSound(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }

                    result = true;
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setTrackAsSound(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }

                    result = true;
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem pendingItem = playlist.getItem(index);
                        if (pendingItem != null) {
                            pendingItem.type.isLiveStream();
                            // Only records the item; opening dialog 3 makes onPrepareDialog start
                            // the fetch for it.
                            pendingTrackInfoItem = pendingItem;
                            showDialog(3);
                        }
                    }

                    result = true;
                    break;
                // Download-and-play for a cacheable, non-live item, either directly through the
                // cache service or, when it is absent, through a DOWNLOAD intent with autoplay on;
                // group 12 is the same without autoplay.
                case 11:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);

                        if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(item1.uri, false, true);
                            } else {
                                Intent downloadAndPlayIntent = new Intent("com.welviro.ringtonesmotorola.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadAndPlayIntent.putExtra("com.welviro.ringtonesmotorola.extra.FROM_URI", item1.uri);
                                downloadAndPlayIntent.putExtra("com.welviro.ringtonesmotorola.extra.AUTOPLAY", true);
                                startService(downloadAndPlayIntent);
                            }

                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    result = true;
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);

                        if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(item1.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.welviro.ringtonesmotorola.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.welviro.ringtonesmotorola.extra.FROM_URI", item1.uri);
                                downloadIntent.putExtra("com.welviro.ringtonesmotorola.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }

                    result = true;
                    break;
                // Cancelling needs the cache service; without it the entry does nothing but is
                // still reported handled.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem pendingItem = playlist.getItem(index);
                        if (pendingItem != null) cacheService.cancelDownload(pendingItem.uri);
                    }

                    result = true;
                    break;
                case 14:
                    playTrackAt(index);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;
                case 15:
                    playTrackAt(index);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;
                // Pause, stop and restart act on the service only when the row is the current
                // track of the service's playlist, so a menu on another row cannot stop unrelated
                // playback.
                case 16:
                    result = true;

                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean sameService = playlist.isSameAs(servicePlaylist);

                        if (sameService && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;
                case 17:
                    result = true;

                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean sameService = playlist.isSameAs(servicePlaylist);

                        if (sameService && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;
                case 18:
                    result = true;

                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean sameService = playlist.isSameAs(servicePlaylist);
                        boolean update = false;

                        if (sameService && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            // Restarting seeks to 0 and resets the stored progress; for other rows
                            // only the stored progress is reset, and only when the cache service
                            // exists.
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(index), 0);
                            }

                            update = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                            update = true;
                        }

                        if (update) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }

                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem pendingItem = playlist.getItem(index);
                        if (pendingItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(pendingItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.welviro.ringtonesmotorola.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.welviro.ringtonesmotorola.extra.FROM_URI", pendingItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }

                    result = true;
                    break;
                case 4:
                    Intent intent = null;

                    // Shares the item's description, or a fallback naming the app when
                    // describeTrack returns empty text.
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem pendingItem = playlist.getItem(index);

                            if (pendingItem != null) {
                                String description = describeTrack(pendingItem);
                                if (description.length() == 0) description = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeId));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) startActivity(intent);
                    }

                    result = true;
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass lays out the content view, so the ViewStub and other views can be looked
        // up straight afterwards.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio275502_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 leaves the inflated controls with the ids from their own
            // layout, which the lookups below rely on.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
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

        ImageButton previous = (ImageButton) findViewById(R.id.prev);

        if (previous != null) {
            previous.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);

        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The recycler is looked up without a null check, so the layout must contain
        // R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = ActivityUtils.getAppNameResId(this);
        }

        boolean needInfo;

        // Restores dialog, spinner, status and pending-request state written by
        // onSaveInstanceState under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            needInfo = pendingTrackInfoItem != null || showingTrackInfo;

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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRingtoneType = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingItemIndex = savedInstanceState.getInt("PendingItemIndex", -1);
        } else {
            needInfo = false;
        }

        freshStart = savedInstanceState == null;

        // When the manager is not busy, an expandable playlist is loaded from its saved file,
        // otherwise the playlist is built straight from the resource arrays. While the manager is
        // busy, the flags are only recomputed on a fresh start and the spinner is shown if it is
        // expanding.
        if (!Audio275502_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio275502_track_types, R.array.Audio275502_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start with no info dialog asks for the saved file with a max age of
                // 86400000 ms (one day); otherwise 0 is sent.
                loadPlaylist((!showingTrackInfo && !needInfo) ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                pb.playlistId = "Audio275502/playlist_759630_417767_275502";
                pb = pb.fromResources(this, R.array.Audio275502_track_files, R.array.Audio275502_track_titles, R.array.Audio275502_track_descriptions, R.array.Audio275502_track_types);
                pb.loadMode = Playlist.LoadMode.AUTOMATIC;
                pb.shuffleMode = loadShuffleMode();
                pb.repeatMode = loadRepeatMode();
                pb.className = getClass().getName();
                playlist = pb.build();
                setupTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio275502_track_types, R.array.Audio275502_track_files);
            }

            if (Audio275502_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 resolves colors from the toolbar theme; onToolbarSwatchReady calls this again with a
        // swatch color.
        applyColorTheme(-1); // resolve from theme
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // showDialog creates each dialog once and then reuses it, with onPrepareDialog refreshing
        // it on every show; removeDialog(3) forces the progress dialog to be rebuilt.
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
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
                        });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and discards the
                // dialog, so a late result finds no pending item.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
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

        // Without a refresh action the item is removed and refreshMenuItem cleared; otherwise a
        // spinner deferred by startRefreshSpinner is started now.
        if (!needRefreshAction) {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Cancels the info fetch, stops the blinker and drops references to the pending item and
        // service when the activity goes away.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        if (blinker != null) {
            blinker.stop();
        }

        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            // Prefers the service's now-playing text (ignoring the no_track placeholder) plus the
            // URI of a remote item; otherwise describes the playlist's current item; empty text
            // falls back to a line with the app name.
            case R.id.share:
                String description = "";

                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();

                    if ((title != null && title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }

                    AudioItem item1 = audioService.getCurrentItem();

                    if (item1 != null) {
                        if (item1.isRemote()) {
                            if (description.length() > 0) {
                                description += " ";
                            }

                            description += item1.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeTrack(playlist.getCurrentItem());
                }

                if (description.length() == 0) description = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                result = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding so setupTrackList can scroll back
                // after the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }

                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }

                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent1 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent1);
                }

                result = true;
                break;
            default:
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and current track whenever the screen leaves the foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Each section is shown with heading, divider and text when its field is non-empty,
            // and all three are hidden when it is empty; a missing title shows the
            // track_has_no_title string instead.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the new description has been
                            // laid out; scrolling earlier would be limited by the old content
                            // height.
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

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Chooses the fetch by item kind: a live stream is fetched only when hasNewHtml allows
            // it and otherwise shows empty info at once; a non-asset file uses StreamInfoTask; a
            // bundled asset is opened under the playlist folder and read by AssetInfoTask.
            final AudioItem pendingItem = pendingTrackInfoItem;

            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    final boolean hasNewHtml = hasNewHtml(pendingItem.uri);

                    if (hasNewHtml) {
                        pendingTrackInfoItem = pendingItem;
                        TrackInfoFetchTask fetchTask = new TrackInfoFetchTask(new RemoteTrackInfoCallback(this, pendingItem));
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{pendingItem.uri});
                    } else {
                        showTrackInfo(pendingItem, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackInfoItem = pendingItem;
                    AssetTrackInfoCallback callback1 = new AssetTrackInfoCallback(this, pendingItem);

                    if (!pendingItem.isAsset()) {
                        StreamInfoTask streamTask = new StreamInfoTask(callback1);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{pendingItem.uri});
                    } else {
                        AssetInfoTask assetTask = new AssetInfoTask(callback1);
                        trackInfoTask = assetTask;

                        try {
                            String fileName = pendingItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;

                            // An empty folder leaves the name as is; folder "tones" and URI
                            // "a.mp3" open "tones/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new AssetErrorRunnable(this, pendingItem));
                            }
                        }
                    }
                }
            } else if (handler != null) {
                handler.post(new NoItemRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);

        if (shuffle != null) {
            SubMenu submenu = shuffle.getSubMenu();

            if (submenu != null) {
                // Checks the submenu entries that match the stored modes, so the menu agrees with
                // the icons.
                int modeId = (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(modeId);
                if (item != null) item.setChecked(true);
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);

        if (repeat != null) {
            SubMenu submenu = repeat.getSubMenu();

            if (submenu != null) {
                int modeId;
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                switch (repeatMode) {
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        modeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    default:
                        modeId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = submenu.findItem(modeId);
                if (item != null) item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the ringtone type given to requestPermissions, so 1, 2 and 3 finish
        // a ringtone, notification or alarm request when granted.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSoundType(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSoundType(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSoundType(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared whatever the outcome, so a denied or unrelated result leaves no request pending.
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: an EXPANDED status expands again and
        // a SAVED status reloads the file with a one-day max age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio275502_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Marks that the framework is keeping an instance across a configuration change; onPause
        // clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored offset is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScroll = trackInfoView.findViewById(R.id.scrollview);

            if (trackInfoScroll != null) {
                trackInfoScrollY = trackInfoScroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        // Saving the pending request lets a permission flow survive recreation.
        outState.putInt("PendingRequestCode", pendingRingtoneType);
        outState.putInt("PendingItemIndex", pendingItemIndex);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binds with a START intent and player type 0 unless a bind exists or is in flight;
        // playerConnection completes it asynchronously.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent serviceIntent = new Intent("com.welviro.ringtonesmotorola.audio.action.START", null, this, AudioService.class);
                serviceIntent.putExtra("com.welviro.ringtonesmotorola.extra.PLAYER_TYPE", 0);
                bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
            }
        }

        IntentFilter filter;

        // Each receiver is registered only when its field is null, and onStop unregisters and
        // nulls it, so every start registers exactly one of each.
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.welviro.ringtonesmotorola.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("com.welviro.ringtonesmotorola.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.welviro.ringtonesmotorola.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.welviro.ringtonesmotorola.Audio275502.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welviro.ringtonesmotorola.Audio275502.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welviro.ringtonesmotorola.Audio275502.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welviro.ringtonesmotorola.Audio275502.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welviro.ringtonesmotorola.Audio275502.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Run here as well as on connect, because the service may already be bound when the screen
        // comes back.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written to file on stop unless the manager is already saving.
        if (playlistExpandable && !Audio275502_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unbinding here pairs with the bind in onStart; both flags are reset so the next onStart
        // binds again.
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

        // Cached views are dropped so the next lookups fetch fresh ones and updateSeekBar reloads
        // the title.
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int bodyBackgroundColor, int statusColor) {
        // -1 means no body color was given, so the controls keep their background and only the
        // tint colors change.
        if (bodyBackgroundColor != -1) {
            toolbarColor = bodyBackgroundColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(statusColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // intentionally does nothing
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles cache records with the playlist off the main thread and returns whether any
     * record changed, so onPostExecute can redraw the list. host must be set before execute,
     * because doInBackground reads its fields directly.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio275502 host;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;

            if (host.playlist != null && host.cacheService != null) {
                boolean autoDeletePref = CacheSettings.isCacheEnabled();
                boolean autoCachePref = CacheSettings.isAutoDownloadEnabled();
                AudioItem currentItem = null;
                boolean isSameList = false;

                // With a service, the current item is the service's only when it plays this
                // playlist; otherwise AudioItem.empty() is used, so no row counts as active.
                if (host.audioService != null) {
                    isSameList = host.playlist.isSameAs(host.audioService.getPlaylist());
                    currentItem = isSameList ? host.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = host.playlist.size();
                    boolean setItemsChanged = false;

                    // The loop checks isCancelled on each row, so onStop cancelling the task stops
                    // the pass early.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = host.playlist.getItem(i);

                        if (item != null) {
                            String fromUri = item.uri;
                            AudioItem activeItem = currentItem;
                            boolean isActiveItem = item.matches(activeItem);
                            boolean hasItem = host.cacheService.hasItem(fromUri);

                            if (hasItem) {
                                // check if cached file has been deleted
                                CacheItem cacheItem = host.cacheService.getItem(fromUri);
                                boolean isCached = cacheItem.cached;
                                if (isCached) {
                                    // The cached flag is kept only when
                                    // CacheSettings.isCacheEnabled() is true and the file still
                                    // exists on disk; otherwise the record is marked not cached.
                                    boolean shouldDelete = autoDeletePref && host.cacheService != null && fromUri != null && fromUri.length() > 0 && new File(host.cacheService.getFilePath(fromUri)).exists();

                                    if (!shouldDelete) {
                                        host.cacheService.setItemCached(fromUri, false);
                                        setItemsChanged = true;
                                    }
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, queued cacheable non-live items are
                                // started; leftover PLAYING or STREAMING records on rows that are
                                // not the active one are reset to STOPPED.
                                if (autoCachePref && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        host.cacheService.downloadFile(item.uri, false, false);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // If the item had been playing or streaming, then now
                                    // the states need to be corrected to stopped, unless
                                    // this item is the now-playing item.
                                    if (!isSameList || !isActiveItem) {
                                        host.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        setItemsChanged = true;
                                    }
                                }
                            }

                            // if this is the currently playing item, it should be
                            // PLAYING, STREAMING or PAUSED
                            if (isSameList && isActiveItem) {
                                // The active row's record follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused; a stopped service
                                // leaves it as it was.
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        setItemsChanged = true;
                                    } else {
                                        host.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        setItemsChanged = true;
                                    }
                                } else if (host.audioService.isPaused()) {
                                    host.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    setItemsChanged = true;
                                }
                            }
                        }
                    }

                    result = setItemsChanged;
                } else {
                    // Without a service only the cached-file check runs; no playback states are
                    // touched.
                    boolean setItemsChanged = false;
                    int itemCount = host.playlist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = host.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (host.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = host.cacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    boolean shouldDelete = (autoDeletePref && host.cacheService != null && uri != null && uri.length() > 0 && new File(host.cacheService.getFilePath(uri)).exists());

                                    if (!shouldDelete) {
                                        host.cacheService.setItemCached(uri, false);
                                        setItemsChanged = true;
                                    }
                                }
                            }
                        }
                    }

                    result = setItemsChanged;
                }
            }

            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean update = (Boolean) result;

            // The list redraws only when the pass changed something and was not cancelled.
            if (!isCancelled() && update && host.recyclerView != null) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles AudioService broadcasts, ignoring every one that arrives while the service is not
     * playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean current = isPlayingThisPlaylist();

            if (!current) return;

            if ("com.welviro.ringtonesmotorola.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.welviro.ringtonesmotorola.extra.STATE");
                intent.getIntExtra("com.welviro.ringtonesmotorola.extra.PLAYER_TYPE", 0);

                // The state extra must name a PlaybackState constant; valueOf throws on a null or
                // unknown name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title and the pause button, starts blinking the time
                    // and resets progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayControls(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayControls(false);

                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A stopped player blanks the title unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    case Paused:
                        updatePlayControls(false);

                        if (blinker != null) {
                            blinker.stop();
                        }

                        break;
                    case Playing:
                        // Playing refreshes the seek bar, which also restarts the once-a-second
                        // progress updates.
                        updateSeekBar();
                        updatePlayControls(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    default:
                        break;
                }

                // Rows redraw after every state change so the list can mark the playing track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.welviro.ringtonesmotorola.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position defaults to 0 when the extra is missing.
                    int seekPosition = intent.getIntExtra("com.welviro.ringtonesmotorola.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.welviro.ringtonesmotorola.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.welviro.ringtonesmotorola.extra.NOW_PLAYING_TEXT");

                // Empty text shows the no_track placeholder; text that arrives while the service
                // is stopped is blanked unless the title already shows the placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.welviro.ringtonesmotorola.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.welviro.ringtonesmotorola.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.welviro.ringtonesmotorola.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.welviro.ringtonesmotorola.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist-manager results: a loaded or expanded playlist replaces the local one, a
     * missing file triggers expansion from resources, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.welviro.ringtonesmotorola.Audio275502.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether to replace the service's playlist is decided before the local field
                // changes, comparing against the old playlist: replace when the service has none
                // or holds the same list.
                boolean replacePlaylistInAudioService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio275502_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored modes override those saved in the file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupTrackList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // The loaded playlist is saved back to file after it is applied.
                    savePlaylistToFile();

                    if (replacePlaylistInAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.stop();
                            }
                        }
                    }
                }
            } else if ("com.welviro.ringtonesmotorola.Audio275502.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be loaded, so the playlist is built from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.welviro.ringtonesmotorola.Audio275502.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean replacePlaylistInAudioService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio275502_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupTrackList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    if (replacePlaylistInAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops whether or not a playlist was returned.
                stopRefreshSpinner();
            } else if ("com.welviro.ringtonesmotorola.Audio275502.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            } else if ("com.welviro.ringtonesmotorola.Audio275502.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // The status extra must name a PlaylistStatus constant; valueOf throws on an
                    // unknown name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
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
}
