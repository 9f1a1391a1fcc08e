/*
 * Runs a screen that lists a fixed set of audio tracks, drives their playback through a bound
 * AudioService, and lets the user set a track as ringtone, notification or alarm sound, or share
 * it. onCreate either builds the playlist directly from resource arrays or asks
 * Audio275505_PlaylistManager to load or expand it; the manager's broadcasts later swap the
 * finished playlist in and hand it to the service. onStart binds the player service and registers
 * three receivers that keep the seek bar, play and pause buttons, title text and list rows in step
 * with the player, and onStop undoes each of these. Setting a sound passes through a
 * write-settings check and then a storage-permission check, and the pending request code and item
 * index are kept in fields and in the saved state between the steps. Shuffle and repeat modes are
 * stored in shared preferences and copied into both the activity's playlist and the service's.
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
 * Serves as the click listener for the player controls and as PlaylistAdapter's track-click and
 * track-menu listener, so the adapter reports row positions back through onTrackSelected and
 * onCreateTrackMenu.
 */
public class Audio275505 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
    private static boolean firstLaunch = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it whether the
     * "material" parent can be reached from here.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Stays null until playerConnection runs onServiceConnected, and onDestroy sets it back to
     * null; because binding is asynchronous, playback paths test it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set only when cacheConnection connects; the download, cancel and delete actions in
     * onContextItemSelected start AudioCacheService with an intent instead when this is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * A background pass that reconciles per-item cache state; onStop cancels it and clears the
     * reference.
     */
    private CacheStateTask cacheStateTask;
    /**
     * Inflated by onCreateDialog for dialog 2 and kept here so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text; showTrackInfo resets it to 0 for new info,
     * onSaveInstanceState captures it while the dialog is showing, and onPrepareDialog scrolls
     * back to it.
     */
    int trackInfoScrollY;
    /**
     * These six texts feed the track info dialog: fillTrackInfo sets them, onPrepareDialog shows
     * each non-empty one and hides the heading, line and text of each empty one, and all six go
     * through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; it is set before showDialog(3), cleared by
     * showTrackInfo, by the progress dialog's cancel and by a failed asset open, and saved as a
     * parcelable so the fetch can start again after recreation.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running fetch; the progress dialog's cancel listener and onDestroy cancel it with
     * interruption allowed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with an item's uri in isNewHtml; when the two are equal, opening info for a live
     * stream skips the network fetch and shows empty metadata. It is saved under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays need expansion by the playlist manager; it decides whether
     * onRestart reloads and whether onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * True only when the activity is created without saved state. Whichever of onServiceConnected
     * or refreshList first has both a playlist and a service may start track 0, and then clears
     * the flag so this happens once.
     */
    private boolean freshStart;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item from the options menu; null while no menu exists or when the refresh action
     * is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made before the options menu existed;
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved and restored with
     * the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be shown; the dialog's OK and cancel set it false,
     * and onCreate reads it back to choose how to load the playlist.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheBinding cacheListener;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet chosen; onCreate replaces it with ActivityUtils.getAppNameResId, and the
     * share actions pass it to ActivityUtils.getAppName for their fallback text.
     */
    int themeColor = -1;
    /**
     * -1 means no sound request is pending. Together with pendingItemIndex it carries one request
     * across the confirm dialog, the system settings screen and the permission prompt.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use and then reused, with only its text changed for each message.
     */
    private Toast toast = null;
    /**
     * applyThemeColor replaces both defaults: primaryColor tints the transport buttons and texts
     * and marks a shuffle or repeat mode that is on, and activeColor marks the mode icons when
     * off.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int activeColor = 0xDFFFFFFF;
    /**
     * serviceBinding is set before bindService and serviceBound once the connection arrives;
     * onStop unbinds when either is true, so a bind that has not connected yet is still released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gates for the context menu entries and their actions; all start enabled and nothing in this
     * class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean shareAvailable = true;
    /**
     * Phase of the blink; each tick shows the time text when true, hides it when false, then flips
     * the value.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so it is bound to the looper of the thread that constructs the
     * activity; showTrackInfo and the track-info error paths post UI work through it.
     */
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate records the display's rotation.
     */
    private int displayRotation = -1;

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is a ServiceBinder whose serviceRef holds the player service; the cast
            // assumes only this service answers this connection.
            Audio275505.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The service is now known, so the seek bar, title, times and buttons can be drawn
            // from its state.
            updateSeekBar();

            // Reattaching to a paused player starts the blinking time text at once, since no
            // STATE_CHANGED broadcast will arrive for a state that already holds.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            // Decides whose playlist wins. If the service already holds a non-empty playlist that
            // isSameAs ours, the activity adopts the service's instance so both share one current
            // index and state; if the service holds nothing or an empty list, it receives ours; if
            // it holds a different non-empty playlist, both are left as they are.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (Audio275505.this.playlist.isSameAs(servicePlaylist))
                    {
                        Audio275505.this.playlist = servicePlaylist;
                        // Resetting startIndex and turning autoplay off makes the handover select
                        // tracks without starting playback on its own.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(Audio275505.this.playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // On a fresh start, track 0 plays if the player is stopped, or paused on another
                // playlist; a player that is playing, or paused on this list, is left alone.
                // freshStart is cleared either way.
                if (freshStart)
                {
                    if (audioService.isStopped() || audioService.isPaused() && !Audio275505.this.playlist.isSameAs(audioService.getPlaylist()))
                    {
                        playTrackAt(0);
                    }
                    freshStart = false;
                }
            }

            // Reads both modes from preferences again and redraws the shuffle and repeat icons.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            Audio275505.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Asks the cache service to use its data file under the name "Audio275505_cache.dat".
            cacheService.requestCacheFile("Audio275505_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // The listener belongs to the binding that just ended, so it is dropped with it.
            cacheListener = null;
        }
    };

    // Makes the current time text blink while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            // The null check covers ticks that arrive before the time view has been looked up.
            if (Audio275505.this.currentTimeText != null)
            {
                if (blinkOn)
                {
                    Audio275505.this.currentTimeText.setVisibility(View.VISIBLE);
                }
                else
                {
                    Audio275505.this.currentTimeText.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the player once a second. It reposts itself only while isPlaying is true, so the loop
     * ends by itself when playback pauses or stops, and updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // -1 means the player has no position to report, so the text falls back to
                    // "0:00".
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Posted on the seek bar, so the runnable runs on the UI thread that owns
                        // the bar.
                        seekBar.postDelayed(Audio275505.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. For example, title Song, artist A, no album and year
     * 1999 give "Song (A, 1999)"; a web link then appends a space and its uri. With no title the
     * uri alone is used, and with neither, an empty label. A non-empty label is wrapped in the
     * listening_to format, and an empty one is returned as it is.
     */
    private String buildTrackLabel(AudioItem item)
    {
        String label;
        if (item != null)
        {
            label = item.title;
            if (label != null && label.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = label + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                        {
                            details = details + ", " + album;
                        }

                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        details = details + album;
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        details = details + year;
                    }

                    label = details + ")";
                }

                // Appended even when the title part is short; for example "Song" with uri U
                // becomes "Song U" before the format is applied.
                if (item.isRemote())
                {
                    if (label.length() > 0)
                    {
                        label = label + " ";
                    }

                    label = label + item.uri;
                }
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    label = item.uri;
                }
                else
                {
                    label = "";
                }
            }
        }
        else
        {
            label = "";
        }

        return (label.length() > 0) ? this.getString(R.string.listening_to, label) : "";
    }

    /**
     * Second step of setting a sound. The request is stored first so the dialog, settings screen
     * and permission callbacks can find it; then the code either asks for WRITE_EXTERNAL_STORAGE
     * or, if it is already granted, acts at once. Request codes 1, 2 and 3 map to sound types 1, 2
     * and 4, which getSoundTypeName names ringtone, notification sound and alarm sound.
     */
    private void requestStoragePermission(int requestCode, int itemIndex)
    {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        // checkSelfPermission returns PERMISSION_GRANTED, which is 0, when the app already holds
        // the permission.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
        {
            // shouldShowRequestPermissionRationale is true after an earlier denial, so the user
            // sees the reason in a confirm dialog before the system prompt appears again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            // -2 is DialogInterface.BUTTON_NEGATIVE and -1 is BUTTON_POSITIVE;
                            // declining clears the pending request.
                            case -2:
                            {
                                Audio275505.this.pendingRequestCode = -1;
                                Audio275505.this.pendingItemIndex = -1;
                                break;
                            }
                            case -1:
                            {
                                // Reuses pendingRequestCode as the permission request code so that
                                // onRequestPermissionsResult maps it back to a sound type.
                                ActivityCompat.requestPermissions(Audio275505.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio275505.this.pendingRequestCode);
                                break;
                            }
                            default:
                            {
                                Audio275505.this.pendingRequestCode = -1;
                                Audio275505.this.pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        Audio275505.this.pendingRequestCode = -1;
                        Audio275505.this.pendingItemIndex = -1;
                    }
                });
            }
            else
            {
                // No dialog is needed here; the answer arrives in onRequestPermissionsResult,
                // which reads the item from pendingItemIndex.
                ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
                case 1:
                {
                    this.setAsSound(itemIndex, 1);
                    break;
                }
                case 2:
                {
                    this.setAsSound(itemIndex, 2);
                    break;
                }
                case 3:
                {
                    this.setAsSound(itemIndex, 4);
                    break;
                }
                default:
                {
                    break;
                }
            }

            // The already-granted path finishes in one call, so the pending request is cleared
            // here rather than in a callback.
            this.pendingRequestCode = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the stored "Audio275505_playlist.json". The
     * outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver; callers pass 0 or 86400000 ms, that is 24 hours, as the maximum
     * age.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.welviro.ringtonesmotorola.Audio275505.PlaylistManager.action.LOAD", null, this, Audio275505_PlaylistManager.class);
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", "Audio275505_playlist.json");
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    // Fills the track info dialog fields from the item and its stream metadata
    private void fillTrackInfo(AudioItem item, TrackInfo2 metadata)
    {
        // TrackInfo2.empty() is compared by reference, so only that shared instance counts as no
        // metadata.
        if (metadata != null && metadata != TrackInfo2.empty())
        {
            String separator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0)
            {
                // For example, item title "Radio" with song title "Tune" gives "Radio", two line
                // separators, then "Tune".
                this.trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
            }
            else
            {
                this.trackInfoTitle = item.title;
            }

            // A non-zero status reads as online. The five lines are joined by the line
            // separator, with none at the end.
            this.trackInfoShoutcast = new StringBuilder()
                    .append(metadata.status != 0 ? this.getString(R.string.metadata_status_online)
                    : this.getString(R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(this.getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        }
        else
        {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }

        // Artist, album and year are always cleared, so onPrepareDialog hides those three sections
        // for every item shown through here.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Clears the task fields at once, then does the dialog work in a runnable posted to the
     * handler: it removes the progress dialog 3, fills the fields, resets the scroll and shows
     * dialog 2, whose onPrepareDialog reads the fields set here.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 metadata)
    {
        this.trackInfoTask = null;
        this.gettingTrackInfo = null;
        if (this.handler != null)
        {
            this.handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // removeDialog discards dialog 3 rather than hiding it, so the next
                    // showDialog(3) builds it again and its onPrepareDialog starts a new fetch.
                    Audio275505.this.removeDialog(3);
                    Audio275505.this.fillTrackInfo(item, metadata);
                    Audio275505.this.trackInfoScrollY = 0;
                    Audio275505.this.showingTrackInfo = true;
                    Audio275505.this.showDialog(2);
                    Audio275505.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other mode set the shuffle drawable with activeColor; SHUFFLE keeps the
     * current drawable and only switches the tint to primaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton button = ((ImageButton) this.findViewById(R.id.indicator_shuffle));
        if (button != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                {
                    button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, then redraws the
     * icon, stores the mode and shows the message if one is given. The service's list is shuffled
     * only when there is no local playlist or its order differs from the local one.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (this.audioService != null)
        {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIcon(mode);
        SharedPreferences preferences = this.getSharedPreferences("com.welviro.ringtonesmotorola.AudioActivity", 0);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                // Stored as the enum name under "PLAYLIST_MODE", the key getShuffleMode reads;
                // commit writes synchronously before returning.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            this.showToast(message);
        }
    }

    /**
     * OFF shows the repeat drawable with activeColor, ONE_TRACK the repeat-one drawable with
     * primaryColor, and ALL_TRACKS the repeat drawable with primaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView view = ((ImageView) this.findViewById(R.id.indicator_repeat));
        if (view != null)
        {
            switch (mode)
            {
                case OFF:
                {
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the mode on the service and on the local playlist, redraws the icon and stores the mode
     * name under "REPEAT_MODE", the key getRepeatMode reads. A null or empty message skips the
     * toast, which is how the options-menu paths stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (this.audioService != null)
        {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null)
        {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIcon(mode);
        SharedPreferences preferences = this.getSharedPreferences("com.welviro.ringtonesmotorola.AudioActivity", 0);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            this.showToast(message);
        }
    }

    /**
     * One listener serves both buttons, so each caller switches on the button constant it
     * receives; the separate cancel listener handles dismissal by back or outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when playing is true and the service holds this playlist; in
     * every other case the play button shows, so exactly one of the two is visible. Both views are
     * looked up on first use.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null)
        {
            this.playButton = ((ImageButton) this.findViewById(R.id.play));
        }

        if (this.playButton != null)
        {
            if (showPause)
            {
                this.playButton.setVisibility(View.GONE);
            }
            else
            {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = ((ImageButton) this.findViewById(R.id.pause));
        }

        if (this.pauseButton != null)
        {
            if (showPause)
            {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the cache service for the local path of the uri and checks that a file exists there;
     * without a bound cache service the answer is false.
     */
    private boolean isCachedFilePresent(String uri)
    {
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getFilePath(uri)).exists();
    }

    /**
     * A null uri gives false, so no fetch is started for it.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * First step when the app may not change system settings. On OK it opens the system
     * MANAGE_WRITE_SETTINGS screen for this package with request code 50, and onActivityResult
     * continues to the storage step if access was granted; Cancel, any other button and dismissal
     * clear the pending request.
     */
    private void requestWriteSettings(int requestCode, int itemIndex)
    {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case -2:
                    {
                        Audio275505.this.pendingRequestCode = -1;
                        Audio275505.this.pendingItemIndex = -1;
                        break;
                    }
                    case -1:
                    {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.welviro.ringtonesmotorola"));
                        Audio275505.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                    {
                        Audio275505.this.pendingRequestCode = -1;
                        Audio275505.this.pendingItemIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                Audio275505.this.pendingRequestCode = -1;
                Audio275505.this.pendingItemIndex = -1;
            }
        });
    }

    // Hands the given playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without a service or a new playlist.
        if (this.audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service's playlist does not match the activity's, it is replaced only
                // if it isSameAs the new one, and the new list then takes over the service's
                // current position.
                if (!servicePlaylist.matches((Object) this.playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // The service's own index is trusted only while the item at that index is the
                    // one the service is playing; otherwise the playing item is searched in the
                    // new list, first as an item, then by uri. For example, a playing uri found at
                    // row 4 of the new list makes 4 the current index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))
                    {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index untouched.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Carries the service's playback state into the new list so later saves record it.
                newPlaylist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Null and empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (this.toast == null)
            {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null)
            {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void applyThemeColor(int color)
    {
        // -1 asks for the text colour of the toolbar theme; if that theme attribute does not
        // resolve, primaryColor keeps its previous value.
        if (color == -1)
        {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, themeResId));
            }
        }
        else
        {
            this.primaryColor = color;
        }

        // activeColor starts as primaryColor and is replaced by the toolbar theme's accent colour,
        // with primaryColor passed as the second argument.
        this.activeColor = this.primaryColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            this.activeColor = ThemeUtils.getAccentColor(ThemeUtils.themedContext(this, themeResId), this.primaryColor);
        }

        // Transport buttons and time texts take primaryColor; the shuffle and repeat icons take
        // activeColor until updateShuffleIcon or updateRepeatIcon tints them for their mode.
        ImageView play = ((ImageView) this.findViewById(R.id.play));
        if (play != null)
        {
            play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = ((ImageView) this.findViewById(R.id.pause));
        if (pause != null)
        {
            pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = ((TextView) this.findViewById(R.id.track_title));
        if (title != null)
        {
            title.setTextColor(this.primaryColor);
        }

        TextView currentTime = ((TextView) this.findViewById(R.id.time_current));
        if (currentTime != null)
        {
            currentTime.setTextColor(this.primaryColor);
        }

        ImageView prev = ((ImageView) this.findViewById(R.id.prev));
        if (prev != null)
        {
            prev.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = ((ImageView) this.findViewById(R.id.next));
        if (next != null)
        {
            next.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = ((ImageView) this.findViewById(R.id.indicator_shuffle));
        if (shuffle != null)
        {
            shuffle.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = ((ImageView) this.findViewById(R.id.indicator_repeat));
        if (repeat != null)
        {
            repeat.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = ((TextView) this.findViewById(R.id.time_total));
        if (totalTime != null)
        {
            totalTime.setTextColor(this.primaryColor);
        }
    }

    /**
     * Final step of setting a sound. It checks, in order, that external storage is mounted, that a
     * playlist exists, that the index is valid, that the item is not a live stream, and, for a
     * ringtone, that the device has phone service; each failure shows its own toast. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsSound(int itemIndex, int soundType)
    {
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (this.playlist != null)
            {
                AudioItem item;
                if (this.playlist.isValidIndex(itemIndex))
                {
                    item = this.playlist.getItem(itemIndex);
                }
                else
                {
                    item = null;
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // getSoundTypeName throws for any type other than 1, 2 or 4, and the
                        // callers in this class pass only those values.
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasPhoneService() && soundType == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.welviro.ringtonesmotorola.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.welviro.ringtonesmotorola.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.welviro.ringtonesmotorola.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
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
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text)
    {
        if (this.totalTimeText == null)
        {
            this.totalTimeText = ((TextView) this.findViewById(R.id.time_total));
        }

        if (this.totalTimeText != null)
        {
            this.totalTimeText.setText(text);
        }
    }

    /**
     * Makes index the current track and asks the service to play it. The playlist's index is set
     * even when nothing plays, which happens if the adapter has no item at that index or no
     * service is bound yet.
     */
    private void playTrackAt(int index)
    {
        if (this.playlist != null)
        {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null)
        {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            // The play request goes through startService, so the service keeps running apart from
            // the binding.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.welviro.ringtonesmotorola.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes the next updateSeekBar load the now-playing
            // text again, because it refreshes the title only while this field is null.
            this.trackTitleText = null;
            if (!this.serviceBound)
            {
                this.serviceBinding = true;
                // Binding with the play intent lets onServiceConnected finish the setup once the
                // connection arrives.
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                this.updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (this.currentTimeText == null)
        {
            this.currentTimeText = ((TextView) this.findViewById(R.id.time_current));
        }

        if (this.currentTimeText != null)
        {
            this.currentTimeText.setText(text);
        }
    }

    private static String getEventName()
    {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the sound types used with SetRingtoneService to their display names: 1 ringtone, 2
     * notification sound, 4 alarm sound; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        String name;
        switch (soundType)
        {
            case 1:
            {
                name = this.getString(R.string.ringtone);
                break;
            }
            case 2:
            {
                name = this.getString(R.string.notification_sound);
                break;
            }
            case 4:
            {
                name = this.getString(R.string.alarm_sound);
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }

        return name;
    }

    private void setTrackTitle(String text)
    {
        // Kept in statusText so it survives recreation and so the Stopped and now-playing handlers
        // can compare it with the no_track text.
        this.statusText = text;
        if (this.trackTitleText == null)
        {
            this.trackTitleText = ((TextView) this.findViewById(R.id.track_title));
        }

        if (this.trackTitleText != null)
        {
            this.trackTitleText.setText(text);
        }
    }

    /**
     * Publishes a bare playlist with the id, modes and class name through
     * Audio275505_PlaylistManager.setCurrentPlaylist, then asks the manager to expand the four
     * track resource arrays into it and save the result to the JSON file. The answer arrives as
     * PLAYLIST_EXPANDED, or as ERROR with status ERROR_EXPANDING; both hide the refresh progress
     * started here.
     */
    private void loadExpandedPlaylist()
    {
        Intent intent = new Intent("com.welviro.ringtonesmotorola.Audio275505.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio275505_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio275505/playlist_759630_417767_275505";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.className = this.getClass().getName();
        Audio275505_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILES_RES_ID", R.array.Audio275505_track_files);
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio275505_track_titles);
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio275505_track_descriptions);
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio275505_track_types);
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", "Audio275505_playlist.json");
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and only swaps the playlist on later calls, then
     * scrolls to the row saved by saveListPosition. Without a RecyclerView nothing happens.
     */
    private void refreshList()
    {
        if (this.recyclerView != null)
        {
            if (this.recyclerView.getAdapter() == null)
            {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio275505));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // getPreferences(0) opens the activity's private preferences file, not the shared
            // "com.welviro.ringtonesmotorola.AudioActivity" one used for the modes.
            SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null)
            {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null)
                {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            // The same fresh-start rule as in onServiceConnected, for the case where the playlist
            // is ready after the service is already bound.
            if (this.freshStart && this.playlist != null && this.audioService != null)
            {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist)
                {
                    this.playTrackAt(0);
                }

                this.freshStart = false;
            }
        }
    }

    /**
     * Enum.valueOf either returns a constant or throws, so the fallback chain below runs only when
     * getSharedPreferences returns null; a stored name that matches no RepeatMode constant throws
     * IllegalArgumentException. OFF is the default when no name is stored.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = this.getSharedPreferences("com.welviro.ringtonesmotorola.AudioActivity", 0);
        if (preferences != null)
        {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null)
        {
            if (this.playlist != null)
            {
                mode = this.playlist.repeatMode;
            }
            else if (this.audioService != null)
            {
                mode = this.audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Works like getRepeatMode with the "PLAYLIST_MODE" key and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = this.getSharedPreferences("com.welviro.ringtonesmotorola.AudioActivity", 0);
        if (preferences != null)
        {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null)
        {
            if (this.playlist != null)
            {
                mode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null)
            {
                mode = this.audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void saveListPosition()
    {
        if (this.layoutManager != null)
        {
            // -1 means no row is fully visible, which happens with an empty list, so the top row
            // is stored instead.
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
            {
                position = 0;
            }

            SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null)
                    {
                        // Also records the playlist's player state name and current index next to
                        // the list position.
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a playlist that isSameAs this activity's, whatever its playback
     * state.
     */
    private boolean isPlayingThisPlaylist()
    {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Before API 23, holding the WRITE_SETTINGS permission was enough, so only newer systems
        // need the runtime check.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private void stopBlinking()
    {
        if (this.blinker != null && this.currentTimeText != null)
        {
            // The text is forced visible so that stopping mid-blink does not leave the time
            // hidden.
            this.blinker.stop();
            this.currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasPhoneService()
    {
        // A missing telephony manager counts as phone service; otherwise PHONE_TYPE_NONE, which is
        // 0, means the device cannot ring.
        TelephonyManager telephonyManager = ((TelephonyManager) this.getSystemService("phone"));
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh item's action view as progress; when the menu is not built yet, the
     * request is deferred through startProgressWhenReady.
     */
    private void showRefreshAction()
    {
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        }
        else
        {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if there is one and drops any deferred request.
     */
    private void hideRefreshAction()
    {
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    private void resetProgress()
    {
        if (this.seekBar == null)
        {
            this.seekBar = ((SeekBar) this.findViewById(R.id.seekbar));
        }

        if (this.seekBar != null)
        {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    /**
     * Looks up the seek bar each time and enables it only while the service holds this playlist.
     * When the player is prepared it sets the maximum to the duration, shows position and
     * duration, starts the once-a-second progress loop if playing, and sets the title if no title
     * view is cached. Each call also reattaches the drag listener and redraws the play and pause
     * buttons.
     */
    private void updateSeekBar()
    {
        this.seekBar = ((SeekBar) this.findViewById(R.id.seekbar));
        if (this.seekBar != null)
        {
            if (this.audioService != null && this.isPlayingThisPlaylist())
            {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared())
                {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleText == null)
                    {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getPosition();
                    if (position != -1)
                    {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    // -1 means the duration is unknown, which shows "0:00".
                    if (duration != -1)
                    {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        this.setTotalTimeText("0:00");
                    }

                    if (this.audioService.isPlaying())
                    {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else
                {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // Only drags by the user count; the service seeks only while it still
                        // holds this playlist, but the time text follows the thumb either way.
                        if (fromUser && Audio275505.this.audioService != null)
                        {
                            if (Audio275505.this.isPlayingThisPlaylist())
                            {
                                Audio275505.this.audioService.seekTo(progress);
                            }

                            Audio275505.this.setCurrentTimeText(TimeFormatter.format(progress));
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
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else
            {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes the current playlist through the manager's static holder before starting the SAVE
     * request, which works on that shared instance.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.welviro.ringtonesmotorola.Audio275505.PlaylistManager.action.SAVE", null, this, Audio275505_PlaylistManager.class);
        intent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", "Audio275505_playlist.json");
        Audio275505_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlinking()
    {
        if (this.blinker != null)
        {
            this.blinker.start();
        }
    }

    private void updateModeIcons()
    {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    @Override
    public final void onTrackSelected(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0)
        {
            this.playTrackAt(position);
            Audio275505.getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id selects the action and its item id carries the row position, which
     * onContextItemSelected reads back. Groups 1, 2, 3, 4 and 6 are ringtone, notification, alarm,
     * share and track info; track info is offered only for a non-null item, and ringtone only when
     * the device has phone service.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position)
    {
        if (this.playlist != null && this.playlist.isValidIndex(position))
        {
            AudioItem item = this.playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.hasPhoneService())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Audio275505_activity_title);
    }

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

    /**
     * The activity_000_classes array lists the parent activity class names.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * 50 is the request code used by requestWriteSettings. If settings access was granted and a
     * request is still pending, the flow continues to the storage step; if not, the request is
     * dropped. The superclass always sees the result as well.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (this.canWriteSettings())
            {
                if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1)
                {
                    this.requestStoragePermission(this.pendingRequestCode, this.pendingItemIndex);
                }
            }
            else
            {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play hands the activity's playlist to the service and plays its current index, or 0 without
     * a playlist. Prev and next act through the service when it holds this playlist; otherwise
     * they only move the local current index and redraw the rows, without playing.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (this.audioService != null)
                {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.welviro.ringtonesmotorola.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    // Player type 0 matches the value onStart sends when it binds the service.
                    intent.putExtra("com.welviro.ringtonesmotorola.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Audio275505.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (this.audioService != null)
                {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (this.audioService != null)
                {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                if (this.isPlayingThisPlaylist())
                {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null)
                {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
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
            else if (id == R.id.next)
            {
                if (this.isPlayingThisPlaylist())
                {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null)
                {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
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
            else if (id == R.id.indicator_shuffle)
            {
                // The shuffle button toggles between the two modes and reports the new state in a
                // toast.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                    {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Handles the per-track context menu. An item id of -1 carries no row and goes straight to the
     * superclass, and unknown groups are passed on from the default case. Every handled group
     * returns true, even when its action was skipped.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int itemId = menuItem.getItemId();
        boolean handled;
        if (itemId != -1)
        {
            switch (menuItem.getGroupId())
            {
                // Groups 1 to 3 use request codes 1 to 3. If the app may already write settings,
                // the storage step runs at once; otherwise the write-settings dialog comes first
                // and onActivityResult resumes the flow.
                case 1:
                {
                    if (this.ringtoneEnabled)
                    {
                        if (this.canWriteSettings())
                        {
                            this.requestStoragePermission(1, itemId);
                        }
                        else
                        {
                            this.requestWriteSettings(1, itemId);
                        }
                    }

                    break;
                }
                case 2:
                {
                    if (this.notificationEnabled)
                    {
                        if (this.canWriteSettings())
                        {
                            this.requestStoragePermission(2, itemId);
                        }
                        else
                        {
                            this.requestWriteSettings(2, itemId);
                        }
                    }

                    break;
                }
                case 3:
                {
                    if (this.alarmEnabled)
                    {
                        if (this.canWriteSettings())
                        {
                            this.requestStoragePermission(3, itemId);
                        }
                        else
                        {
                            this.requestWriteSettings(3, itemId);
                        }
                    }

                    break;
                }
                case 4:
                {
                    if (this.shareEnabled)
                    {
                        Intent intent;
                        if (this.playlist != null)
                        {
                            AudioItem item = this.playlist.getItem(itemId);
                            if (item != null)
                            {
                                String label = this.buildTrackLabel(item);
                                // An empty label, such as for an item with neither title nor uri,
                                // falls back to the listening_to text built with the app name.
                                String text = label.length() == 0
                                        ? this.getString(R.string.listening_to, ActivityUtils.getAppName(this, this.themeColor)) : label;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }

                        if (intent != null)
                        {
                            this.startActivity(intent);
                        }
                    }

                    break;
                }
                case 6:
                {
                    if (this.playlist != null)
                    {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null)
                        {
                            item.type.isLiveStream();
                            // The item is stored before showDialog(3) because onPrepareDialog
                            // reads gettingTrackInfo to decide which fetch to start.
                            this.gettingTrackInfo = item;
                            this.showDialog(3);
                        }
                    }

                    break;
                }
                // Groups 11 and 12 download a cacheable, non-live item, with autoplay true and
                // false; the bound cache service is called directly, otherwise AudioCacheService
                // is started with a DOWNLOAD intent.
                case 11:
                {
                    if (this.playlist != null)
                    {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream())
                        {
                            if (this.cacheService != null)
                            {
                                this.cacheService.downloadFile(item.uri, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.welviro.ringtonesmotorola.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.welviro.ringtonesmotorola.extra.FROM_URI", item.uri);
                                intent.putExtra("com.welviro.ringtonesmotorola.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }

                            Audio275505.getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }

                    break;
                }
                case 12:
                {
                    if (this.playlist != null)
                    {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream())
                        {
                            if (this.cacheService != null)
                            {
                                this.cacheService.downloadFile(item.uri, false, false);
                                break;
                            }

                            Intent intent = new Intent("com.welviro.ringtonesmotorola.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.welviro.ringtonesmotorola.extra.FROM_URI", item.uri);
                            intent.putExtra("com.welviro.ringtonesmotorola.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }

                    break;
                }
                // Cancelling needs the bound cache service; without one the entry does nothing.
                case 13:
                {
                    if (this.playlist != null && this.cacheService != null)
                    {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null)
                        {
                            this.cacheService.cancelDownload(item.uri);
                        }
                    }

                    break;
                }
                case 14:
                {
                    this.playTrackAt(itemId);
                    Audio275505.getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 15:
                {
                    this.playTrackAt(itemId);
                    Audio275505.getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                // Groups 16 and 17 pause and stop only when the row is the current track of the
                // playlist the service holds.
                case 16:
                {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
                    {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }

                    break;
                }
                case 17:
                {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
                    {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }

                    break;
                }
                // Restarts a track. For the current track of the service's playlist it seeks to 0
                // and also resets the saved progress; for any other row it resets only the saved
                // progress, which needs the cache service. The rows are redrawn only when
                // something changed.
                case 18:
                {
                    if (this.audioService != null && this.playlist != null)
                    {
                        boolean changed;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
                        {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null)
                            {
                                this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                            }

                            changed = true;
                        }
                        else if (this.cacheService != null)
                        {
                            this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        else
                        {
                            changed = false;
                        }

                        if (changed)
                        {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }
                // Deletes the item's cached file, either through the bound cache service or by
                // starting AudioCacheService with a DELETE intent.
                case 19:
                {
                    if (this.playlist != null)
                    {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null)
                        {
                            if (this.cacheService != null)
                            {
                                this.cacheService.deleteCachedFile(item.uri);
                                break;
                            }

                            Intent intent = new Intent("com.welviro.ringtonesmotorola.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.welviro.ringtonesmotorola.extra.FROM_URI", item.uri);
                            this.startService(intent);
                        }
                    }

                    break;
                }
                default:
                {
                    return super.onContextItemSelected(menuItem);
                }
            }

            handled = true;
        }
        else
        {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    /**
     * Builds the view, restores the saved state, starts or waits for the playlist load, and sets
     * up ads, the volume stream and the colours. Dialogs, receivers and the service binding are
     * left to later callbacks and onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio275505_activity_title);
        ViewStub stub = ((ViewStub) this.findViewById(R.id.music_controls));
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout;
            // onToolbarSwatchReady later finds it as R.id.music_controls.
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null)
        {
            this.playButton = ((ImageButton) this.findViewById(R.id.play));
        }

        if (this.playButton != null)
        {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = ((ImageButton) this.findViewById(R.id.pause));
        }

        if (this.pauseButton != null)
        {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = ((ImageButton) this.findViewById(R.id.prev));
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = ((ImageButton) this.findViewById(R.id.next));
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = ((ImageButton) this.findViewById(R.id.indicator_shuffle));
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = ((ImageButton) this.findViewById(R.id.indicator_repeat));
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; this and later code use recyclerView without a
        // null check.
        this.recyclerView = ((RecyclerView) this.findViewById(R.id.recycler));
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeColor == -1)
        {
            this.themeColor = ActivityUtils.getAppNameResId(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            // The keys read here must match those written in onSaveInstanceState, including
            // "LastBad7Html".
            boolean wasShowingTrackInfo = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Info counts as being restored when a fetch was in flight or the dialog was open; in
            // that case the playlist load below uses a maximum age of 0 instead of 24 hours.
            restoringTrackInfo = this.gettingTrackInfo != null ? true : wasShowingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null)
            {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            this.pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            this.pendingItemIndex = savedInstanceState.getInt("PendingItemIndex", -1);
        }
        else
        {
            restoringTrackInfo = false;
        }

        // Only a launch without saved state counts as fresh, so recreation after rotation never
        // auto-plays track 0.
        this.freshStart = savedInstanceState == null;
        // If the manager is idle, an expandable playlist is loaded from its saved JSON and the
        // rest arrives by broadcast, while a plain one is built at once from the four resource
        // arrays. If the manager is still busy, for example after rotation, the activity waits for
        // its broadcast and only shows progress while it expands.
        if (!Audio275505_PlaylistManager.isLoading(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio275505_track_types, R.array.Audio275505_track_files);
            if (this.playlistExpandable)
            {
                this.needRefreshAction = true;
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Audio275505/playlist_759630_417767_275505";
                Playlist.PlaylistBuilder loaded = builder.fromResources(this, R.array.Audio275505_track_files, R.array.Audio275505_track_titles, R.array.Audio275505_track_descriptions, R.array.Audio275505_track_types);
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = this.getShuffleMode();
                loaded.repeatMode = this.getRepeatMode();
                loaded.className = this.getClass().getName();
                this.playlist = loaded.build();
                this.refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio275505_track_types, R.array.Audio275505_track_files);
            }

            if (Audio275505_PlaylistManager.isExpanding(this))
            {
                this.showRefreshAction();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        this.setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null)
        {
            this.displayRotation = display.getRotation();
        }

        // Starts with colours from the theme; onToolbarSwatchReady may later replace them with the
        // toolbar swatch.
        this.applyThemeColor(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 shows fetch progress. Both are filled or started in
     * onPrepareDialog, which runs each time the dialog is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
            {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which)
                    {
                        // Clearing the flag on OK and on cancel keeps a closed dialog from being
                        // restored after recreation.
                        Audio275505.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        Audio275505.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancels the running fetch with interruption, forgets the item and
                        // discards the dialog so the next request builds a fresh one; with no task
                        // running nothing is cleared.
                        if (Audio275505.this.trackInfoTask != null)
                        {
                            Audio275505.this.trackInfoTask.cancel(true);
                            Audio275505.this.trackInfoTask = null;
                            Audio275505.this.gettingTrackInfo = null;
                            Audio275505.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareAvailable)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps share in the toolbar rather
                // than the overflow menu.
                shareItem.setShowAsAction(2);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only while a refresh can happen; any progress requested before
        // the menu existed is shown now.
        if (this.needRefreshAction)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady)
            {
                this.showRefreshAction();
            }
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Cancelling here keeps a late fetch result from reaching a destroyed activity through its
        // fields.
        if (this.trackInfoTask != null)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.gettingTrackInfo = null;
        this.audioService = null;
    }

    /**
     * handled || super means the superclass sees an item only when this switch did not handle it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean handled;
        switch (menuItem.getItemId())
        {
            case R.id.goto_current_track:
            {
                // This item always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // Saves the list position first, because the expanded playlist replaces the
                // adapter's data.
                this.saveListPosition();
                this.loadExpandedPlaylist();
                Audio275505.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            }
            case R.id.share:
            {
                String label = "";
                // With a prepared player the share text uses the service's now-playing text,
                // unless it is empty or the no_track text, and appends the uri of a remote item.
                // For example, "Tune" from uri U gives the listening_to text with "Tune", then a
                // space and U. Otherwise the label comes from the playlist's current item.
                if (this.audioService != null && this.audioService.isPrepared())
                {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(this.getString(R.string.no_track)))
                    {
                        label = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (label.length() > 0)
                        {
                            label = label + " ";
                        }

                        label = label + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                {
                    label = this.buildTrackLabel(this.playlist.getCurrentItem());
                }

                String text = label.length() == 0
                        ? this.getString(R.string.listening_to, ActivityUtils.getAppName(this, this.themeColor)) : label;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                // Both shuffle items leave handled false, so the item is also passed on to the
                // superclass.
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop:
            {
                if (this.audioService != null)
                {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                handled = true;
                break;
            }
            default:
            {
                handled = false;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the visible row and the player state each time the screen leaves the foreground.
        this.saveListPosition();
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // Fills dialog 2 only while it should be showing. Each of the five optional sections
            // follows one pattern: with a non-empty text its heading, divider line and text are
            // shown, and with an empty or null text all three are hidden.
            if (this.showingTrackInfo && this.trackInfoView != null)
            {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                    {
                        titleText.setText(this.trackInfoTitle);
                    }
                    else
                    {
                        // An empty title is replaced by the track_has_no_title text, so the title
                        // area is never blank.
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null)
                    {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null)
                    {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null)
                    {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the saved scroll offset is applied after the new text has
                            // been set and laid out.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, Audio275505.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Starts the fetch for dialog 3, chosen by the kind of item. A live stream goes to
            // TrackInfoFetchTask unless its uri equals lastBadHtml, in which case empty info is
            // shown at once; an asset goes to AssetInfoTask; any other item goes to StreamInfoTask
            // on its uri.
            AudioItem item = this.gettingTrackInfo;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    if (this.isNewHtml(item.uri))
                    {
                        this.gettingTrackInfo = item;
                        ShoutcastInfoCallback callback = new ShoutcastInfoCallback(this, item);
                        TrackInfoFetchTask task = new TrackInfoFetchTask(callback);
                        this.trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                    }
                    else
                    {
                        this.showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else
                {
                    this.gettingTrackInfo = item;
                    TrackTagCallback callback = new TrackTagCallback(this, item);
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        this.trackInfoTask = task;
                        try
                        {
                            String uri = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // The asset path joins the playlist folder and the item uri: folder
                            // "sounds" and uri "a.mp3" give "sounds/a.mp3", while a null or empty
                            // folder leaves "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[] {this.getAssets().openFd(path)});
                        }
                        catch (IOException e)
                        {
                            // A failed open clears the fetch state and posts the error report, so
                            // the progress dialog does not wait forever.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.gettingTrackInfo = null;
                            if (this.handler != null)
                            {
                                this.handler.post(new TrackTagErrorRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        StreamInfoTask task = new StreamInfoTask(callback);
                        this.trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            }
            else if (this.handler != null)
            {
                // With no item to fetch, a runnable reporting that no info is available is posted
                // instead.
                this.handler.post(new NoTrackInfoRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu item that matches the stored shuffle mode and the stored repeat mode each
     * time the menu opens, so the menu agrees with changes made by the icon buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId;
                switch (repeatMode)
                {
                    case OFF:
                    {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK:
                    {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                    {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 set sound types 1, 2 and 4 for the pending item; grantResults[0] ==
     * 0 means PERMISSION_GRANTED. An empty result array, as when the prompt is interrupted, does
     * nothing. The pending request is cleared on every path, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == 0)
                {
                    this.setAsSound(this.pendingItemIndex, 1);
                }

                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == 0)
                {
                    this.setAsSound(this.pendingItemIndex, 2);
                }

                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == 0)
                {
                    this.setAsSound(this.pendingItemIndex, 4);
                }

                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are refreshed: EXPANDED status triggers a fresh expansion, and
        // SAVED reloads the stored file with a 24-hour maximum age.
        if (this.playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio275505_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                this.loadExpandedPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                this.loadPlaylist(86400000L);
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
        // Marks that the activity is being torn down for a configuration change; onPause resets
        // the flag.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only a fetch in progress is saved; onCreate reads a missing value as null.
        if (this.gettingTrackInfo != null)
        {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read only while the dialog is showing; otherwise the key is absent
        // and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
        outState.putInt("PendingRequestCode", this.pendingRequestCode);
        outState.putInt("PendingItemIndex", this.pendingItemIndex);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The two flags keep a restart from binding twice; the START intent carries player type 0,
        // the same value the play button sends.
        if (!this.serviceBound && !this.serviceBinding)
        {
            this.serviceBinding = true;
            Intent intent = new Intent("com.welviro.ringtonesmotorola.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.welviro.ringtonesmotorola.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once per start; onStop unregisters it and sets
        // the field back to null so the next start registers a new one.
        if (this.audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.welviro.ringtonesmotorola.broadcast.STATE_CHANGED");
            filter.addAction("com.welviro.ringtonesmotorola.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.welviro.ringtonesmotorola.broadcast.POSITION_CHANGED");
            filter.addAction("com.welviro.ringtonesmotorola.broadcast.TRACK_CHANGED");
            filter.addAction("com.welviro.ringtonesmotorola.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null)
            {
                this.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.welviro.ringtonesmotorola.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.welviro.ringtonesmotorola.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
            {
                this.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.welviro.ringtonesmotorola.Audio275505.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welviro.ringtonesmotorola.Audio275505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welviro.ringtonesmotorola.Audio275505.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welviro.ringtonesmotorola.Audio275505.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welviro.ringtonesmotorola.Audio275505.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
            {
                this.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Draws the controls from the service if it is already bound; otherwise the seek bar is
        // disabled until onServiceConnected.
        this.updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Saves the playlist when it is expandable, unless the manager is already saving it.
        if (this.playlistExpandable && !Audio275505_PlaylistManager.isSaving(this))
        {
            this.savePlaylist();
        }

        if (this.cacheStateTask != null)
        {
            this.cacheStateTask.cancel(true);
            this.cacheStateTask = null;
        }

        // Releases the binding even when it was only requested and never connected.
        if (this.serviceBound || this.serviceBinding)
        {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioReceiver != null)
        {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null)
        {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null)
        {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Stops blinking and leaves the time visible so the text is not hidden when the screen
        // returns.
        if (this.blinker != null)
        {
            this.blinker.stop();
        }

        if (this.currentTimeText != null)
        {
            this.currentTimeText.setVisibility(View.VISIBLE);
        }

        // Drops the cached views so the next start looks them up again.
        this.trackTitleText = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        // A background of -1 means the swatch has no colour, so the control bar keeps its own
        // background; the foreground goes to applyThemeColor, where -1 means the theme default.
        if (backgroundColor != -1)
        {
            this.toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColor(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Called from the superclass to set the layout that onCreate expects to contain the player
        // controls and the list.
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.welviro.ringtonesmotorola.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.welviro.ringtonesmotorola.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results. PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the
     * manager's current playlist, apply the stored modes and sync it with the service.
     * PLAYLIST_NOT_LOADED starts an expansion from resources, PLAYLIST_SAVED needs no action, and
     * ERROR hides the refresh progress only for the ERROR_EXPANDING status.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.welviro.ringtonesmotorola.Audio275505.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Checked before the swap, against the old playlist: the service is updated only
                // when it exists and holds no playlist or this screen's playlist, so a service
                // playing another list is not taken over. When the flag stays true, audioService
                // is known to be non-null.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio275505_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    // The loaded list may carry other modes, so the stored preferences override
                    // them to keep the icons and the list in agreement.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // Only a loaded playlist is saved back here; an expanded one is saved by the
                    // manager itself, as loadExpandedPlaylist requests.
                    savePlaylist();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    // Starts the blink when the loaded list is the one the service holds and the
                    // player is paused, matching what onServiceConnected does.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.welviro.ringtonesmotorola.Audio275505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                loadExpandedPlaylist();
            }
            else if ("com.welviro.ringtonesmotorola.Audio275505.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio275505_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            }
            else if (!"com.welviro.ringtonesmotorola.Audio275505.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.welviro.ringtonesmotorola.Audio275505.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant; valueOf throws
                    // IllegalArgumentException for any other name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Updates the controls from the player's broadcasts, but ignores all of them while the service
     * holds a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingThisPlaylist())
            {
                if ("com.welviro.ringtonesmotorola.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("com.welviro.ringtonesmotorola.extra.STATE");
                    intent.getIntExtra("com.welviro.ringtonesmotorola.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant; valueOf throws for any
                    // other name, and for a missing extra.
                    switch (AudioService.PlaybackState.valueOf(state))
                    {
                        // Preparing shows the pause button and resets the time to 0:00 before the
                        // new track has a duration.
                        case Preparing:
                        {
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
                        }
                        case Stopped:
                        {
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // When playback stops, the title is blanked unless it already shows
                            // the no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }

                            break;
                        }
                        case Playing:
                        {
                            // Playing calls updateSeekBar, which sets the duration and restarts
                            // the once-a-second progress loop.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        }
                        case Paused:
                        {
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }

                    // Every state change redraws the list, so rows can show which track is
                    // playing.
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
                        int position = intent.getIntExtra("com.welviro.ringtonesmotorola.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.welviro.ringtonesmotorola.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("com.welviro.ringtonesmotorola.extra.NOW_PLAYING_TEXT");
                    // An empty or null text becomes the no_track text. A non-empty text is blanked
                    // while the player is stopped, unless the title already shows no_track.
                    if (text != null && text.length() != 0)
                    {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }
                    else
                    {
                        text = getString(R.string.no_track);
                    }

                    setTrackTitle(text);
                }
                else if (!"com.welviro.ringtonesmotorola.broadcast.TRACK_CHANGED".equals(action)
                        && "com.welviro.ringtonesmotorola.broadcast.ERROR".equals(action))
                {
                    // Errors are shown in the title area; an ERROR broadcast without a message
                    // changes nothing.
                    String errorMessage = intent.getStringExtra("com.welviro.ringtonesmotorola.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the player and the stored files
    final class CacheStateTask extends AsyncTask
    {
        /**
         * doInBackground and onPostExecute use this without a null check, so it has to be set
         * before execute.
         */
        Audio275505 activity;

        /**
         * Runs on a background thread and reads the activity's fields directly. For each item
         * known to the cache it clears the cached flag when caching is disabled or the file is
         * gone, starts queued downloads when auto-download is on, and marks as STOPPED any item
         * still PLAYING or STREAMING that is not the service's current one. The current item of
         * the service's playlist is then marked STREAMING, PLAYING or PAUSED from the player's
         * state. The loop stops early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed;
            if (this.activity.playlist != null && this.activity.cacheService != null)
            {
                boolean storageReady = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null)
                {
                    boolean samePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() stands in for its
                    // current item; isCurrent is only acted on together with samePlaylist.
                    AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++)
                    {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (this.activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // With caching disabled storageReady is false, so every item
                                // flagged as cached gets its flag cleared, whether or not its file
                                // exists.
                                if (cacheItem.cached && !(storageReady && this.activity.isCachedFilePresent(uri)))
                                {
                                    this.activity.cacheService.setItemCached(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        this.activity.cacheService.downloadFile(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                                {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            if (samePlaylist && isCurrent)
                            {
                                if (this.activity.audioService.isPlaying())
                                {
                                    if (this.activity.audioService.isStreaming())
                                    {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (this.activity.audioService.isPaused())
                                {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a player only the cached flags can be checked, because no item has a
                    // playing state to compare.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++)
                    {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (this.activity.cacheService.hasItem(uri) && this.activity.cacheService.getItem(uri).cached
                                    && !(storageReady && this.activity.isCachedFilePresent(uri)))
                            {
                                this.activity.cacheService.setItemCached(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if (this.activity.playlist != null)
                {
                    AudioCacheService service = this.activity.cacheService;
                }

                changed = false;
            }

            // The result reports whether any cache state changed, so onPostExecute redraws only
            // when needed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread and redraws the list when the pass changed something and was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
