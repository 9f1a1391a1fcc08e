/*
 * Shows a list of audio tracks with a bar of playback controls, and drives a bound playback
 * service by sending it start-service intents that carry action strings and a track index. The
 * playlist is built in one of two ways: synchronously from resource arrays, or, when expandable,
 * through a playlist-manager service that loads, expands and saves a JSON file and reports back by
 * broadcast. Playback state comes back through broadcasts handled by AudioServiceReceiver, which
 * touches the seek bar, buttons and title only while the service holds a playlist equivalent to
 * the one shown. Shuffle and repeat modes persist in shared preferences and are mirrored onto both
 * the local and the service playlist. Long-press menus lead to setting system sounds (after
 * settings and storage permissions), sharing, caching and a track-info dialog. onStart binds the
 * service and registers receivers, and onStop undoes both.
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

import com.welviro.ringtonesmotorola.AudioService.PlaybackState;
import com.welviro.ringtonesmotorola.Playlist.AdvanceReason;
import com.welviro.ringtonesmotorola.Playlist.LoadMode;
import com.welviro.ringtonesmotorola.Playlist.PlaylistBuilder;
import com.welviro.ringtonesmotorola.Playlist.RepeatMode;
import com.welviro.ringtonesmotorola.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the adapter's tap and long-press-menu callback and as the click listener for every
 * control-bar button, so one onClick dispatches all button presses by view id.
 */
public class Audio275498 extends AndromoActivity 
    implements PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener, View.OnClickListener {
    /**
     * The playlist shown in the list. It can be replaced by the service's own instance when the
     * two are equivalent (onServiceConnected), or by the manager's cached instance after a load or
     * expand broadcast. For that reason, comparisons with the service playlist use isSameAs rather
     * than reference identity.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    /**
     * Assigned only in onServiceConnected and cleared in onDestroy. Every use checks for null,
     * because menu clicks, broadcasts and onCreate can all run before the bind completes.
     */
    private AudioService audioService;
    private CacheConnectionHolder cacheBinding;
    /**
     * Filled in when the cache connection connects. Menu actions that need caching fall back to
     * sending intents to the cache service while this is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Background reconciliation of per-item cache states; onStop cancels it and drops the
     * reference so a later start begins fresh.
     */
    private CacheStateTask cacheStateTask;
        
    /**
     * String resource id of the app name, used in share text when nothing can be described;
     * onCreate fills it only while it still holds the -1 marker.
     */
    int listeningTo = -1;
    /**
     * Menu group (1 ringtone, 2 notification, 3 alarm) waiting on a permission, or -1 when nothing
     * is pending. It also serves as the request code passed to requestPermissions, and it is saved
     * across recreation so a result arriving after rotation can still be matched.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist position of the track waiting on that permission, or -1; it is set and cleared
     * alongside pendingPermissionRequest in every path shown.
     */
    private int pendingPermissionTrack = -1;

    /**
     * Overwritten from podcast preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Stores the request before anything else so that dialog callbacks, onActivityResult and
     * onRequestPermissionsResult can find the track later. If storage write permission is already
     * held, it maps the menu group to a RingtoneManager type and sets the sound immediately.
     * Otherwise it asks for the permission, first showing a rationale dialog when the platform
     * says one is due.
     */
    private void setRingtoneWithPermission(int ringtoneType, int ringtonePosition) {
        this.pendingPermissionRequest = ringtoneType;
        this.pendingPermissionTrack = ringtonePosition;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // The rationale dialog's OK button triggers the real permission request, with the
                // pending group as request code. Any other button or a dismissal clears the
                // pending pair, so nothing is left waiting.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio275498.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    // The negative button shares this listener with OK (see
                                    // showPermissionDialog), so Cancel arrives here rather than in
                                    // the cancel listener.
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            }
            else
            {
                // No rationale is needed, so the request goes out at once; the answer arrives in
                // onRequestPermissionsResult under request code 1, 2 or 3.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
        else
        {
            // Menu group numbers are not RingtoneManager types: groups 1 and 2 map to types 1 and
            // 2, but group 3 maps to type 4. That is why the group is translated here and not
            // passed straight through.
            switch (ringtoneType)
            {
                case 1:
                    setRingtone(ringtonePosition, 1); // RingtoneManager.TYPE_RINGTONE
                    break;

                case 2:
                    setRingtone(ringtonePosition, 2); // RingtoneManager.TYPE_NOTIFICATION
                    break;

                case 3:
                    setRingtone(ringtonePosition, 4); // RingtoneManager.TYPE_ALARM
                    break;
            }
            
            // The sound was handed off synchronously, so nothing remains pending.
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    // Asks the user to allow modifying system settings before setting a sound.
    private void requestWriteSettingsPermission(int ringtoneType, int ringtonePosition) {
        // Remembered so that onActivityResult with request code 50 can resume through
        // setRingtoneWithPermission once the user comes back from the settings screen.
        this.pendingPermissionRequest = ringtoneType;
        this.pendingPermissionTrack = ringtonePosition;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Opens the system screen where the user lets this package modify
                                // system settings; the outcome comes back to onActivityResult
                                // under request code 50.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.welviro.ringtonesmotorola"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument.
     * Back-press or an outside touch reaches only the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Builds share text for one item. With no title it falls back to the URI; otherwise the title
     * gets a parenthesised list of whichever of album, artist and year are non-empty, and a remote
     * item also gets its URI appended. Example: title "Song", artist "X", year "1999" and no album
     * give "Song (X, 1999)". A null item, or one with neither title nor URI, yields an empty
     * string rather than the wrapped message.
     */
    private String formatNowPlaying(AudioItem audioItem) {
        String output = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if ((title == null) || (title.length() <= 0)) {
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    output = audioItem.uri;
                }
            } else {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // The order is fixed as album, artist, year, with ", " only between parts that are
                // present; when all three are empty, no brackets are added.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                output = title;
                // Only remote items carry their address in the text; a local item shows just its
                // title and details.
                if (audioItem.isRemote()) {
                    if (output.length() > 0) {
                        output += " ";
                    }
                    output += audioItem.uri;
                }
            }
        }

        // The listening_to resource is a format string that receives the assembled text; an empty
        // result is passed back empty so that callers can substitute their own fallback.
        return (output.length() > 0) ? getString(R.string.listening_to, output) : "";
    }

    /**
     * Runs when the playback service binds. It takes the service object from the binder, resyncs
     * the seek bar and starts blinking if the service is paused. It then reconciles playlists: an
     * equivalent service playlist replaces the local one so both sides share one instance, and an
     * empty service receives the local playlist. Autoplay is switched off in both branches.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder service) {
            // Both casts assume the binder is a ServiceBinder whose referent is an AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            
            updateSeekBar();
            
            if (audioService.getState() == PlaybackState.Paused) {
                // A paused service is shown by blinking the elapsed-time text.
                startBlinking();
            }
            
            // If there is a current playlist, let's use it instead of the
            // playlist the activity created.
            // As long as they're equivalent, of course.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    // When the service holds some unrelated playlist, the local playlist is kept
                    // and the service is left alone.
                    if (playlist.isSameAs(p)) {
                        playlist = p;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
	                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	                    if (adapter != null) {
	                        adapter.setPlaylist(p);
	                    }
                    }
                } else {
                    // The service has no playlist or an empty one, so it is given the local
                    // playlist, starting at index 0 without playing.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                
                // On a fresh launch only, starts the first track if the service is stopped, or
                // paused on a different playlist. Clearing the flag prevents a later reconnect
                // from restarting playback; refreshList performs the same check when the list is
                // filled after binding.
                if (needsPlaylistRefresh) {
                    if ((audioService.isStopped()) ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    needsPlaylistRefresh = false;
                }
            }
            
            // The indicators read the persisted modes, not the playlist's own fields.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    
    /**
     * When the cache service binds, this asks it for this activity's cache state file by name; a
     * disconnect also drops the binding holder.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.requestCacheFile("Audio275498_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheBinding = null;
        }
    };
    
    /**
     * Each tick flips the elapsed-time view between visible and invisible, and blinkOn records
     * which state the next tick applies. Nothing happens until setCurrentTimeText has looked the
     * view up.
     */
    private BlinkController blinkHandler = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn ? true : false;
            }
        }
    });

    /**
     * Lower-cases a fixed word and appends a suffix, giving "audio_event".
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Expects a RingtoneManager constant (1, 2 or 4), not a menu group number. Any other value,
     * including menu group 3, throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName = "";
        
        switch (ringtoneType) {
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
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        
        return typeName;
    } 
    
    /**
     * Builds the control bar and list, restores saved UI state, then decides how to obtain the
     * playlist. Expandable playlists go through the manager service unless it is already busy; all
     * others are built synchronously from resource arrays. Binding happens in onStart, which runs
     * after this method, so audioService is normally still null here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio275498_activity_title);
        
        boolean showingOrFetchingTrackInfo = false;
        
        // The controls layout is inflated into the stub. An inflated id of -1 keeps the layout's
        // own root id, so the lookups of R.id.music_controls and the buttons below still resolve.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button routes to this activity's onClick. Missing views are tolerated, so a layout
        // without one of the controls still works.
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
        
        ImageButton buttonPrev = (ImageButton) findViewById(R.id.prev);
        if (buttonPrev != null) {
            buttonPrev.setOnClickListener(this);
        }
        
        ImageButton buttonNext = (ImageButton) findViewById(R.id.next);
        if (buttonNext != null) {
            buttonNext.setOnClickListener(this);
        }

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
        	indicatorRepeat.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The adapter is attached later by refreshList, once a playlist exists.
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        
        if (listeningTo == -1) {
            listeningTo = ActivityUtils.getAppNameResId(this);
        }
        
        // Restores dialog, title and permission state after recreation. The keys must match the
        // ones written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a track-info dialog was open or its fetch was in progress; below, this
            // selects a zero max age for the playlist load.
            showingOrFetchingTrackInfo = (gettingTrackItem != null) || showingTrackInfo;
            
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
            
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingPermissionRequest = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingPermissionTrack = savedInstanceState.getInt("PendingItemIndex", -1);
        }
        
        // Only a fresh launch may auto-start the first track.
        needsPlaylistRefresh = (savedInstanceState == null);
        // If the manager is already loading or expanding, its broadcast will deliver the playlist
        // later, so nothing is built here.
        if (!Audio275498_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio275498_track_types, R.array.Audio275498_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age passed to the manager is one day (86,400,000 ms) normally, and zero
                // while track info is being shown or fetched.
                long maxAge = ((showingTrackInfo != true) && (showingOrFetchingTrackInfo != true)) ? 86400000 : 0;
                startPlaylistLoad(maxAge);
            } else {
                // Non-expandable case: builds a playlist from four parallel resource arrays
                // (files, titles, descriptions, types) and shows it right away, applying the
                // persisted modes.
                PlaylistBuilder builder =
                    new PlaylistBuilder(this);
                builder.playlistId = "Audio275498/playlist_759630_417767_275498";
                builder = builder.fromResources(this, R.array.Audio275498_track_files, R.array.Audio275498_track_titles,
                        R.array.Audio275498_track_descriptions, R.array.Audio275498_track_types);
                builder.loadMode = LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // Only a fresh launch recomputes these flags; after recreation, the restored values
            // stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio275498_track_types, R.array.Audio275498_track_files);
                needRefreshAction = playlistExpandable;
            }
            
            // Shows the progress action while the manager expands. If the menu is not built yet,
            // showRefreshAction only records that it should appear.
            if (Audio275498_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        
        // -1 tells applyToolbarColor to derive its colours from the toolbar theme.
        applyToolbarColor(-1);
    }
    
    /**
     * Forces the share item onto the action bar, or removes it when sharing is hidden. The refresh
     * item is kept only when needRefreshAction is set, and it is remembered so showRefreshAction
     * can expand it later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareVisible) {
	        MenuItem share = menu.findItem(R.id.share);
	        if (share != null) {
	            // Force action bar
	            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

	            if (share != null) {
	                // Force action bar
	                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	                share.setIcon(R.drawable.ic_share_black_24dp);
	            }
	        }
        } else {
        	menu.removeItem(R.id.share);
        }
        
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Applies a progress request that arrived before the menu existed.
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater to a base-class overload, which decides the final return value.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    /**
     * Each time the menu opens, checks the submenu items that match the persisted shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {

                // Any mode other than SEQUENTIAL checks the "on" item.
                MenuItem selected = subMenu.findItem(
                        (getShuffleMode() == ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }
        
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {

                RepeatMode repeatMode = getRepeatMode();
                // The initial value covers an enum constant the switch does not list.
                int selectedId = R.id.repeat_mode_off;

                switch (repeatMode) {
                case OFF:
                    selectedId = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    selectedId = R.id.repeat_mode_single;
                    break;
                    
                case ALL_TRACKS:
                    selectedId = R.id.repeat_mode_all;
                    break;
                }

                MenuItem selected = subMenu.findItem(selectedId);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles share, the mode submenus, refresh, stop and go-to-track. An unhandled id, or a case
     * that leaves consumed false, is passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        
        int id = item.getItemId();
        switch (id) {
        case R.id.share: {
            String nowPlaying = "";

            // When the service has a prepared track, the share text uses its now-playing string
            // (skipping the no_track placeholder) plus the URI for remote items. Otherwise it
            // describes the playlist's selected item, if any.
            if (audioService != null && audioService.isPrepared()) {
                String trackTitle = audioService.getNowPlayingText();

                if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, trackTitle);
                }
                
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null) {
                    if (item2.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item2.uri;
                    }
                }
            } else {
                // Get the current (paused) item.
                if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        nowPlaying = formatNowPlaying(playlist.getCurrentItem());
                    }
                }
            }
            
            // Falls back to a generic message naming the app when there is nothing to describe.
            String shareBody = (nowPlaying.length() == 0) ?
                    getString(R.string.listening_to, ActivityUtils.getAppName(this, listeningTo)) : nowPlaying;
            
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
            startActivity(shareIntent);
            consumed = true;
            break;
        }
        
        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            // consumed stays false, so the base class also receives this item.
            consumed = false;
            break;
            
        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            consumed = false;
            break;
            
        // Repeat changes here require a local playlist; shuffle changes do not.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                consumed = true;
            }
            break;
            
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                consumed = true;
            }
            break;
            
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }
            break;
            
        // Saves scroll position and track state before asking the manager to rebuild the playlist;
        // the result arrives as a PLAYLIST_EXPANDED broadcast.
        case R.id.refresh:
            savePlaylistState();
            expandPlaylist();
            getEventPrefix();
            getActivityTitleForAnalytics();
            consumed = true;
            break;
            
        // Stop is sent to the service as a start-service intent carrying its stop action, not as a
        // direct method call.
        case R.id.stop:
            if (audioService != null) {
                Intent serviceIntent =
                    new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            consumed = true;
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
            break;
        }

        return consumed || super.onOptionsItemSelected(item);
    }
    
    
    /**
     * SHUFFLE tints the icon with normalColor. SEQUENTIAL and any other value reset the icon and
     * tint it with activeColor.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton buttonShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (buttonShuffle != null) {

            switch (shuffleMode) {
            case SHUFFLE:
                buttonShuffle.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                break;
                
            case SEQUENTIAL:
                buttonShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                buttonShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            
            default:
                buttonShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                buttonShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    
    /**
     * Applies the mode to the local playlist and to the service's playlist, then persists it. When
     * shuffle is switched on, the service playlist is reshuffled only if its order differs from
     * the freshly shuffled local one. So a shared instance, as set up in onServiceConnected, is
     * not shuffled a second time.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if (playlist == null || servicePlaylist.hasSameOrder(playlist) == false) {
                    servicePlaylist.shuffle();
                }
            }
        }
        
        updateShuffleIndicator(shuffleMode);

        // The preferences file name is shared with getShuffleMode and getRepeatMode. commit writes
        // synchronously, so a read straight afterwards sees the new value.
        SharedPreferences prefs =
                getSharedPreferences(
                        "com.welviro.ringtonesmotorola.AudioActivity",
                        Context.MODE_PRIVATE);
        
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }   
        }
        
        // Only the indicator button passes a message; menu selections pass null and show no toast.
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon in the active tint, and ONE_TRACK swaps in the repeat-one
     * icon. ALL_TRACKS shows the plain icon; of its two setColorFilter calls, the later one with
     * normalColor is the one left in effect.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
            case OFF:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                break;
                
            case ALL_TRACKS:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                break;
                
            default:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    
    /**
     * Repeat is pushed through the service's own setter, not through its playlist field; after
     * that, the local playlist and the preferences are updated.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if(audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs =
                getSharedPreferences("com.welviro.ringtonesmotorola.AudioActivity", Context.MODE_PRIVATE);
        
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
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
    
    private SetRingtoneReceiver setRingtoneReceiver;
    
    /**
     * Dispatches control-bar buttons by view id. Play, pause and stop reach the service as
     * intents. Previous and next go to the service only while it plays this playlist; otherwise
     * they just move the local selection and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            
            if (id == R.id.play) {
                if (audioService != null) {
                    // Before playing, the service is given this playlist and the locally selected
                    // index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra("com.welviro.ringtonesmotorola.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    // The player type extra is fixed at 0, the same value onStart puts on its bind
                    // intent.
                    startIntent.putExtra("com.welviro.ringtonesmotorola.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    getEventPrefix();
                	getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent =
                        new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent =
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {    
                // Moves playback only when the service holds an equivalent playlist. On the other
                // path, audioService may be null and is not used.
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent =
                        new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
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
            } else if (id == R.id.next) {    
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent =
                            new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }  
            } else if (id == R.id.indicator_shuffle) {
                // Toggles: SEQUENTIAL becomes SHUFFLE, and anything else goes back to SEQUENTIAL,
                // with a toast naming the new state.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast announcing the new mode.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                    
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }
    
    //******************************************************************************
    // Audio275498_PlaylistManager receiver.
    //******************************************************************************

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles results from the manager service. LOADED and EXPANDED both adopt the manager's
         * cached playlist, reapply the persisted modes and redraw. LOADED additionally saves the
         * playlist and resyncs the seek bar and blinking; EXPANDED hides the progress action.
         * NOT_LOADED starts an expansion, and an ERROR carrying ERROR_EXPANDING hides progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.welviro.ringtonesmotorola.Audio275498.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the local playlist is replaced. The service is updated only if
                // it has no playlist or holds one equivalent to the old local playlist, so
                // playback of an unrelated playlist is not disturbed.
                boolean updateService = (audioService == null) ? false : ((audioService.getPlaylist() != null)
                        ? audioService.getPlaylist().isSameAs(playlist) : true);

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                
                // A null cached playlist leaves everything unchanged.
                Playlist playlist = Audio275498_PlaylistManager.getCachedPlaylist();
                if (playlist != null) {
                    Audio275498.this.playlist = playlist;
                    // The cached playlist's own modes are overridden with the persisted ones,
                    // which stay the source of truth.
                    Audio275498.this.playlist.repeatMode = repeatMode;
                    Audio275498.this.playlist.shuffleMode = shuffleMode;
                    applyPlaylist(Audio275498.this.playlist);
                    
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    
                    if (updateService) {
                        audioService.setPlaylist(Audio275498.this.playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                
                    if ((audioService != null) && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.welviro.ringtonesmotorola.Audio275498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the playlist is built from resources through an
                // expansion, which also shows progress.
                expandPlaylist();
            } else if ("com.welviro.ringtonesmotorola.Audio275498.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = (audioService == null) ? false : ((audioService.getPlaylist() != null)
                        ? audioService.getPlaylist().isSameAs(playlist) : true);

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                
                Playlist playlist = Audio275498_PlaylistManager.getCachedPlaylist();
                if (playlist != null) {
                    Audio275498.this.playlist = playlist;
                    Audio275498.this.playlist.repeatMode = repeatMode;
                    Audio275498.this.playlist.shuffleMode = shuffleMode;
                    applyPlaylist(Audio275498.this.playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(Audio275498.this.playlist);
                        audioService.startIndex = 0;
                    }
                }
                
                hideRefreshAction();
            } else if ("com.welviro.ringtonesmotorola.Audio275498.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.welviro.ringtonesmotorola.Audio275498.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // valueOf throws if the status extra holds an unknown name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    }
                }
            }
        }
    }
    
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    //******************************************************************************
    // AudioService receiver.
    //******************************************************************************
    
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast unless the service holds a playlist equivalent to the one shown,
         * so the controls follow only this list's playback.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.welviro.ringtonesmotorola.broadcast.STATE_CHANGED".equals(action)) {
                    String stateValue = intent.getStringExtra("com.welviro.ringtonesmotorola.extra.STATE");
                    int playerType = intent.getIntExtra("com.welviro.ringtonesmotorola.extra.PLAYER_TYPE", 0);
                    
                    // Stopped: clears progress and shows play, stops blinking, and blanks the
                    // title unless it is already null or shows the no_track text.
                    if (PlaybackState.valueOf(stateValue) == PlaybackState.Stopped) {
                        resetSeekBar();
                        updatePlayPauseButtons(false);

                        stopBlinking();
                        
                        if ((statusText == null) ||
                                statusText.equals(getString(R.string.no_track))) {
                            ;
                        } else {
                            setTrackTitle("");
                        }
                    } else {
                        // Preparing resets progress to 0:00, shows pause and shows the service's
                        // now-playing text. Playing resyncs the seek bar, which restarts the
                        // one-second updater. Paused shows play and blinks the time.
                        if (PlaybackState.valueOf(stateValue) == PlaybackState.Preparing) {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            
                            updatePlayPauseButtons(true);

                            stopBlinking();
                            
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                        } else if (PlaybackState.valueOf(stateValue) == PlaybackState.Playing) {
                            updateSeekBar();

                            updatePlayPauseButtons(true);
                            
                            stopBlinking();
                        } else if (PlaybackState.valueOf(stateValue) == PlaybackState.Paused) {
                            updatePlayPauseButtons(false);
                            startBlinking();
                        }
                    }
                    
                    // Every state change redraws the list so row icons follow playback.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.welviro.ringtonesmotorola.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra is treated as 0.
                        int seekPosition = intent.getIntExtra("com.welviro.ringtonesmotorola.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.welviro.ringtonesmotorola.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackTitle = intent.getStringExtra("com.welviro.ringtonesmotorola.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string. While the service is stopped and
                    // some other title is already showing, incoming text is replaced by an empty
                    // string.
                    if (trackTitle == null || trackTitle.length() == 0) {
                        trackTitle = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getState() == PlaybackState.Stopped) {
                                if ((statusText == null) || statusText.equals(getString(R.string.no_track))) {
                                } else {
                                    trackTitle = "";
                                }
                            }
                        }
                    }
                    
                    setTrackTitle(trackTitle);
                } else if ("com.welviro.ringtonesmotorola.broadcast.TRACK_CHANGED".equals(action)) {
                    
                } else if ("com.welviro.ringtonesmotorola.broadcast.ERROR".equals(action)) {
                    String errorText = intent.getStringExtra("com.welviro.ringtonesmotorola.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        setTrackTitle(errorText);
                    }
                }
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread; the track-info code relies on this.
     */
    private final Handler uiHandler = new Handler();
    private boolean alarmAllowed = true;
    private String statusText;
    /**
     * Tint for the playback controls and times; applyToolbarColor recomputes both this and
     * activeColor.
     */
    private int normalColor = 0xdfffffff;
    /**
     * Starts equal to normalColor until a theme accent is found.
     */
    private int activeColor = normalColor;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;
    /**
     * Phase that the next blink tick applies; it is not reset between blink runs.
     */
    private boolean blinkOn = false;
    /**
     * The share entry appears in a track's long-press menu, and is acted on, only while this is
     * set.
     */
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean shareVisible = true;
    private SeekBar seekBar;
    /**
     * Gates both adding the notification entry to the track menu and handling it.
     */
    private boolean notificationAllowed = true;

    /**
     * Set as soon as a bind is requested; serviceBound is set only once the connection callback
     * has run. onStop unbinds if either is set and then clears both.
     */
    private boolean serviceStarted = false;
    private boolean serviceBound = false;

    /**
     * False whenever either side is missing; otherwise compares with isSameAs, the equivalence
     * test used throughout.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) && (playlist != null)) ? playlist.isSameAs(audioService.getPlaylist()) : false;
    }
    
    /**
     * Assumes a phone unless the telephony service reports PHONE_TYPE_NONE. The result hides the
     * ringtone menu entry and refuses ringtones on such devices.
     */
    private boolean isPhoneAvailable() {
        boolean canHasPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
           if(telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
           {
              canHasPhone = false;
           }
        }
        
        return canHasPhone;
    }

    /**
     * Requires a bound cache service and a non-empty URI; asks the service for the file path of
     * the URI and checks that the file exists.
     */
    private boolean isCacheFilePresent(String uri) {
        return (cacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(cacheService.getFilePath(uri)).exists();
    }

    private void startBlinking() {
        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }

    /**
     * Restores visibility because the blink may have stopped in its invisible phase. Does nothing
     * until the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up if onStop cleared it, then shows zero progress and 0:00.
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

    /**
     * Asks the manager service to load the saved JSON playlist, passing a max age in milliseconds.
     * The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.welviro.ringtonesmotorola.Audio275498.PlaylistManager.action.LOAD", null,
                this, Audio275498_PlaylistManager.class);
        loadIntent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", "Audio275498_playlist.json");
        loadIntent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The intent carries only the file name, so the playlist reaches the manager through its
     * static cache, which is set before the service starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.welviro.ringtonesmotorola.Audio275498.PlaylistManager.action.SAVE", null,
                this, Audio275498_PlaylistManager.class);
        saveIntent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", "Audio275498_playlist.json");
        Audio275498_PlaylistManager.setCachedPlaylist(playlist);
        startService(saveIntent);
    }
    
    /**
     * Preferences hold the mode, defaulting to OFF. The fallbacks to the playlist, the service and
     * finally OFF are reached only when getSharedPreferences returns null. An unknown stored name
     * makes valueOf throw.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        
        SharedPreferences prefs =
            getSharedPreferences("com.welviro.ringtonesmotorola.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            String repeatModeText = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(repeatModeText);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = RepeatMode.OFF;
                }
            }
        }
        
        return repeatMode;
    }
    
    /**
     * Preferences hold the mode, defaulting to SEQUENTIAL; the fallbacks to the playlist, the
     * service and finally SEQUENTIAL apply only when the preferences are null. An unknown stored
     * name makes valueOf throw.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;

        SharedPreferences prefs =
                getSharedPreferences("com.welviro.ringtonesmotorola.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            String playlistModeText = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(playlistModeText);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                }
            }
        }
        
        return shuffleMode;
    }
    
    /**
     * Stores the first fully visible row (0 when none is) in the activity's own preferences, which
     * refreshList reads to restore scroll. Also stores the playlist's player state and current
     * index.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            listIndex = (listIndex != -1) ? listIndex : 0;

            SharedPreferences pref = this.getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Looks up the seek bar on every call, because onStop nulls it. The bar is enabled only while
     * the service plays this playlist. With a prepared track, it sets max to the duration, shows
     * elapsed and total time, and schedules seekBarUpdater one second later while playing. A new
     * listener forwards user drags to the service.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                
                if (audioService.isPrepared()) {
                    final int totalDuration = audioService.getDuration();
                    seekBar.setMax(totalDuration);

                    if (trackTitleView == null) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    
                    int position = audioService.getPosition();
                    // A position of -1 from the service means none is known, shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String timeText = TimeFormatter.format(position);
                        setCurrentTimeText(timeText);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        String timeText = TimeFormatter.format(duration);
                        setTotalTimeText(timeText);
                    } else {
                        setTotalTimeText("0:00");
                    }
                    
                    if (audioService.isPlaying()) {
                        // Each call can post another updater, and each updater reposts itself
                        // while the service keeps playing.
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Programmatic progress updates are ignored. A user drag seeks only while
                        // this playlist is playing, but the time label follows the thumb either
                        // way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            
                            String timeText = TimeFormatter.format(progress);

                            setCurrentTimeText(timeText);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // audioService was checked non-null above, so the play and pause buttons follow
                // its actual state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }
    
    /**
     * Polls the service position once per second while it plays and stops rescheduling as soon as
     * the service is not playing.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String timeText = TimeFormatter.format(position);
                        setCurrentTimeText(timeText);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Seeds the manager's static cache with a playlist carrying the id, modes and class name but
     * no track arrays. The resource ids of the four track arrays travel in the intent. The manager
     * is told to save after expanding and then reports PLAYLIST_EXPANDED; progress shows until
     * that broadcast or an error hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.welviro.ringtonesmotorola.Audio275498.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio275498_PlaylistManager.class);
        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.playlistId = "Audio275498/playlist_759630_417767_275498";
        builder.loadMode = LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio275498_PlaylistManager.setCachedPlaylist(builder.build());
        expandIntent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio275498_track_files);
        expandIntent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio275498_track_titles);
        expandIntent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio275498_track_descriptions);
        expandIntent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio275498_track_types);

        expandIntent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.FILENAME", "Audio275498_playlist.json");
        expandIntent.putExtra("com.welviro.ringtonesmotorola.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshAction();
    }
    
    /**
     * Set only on a fresh launch. It is cleared after the first auto-start check, done by
     * onServiceConnected or refreshList, whichever first has both a playlist and a service.
     */
    private boolean needsPlaylistRefresh;

    /**
     * Creates the adapter on first use, otherwise swaps in the new playlist, then scrolls to the
     * row that savePlaylistState saved.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio275498);
                recyclerView.setAdapter(playlistAdapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            
            SharedPreferences pref = this.getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                int listIndex = pref.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // If the service is stopped, or paused on a different playlist,
            // start from the first track.
            if (needsPlaylistRefresh && playlist != null && audioService != null) {
                boolean bIsPlaylistCurrent = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) ||
                        (audioService.isPaused() && !bIsPlaylistCurrent)) {
                    playTrack(0);
                }

                needsPlaylistRefresh = false;
            }
        }
    }
    
    /**
     * Before API 23 the permission to write system settings is granted at install, so true; from
     * API 23 on, the result comes from Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean bCan = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            bCan = Settings.System.canWrite(this);
        }

        return bCan;
    }

    /**
     * Shows pause only when the caller reports playing and the service holds this playlist; the
     * play and pause buttons are never visible together.
     */
    private void updatePlayPauseButtons(boolean bIsPlaying) {
        bIsPlaying = bIsPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (bIsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (bIsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * The group id encodes the action and the item id carries the playlist position, exactly as
     * onCreateTrackMenu adds them.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get the group and id for the item that was clicked
        int group = item.getGroupId();
        int id = item.getItemId();

        // An item id of -1 carries no position, so the base class handles the item.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        boolean handled = false;

        // Now switch on the group id
        switch (group) {
        // Setting a sound passes two gates: write-settings permission first (request code 50
        // resumes it later), then storage permission inside setRingtoneWithPermission.
        case 1: // Set as ringtone
        {
            if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(1, id);
                } else {
                    requestWriteSettingsPermission(1, id);
                }
            }
            handled = true;
            break;
        }
        
        case 2: // Set as notification sound
        {
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(2, id);
                } else {
                    requestWriteSettingsPermission(2, id);
                }
            }
            
            handled = true;
            break;
        }
        
        case 3: // Set as alarm sound
        {
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(3, id);
                } else {
                    requestWriteSettingsPermission(3, id);
                }
            }
            
            handled = true;
            break;
        }
        
        case 4: // Share
        {
            if (shareAllowed) {
            	Intent shareIntent = null;
            	
            	if (playlist != null) {
            		AudioItem audioItem = playlist.getItem(id);
            		if (audioItem != null) {
                        String nowPlaying = formatNowPlaying(audioItem);
    
                        String shareBody =  (nowPlaying.length() == 0) ?
                                getString(R.string.listening_to, ActivityUtils.getAppName(this, listeningTo)) : nowPlaying;
                        
                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
            		} else {
            			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            		}
            	} else {
            		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            	}
            	
            	if (shareIntent != null) {
            		startActivity(shareIntent);
            	}
            }
            
            handled = true;
            break;
        }
        
        case 6: // Track info
        {    
            handled = true;

            // Remembers the item and opens progress dialog 3; onPrepareDialog then starts the
            // actual fetch for gettingTrackItem.
            if (playlist != null) {
                final AudioItem item2 = playlist.getItem(id);
                if (item2 != null) {
                    item2.type.isLiveStream();
                    gettingTrackItem = item2;
                    
                    showDialog(3);
                }
            }
            
            break;
        }
        
        case 11: // Cache and play
        {
            handled = true;

            // Only cacheable on-demand items are downloaded. With a bound cache service it is
            // called directly; otherwise the cache service is started with a download intent. Both
            // paths pass true for the last flag or AUTOPLAY extra here, and false in case 12.
            if (playlist != null) {
                AudioItem item2 = playlist.getItem(id);
                final boolean onDemand = (item2 != null) && item2.isCacheable() && !item2.type.isLiveStream();
                if (onDemand) {
                    if (cacheService != null) {
                        cacheService.downloadFile(item2.uri, false, true);
                    } else {
                        final Intent cacheIntent = new Intent("com.welviro.ringtonesmotorola.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.welviro.ringtonesmotorola.extra.FROM_URI", item2.uri);
                        cacheIntent.putExtra("com.welviro.ringtonesmotorola.extra.AUTOPLAY", true);
                        startService(cacheIntent);
                    }

                    getEventPrefix();
                	getActivityTitleForAnalytics();
                }
            }
            
            break;
        }
        
        case 12: // Cache
        {
            handled = true;

            if (playlist != null) {
                AudioItem item2 = playlist.getItem(id);
                final boolean onDemand = (item2 != null) && item2.isCacheable() && !item2.type.isLiveStream();
                if (onDemand) {
                    if (cacheService != null) {
                        cacheService.downloadFile(item2.uri, false, false);
                    } else {
                        final Intent cacheIntent = new Intent("com.welviro.ringtonesmotorola.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.welviro.ringtonesmotorola.extra.FROM_URI", item2.uri);
                        cacheIntent.putExtra("com.welviro.ringtonesmotorola.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    }
                }
            }
            
            break;
        }
        
        case 13:
        {
            handled = true;

            // Cancelling requires a bound cache service; there is no intent fallback as in the
            // download cases.
            if (playlist != null && cacheService != null) {
                AudioItem item2 = playlist.getItem(id);
                if (item2 != null) {
                    cacheService.cancelDownload(item2.uri);
                }
            }
            
            break;
        }
        
        case 14: // Play now
        {
            // Play now and Play both go through playTrack, which selects the row and starts the
            // service at that index.
            handled = true;
            playTrack(id);
            
            getEventPrefix();
        	getActivityTitleForAnalytics();

            break;
        }
        
        case 15: // Play
            handled = true;
            playTrack(id);

            getEventPrefix();
        	getActivityTitleForAnalytics();

            break;
            
        case 16: // Pause
        {
            // Acts only when the chosen row is the current track of the playlist the service
            // holds; any other row is ignored.
            if (audioService != null && playlist != null) {
                boolean isCurrentSelected =
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);

                if (isCurrentSelected) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent serviceIntent =
                        new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            handled = true;
            break;
        }
        
        case 17: // Stop
        {
            if (audioService != null && playlist != null) {
                final boolean isCurrentSelected =
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);

                if (isCurrentSelected) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent serviceIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            
            handled = true;
            break;
        }
        
        case 18: // Rewind to start
        {
            boolean updateUI = false;
            
            // For the current track, seeks to 0 and resets its stored cache progress. For any
            // other track, only the stored progress is reset, which needs a bound cache service.
            // The list is redrawn only if one of these happened.
            if (audioService != null && playlist != null) {
                boolean isCurrentSelected =
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);

                if (isCurrentSelected) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    updateUI = true;
                    
                    if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(id), 0);
                    }
                } else if (cacheService != null) {
                    cacheService.setItemProgress(playlist.getUri(id), 0);
                    updateUI = true;
                }
            }
            
            if (updateUI) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            
            handled = true;
            break;
        }
        
        case 19: // Delete cached file
        {
            handled = true;

            // Deletes through the bound cache service, or by starting that service with a delete
            // intent when it is not bound.
            if (playlist != null) {
                AudioItem item2 = playlist.getItem(id);
                if (item2 != null) {
                    if (cacheService != null) {
                        cacheService.deleteCachedFile(item2.uri);
                    } else {
                        final Intent cacheIntent = new Intent("com.welviro.ringtonesmotorola.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.welviro.ringtonesmotorola.extra.FROM_URI", item2.uri);
                        startService(cacheIntent);
                    }
                }
            }
            
            break;
        }
        }

        return handled || super.onContextItemSelected(item);
    }
    
    /**
     * Paints the control bar with the toolbar colour when one is given (-1 means none), then
     * retints the controls from the swatch.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int swatch) {
        if (color != -1) {
            toolbarColor = color;
            
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(swatch);
    }
    
    /**
     * Also records the text in statusText, which is saved across recreation and checked by
     * AudioServiceReceiver to decide whether to blank the title.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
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
     * Selects the row locally. Then, if the adapter has that row and the service is known, it
     * hands the service this playlist and starts playback at the position. Finally it either binds
     * with the same intent, when not yet bound, or resyncs the seek bar.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = (AudioItem) ((adapter != null) ? adapter.getItem(position) : null);
        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.welviro.ringtonesmotorola.extra.TRACK_INDEX", position);

                startService(startIntent);
                
                // Forces the next title update to look the view up again.
                trackTitleView = null;
                
                // Binds with the play intent; the connection callback then resyncs the controls.
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }
    
    /**
     * Installs a freshly loaded playlist in the service while keeping the track the service is on.
     * Callers assign the field before calling, so the match test compares the service playlist
     * against p itself. If they do not match but are equivalent, the selection is found again; an
     * unrelated service playlist returns early and stays untouched. Otherwise p takes the
     * service's state and becomes its playlist.
     */
    private void applyPlaylist(Playlist p) {
        if (audioService != null && p != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                if (servicePlaylist.matches(playlist) == false) {

                    if (servicePlaylist.isSameAs(p) == false) {
                        return;
                    }

                    int selectedIndex = servicePlaylist.getCurrentIndex();

                    // Uses the service playlist's current index if it still points at the playing
                    // item. Otherwise it searches p for that item, first by identity and then by
                    // URI. Example: the service is on index 3 but the item now sits at 5 in p, so
                    // p selects 5.
                    if (selectedIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(selectedIndex), audioService.getCurrentItem())) {
                        selectedIndex = -1;

                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            selectedIndex = p.indexOf(audioItem);
                            if (selectedIndex == -1) {
                                selectedIndex = p.indexOfUri(audioItem.uri);
                            }
                        }
                    }

                    // An index of -1 or one outside p leaves p's selection unchanged.
                    if (p.isValidIndex(selectedIndex)) {
                        p.setCurrentIndex(selectedIndex);
                    }
                }

                p.playerState = audioService.getState();
            }

            audioService.setPlaylist(p);
            audioService.startIndex = 0;
        }
    }

    /**
     * Expects a RingtoneManager type. Shows a toast instead when external storage is not mounted,
     * the index is invalid, the item is a live stream, or a ringtone is requested on a device
     * without phone. Otherwise it hands the item, folder and type to the set-ringtone service,
     * which broadcasts success or error.
     */
    private void setRingtone(final int trackIndex, final int ringtoneType) {
        boolean isMounted = false;
        
        String resourceName = null;
        
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState))
        {
            isMounted = true;
        }

        if (!isMounted) {
            resourceName = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)); 
        } else if (playlist != null) {
            AudioItem audioItem = null;

            if (playlist.isValidIndex(trackIndex)) {
                audioItem = playlist.getItem(trackIndex);
            }

            // Reached with a valid index and a non-null item.
            if ((audioItem == null) == false) {
                boolean isStream = audioItem.type.isLiveStream();
                if (isStream) {
                    resourceName = getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)); 
                } else if ((isPhoneAvailable() == false) && (ringtoneType == 1)) {
                    resourceName = getString(R.string.unable_to_set_ringtone_on_wifi
                    		);
                } else {
                    final Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.welviro.ringtonesmotorola.SetRingtoneService.AUDIO_ITEM", audioItem);
                    setRingtoneIntent.putExtra("com.welviro.ringtonesmotorola.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.welviro.ringtonesmotorola.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setRingtoneIntent);
                }
            } else {
                resourceName = getString(R.string.error_could_not_get_selected_item);
            }
        } else {
            resourceName = getString(R.string.error_no_playlist);
        }
        
        if (resourceName != null && resourceName.length() > 0){
        	Toast.makeText(this, resourceName, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Expands the refresh item into its action view when the menu exists. Otherwise it sets
     * progressWhenReady so that onCreateOptionsMenu does this later; the flag is also saved across
     * recreation.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }
    
    /**
     * The flag is cleared even when the menu is absent, so a menu created later does not show
     * progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        
        progressWhenReady = false;
    }
    
    private boolean activityRetained;
    
    private int lastRotation = -1;
    
    /**
     * -1 takes normalColor from the toolbar theme's text colour, and any other value is used
     * directly. activeColor becomes the theme's accent, with normalColor as fallback. Buttons and
     * times get normalColor; the shuffle and repeat indicators get activeColor until
     * updateShuffleIndicator and updateRepeatIndicator retint them.
     */
    private void applyToolbarColor(int color) {
        
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // A zero resource id means the theme attribute is not set, which keeps the previous
            // colour.
            if (0 != themeResId) {
            normalColor = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, themeResId));
            }
        } else {
            normalColor = color;
        }

        activeColor = normalColor;

        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (0 != themeResId) {
            activeColor = ThemeUtils.getAccentColor(ThemeUtils.themedContext(this, themeResId), normalColor);
        }
        
        ImageView playArrow = (ImageView)findViewById(R.id.play);
        if (playArrow != null) {
            playArrow.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseArrow = (ImageView)findViewById(R.id.pause);
        if (pauseArrow != null) {
            pauseArrow.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        
        final TextView titleTextView = (TextView)findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(normalColor);
        }

        final TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(normalColor);
        }

        ImageView prevArrow = (ImageView)findViewById(R.id.prev);
        if (prevArrow != null) {
            prevArrow.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextArrow = (ImageView)findViewById(R.id.next);
        if (nextArrow != null) {
            nextArrow.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView loopIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (loopIcon != null) {
            loopIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(normalColor);
        }
    }
    
    /**
     * Reuses a single Toast instance, updating its text before each show; null or empty messages
     * are ignored.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                
                if (toast != null) {
                    toast.setText(message);

                    toast.show();
                }
            }
        }
    }
    
    /**
     * Binds the playback service if no bind is pending, and registers three receivers, each
     * guarded by a null check so they are registered at most once. onStop reverses all of this.
     */
    @Override
    protected void onStart() {
        super.onStart();
        
        playerType = PodcastPreferences.getPlayerType(this);
        
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            final Intent serviceIntent = new Intent("com.welviro.ringtonesmotorola.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.welviro.ringtonesmotorola.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; the START action and player type
            // travel on the bind intent.
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welviro.ringtonesmotorola.broadcast.STATE_CHANGED");
            filter.addAction("com.welviro.ringtonesmotorola.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.welviro.ringtonesmotorola.broadcast.POSITION_CHANGED");
            filter.addAction("com.welviro.ringtonesmotorola.broadcast.TRACK_CHANGED");
            filter.addAction("com.welviro.ringtonesmotorola.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                this.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welviro.ringtonesmotorola.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.welviro.ringtonesmotorola.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                this.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welviro.ringtonesmotorola.Audio275498.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welviro.ringtonesmotorola.Audio275498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welviro.ringtonesmotorola.Audio275498.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welviro.ringtonesmotorola.Audio275498.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welviro.ringtonesmotorola.Audio275498.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                this.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        
        // Resyncs immediately. If the service is not bound yet, the bar stays disabled until
        // onServiceConnected calls this again.
        updateSeekBar();
    }

    /**
     * Every key written here is read back in onCreate. The info dialog's scroll offset is saved
     * only while that dialog is showing, read from its scroll view.
     */
    @Override
    public void onSaveInstanceState(Bundle p_outState) {
        super.onSaveInstanceState(p_outState);

        if (gettingTrackItem != null) {
            p_outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }

        p_outState.putString("LastBad7Html", lastBadHtml);

        p_outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    p_outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        p_outState.putString("TrackInfoTitle", trackInfoTitle);
        p_outState.putString("TrackInfoAlbum", trackInfoAlbum);
        p_outState.putString("TrackInfoArtist", trackInfoArtist);
        p_outState.putString("TrackInfoYear", trackInfoYear);
        p_outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        p_outState.putString("TrackInfoDescription", trackInfoDescription);

        p_outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);

        p_outState.putBoolean("NeedRefreshAction", needRefreshAction);
        p_outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        p_outState.putString("StatusText", statusText);
        p_outState.putInt("PendingRequestCode", pendingPermissionRequest);
        p_outState.putInt("PendingItemIndex", pendingPermissionTrack);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the return from the write-settings screen. If permission is now
        // granted and a request is pending, it resumes with the storage check; otherwise the
        // pending pair is dropped.
        switch(requestCode) {
        case 50 :
        {
            if(canWriteSettings())
            {
                if( (pendingPermissionRequest != -1) && (pendingPermissionTrack != -1) )
                {
                    setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle p_savedInstanceState) {
        super.onRestoreInstanceState(p_savedInstanceState);
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that a configuration change is retaining this instance; onPause clears the flag.
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    //******************************************************************************
    // Lifecycle methods
    //******************************************************************************
    
    @Override
    protected void onRestart() {
        // On returning to the screen, an expandable playlist is refreshed according to the
        // manager's stored status. EXPANDED runs expansion again, and SAVED reloads the file with
        // a one-day max age.
        super.onRestart();
        
        if (playlistExpandable) {
            AdManager.refresh();
            
            PlaylistStatus status = Audio275498_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {     
                startPlaylistLoad(86400000);
            }
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
        // Saves an expandable playlist unless the manager is already saving or expanding, which
        // would otherwise overlap.
        if (playlistExpandable && !Audio275498_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        
        // Unbinds when a bind was requested, even if it never connected, then clears both flags so
        // that the next onStart binds again.
        if (serviceBound || serviceStarted) {
            unbindService(playerConnection);
            
            serviceBound = false;
            serviceStarted = false;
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

        if (blinkHandler != null) {
            blinkHandler.stop();
        }

        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        
        // Cached view references are dropped so that they are looked up afresh after the next
        // start.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }
    
    @Override
    protected void onPause() {  
        super.onPause();

        // Saving on every pause keeps the scroll row and track current for refreshList.
        savePlaylistState();
        
        activityRetained = false;
    }
    
    @Override
    protected void onDestroy() {       
        // Cancels any track-info fetch still running and drops the service reference.
        super.onDestroy();
        
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        
        
        audioService = null;
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Request codes are the menu groups used by setRingtoneWithPermission; group 3 maps to
        // alarm type 4. A denial sets nothing, and the pending pair is cleared after every result,
        // including codes handled by the base class.
        switch (requestCode)
        {
            case 1:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    final int ringtoneType = 1; //RingtoneManager.TYPE_RINGTONE;
                    setRingtone(pendingPermissionTrack, ringtoneType);
                }
                break;
            }
            
            case 2:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    final int ringtoneType = 2;  //RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(pendingPermissionTrack, ringtoneType);
                }
                break;
            }
            
            case 3:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    final int ringtoneType = 4;  //RingtoneManager.TYPE_ALARM;
                    setRingtone(pendingPermissionTrack, ringtoneType);
                }
                break;
            }
            
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            }
        
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }
    
    /**
     * Result of Playlist.isExpandable on the track arrays. When true, the playlist goes through
     * the manager service for loading, expanding and saving.
     */
    private boolean playlistExpandable;
    
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved across recreation.
     */
    private boolean needRefreshAction;
    
    
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }    
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio275498_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected boolean isDetailActivity() {
    	return false;
    }

    /**
     * Builds a track's long-press menu. Each group id names an action and every item id is the row
     * position, which onContextItemSelected decodes. Track info is offered only when the item
     * exists, and the ringtone entry also requires a phone.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position) == true) {

            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
	protected boolean isParentReachable() {
		return sharedHelper.isReachable(this, "material");
	}

    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);
            
            getEventPrefix();
        	getActivityTitleForAnalytics();
        }
    }

	@Override
	protected void onUserLeaveHint() {}

    private static boolean firstLaunch = true;
	private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();
	
	//******************************************************************************
	// Track info
	//******************************************************************************
	
	boolean showingTrackInfo;
	/**
	 * True for a non-null string that differs from lastBadHtml; it decides whether a live stream's
	 * information is fetched or shown as empty.
	 */
	private boolean isNewHtml(String trackHtml) {
	    return ((trackHtml != null) && trackHtml.equals(lastBadHtml) == false);
	}

	/**
	 * Compared by isNewHtml; volatile makes each write visible to reads on other threads.
	 */
	volatile String lastBadHtml;

	/**
	 * Values shown in info dialog 2. updateTrackInfoText fills them and onSaveInstanceState keeps
	 * them across recreation.
	 */
	int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
    /**
     * Item whose info is being fetched. onPrepareDialog reads it to start the fetch, and it is
     * cleared when the fetch ends or is cancelled.
     */
    AudioItem gettingTrackItem;

    /**
     * Dialog 2 shows track info in an inflated view kept in trackInfoView; both its OK button and
     * cancel clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel
     * aborts the fetch and removes the dialog, so it is rebuilt the next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        
        switch (id) {
        case 2:
        {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            
            dialog = new AlertDialog.Builder(this)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int id) {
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
        }
        
        case 3:
        {
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);

                        trackInfoTask = null;
                        gettingTrackItem = null;

                        removeDialog(3);
                    }
                }
            });
            break;
        }
        
        default:
        {    
            dialog = super.onCreateDialog(id);
        }
        }
        
        return dialog;
    }
    
    private View trackInfoView;
    

	/**
	 * For dialog 2, fills each section of the info view, hiding the heading, divider and text when
	 * a field is empty. For dialog 3, starts the right fetch for gettingTrackItem. Live streams
	 * use a metadata fetch, assets use their file descriptor, and other items use the stream info
	 * task; results come back through showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
	    super.onPrepareDialog(id, dialog);

	    // Runs every time the dialog is shown, so the view always reflects the latest fields.
	    if (id == 2) {
	        if (showingTrackInfo && trackInfoView != null) {
	            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
	            if (titleTextView != null) {
	                if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
	                    titleTextView.setText(trackInfoTitle);
	                } else {
	                    titleTextView.setText(getString(R.string.track_has_no_title));
	                }
	            }
	            
	            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
	            View artistHorizontalLine = trackInfoView.findViewById(R.id.artist_line);
	            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
	            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
	                if (artistHeading != null) {
	                    artistHeading.setVisibility(View.VISIBLE);
	                }
	                
	                if (artistHorizontalLine != null) {
	                    artistHorizontalLine.setVisibility(View.VISIBLE);
	                }
	                
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
	            } else {
	                if (artistHeading != null) {
	                    artistHeading.setVisibility(View.GONE);
	                }
	                
                    if (artistHorizontalLine != null) {
                        artistHorizontalLine.setVisibility(View.GONE);
                    }
                    
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
	            }

	            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumHorizontalLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    
                    if (albumHorizontalLine != null) {
                        albumHorizontalLine.setVisibility(View.VISIBLE);
                    }
                    
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    
                    if (albumHorizontalLine != null) {
                        albumHorizontalLine.setVisibility(View.GONE);
                    }
                    
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearHorizontalLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    
                    if (yearHorizontalLine != null) {
                        yearHorizontalLine.setVisibility(View.VISIBLE);
                    }
                    
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    
                    if (yearHorizontalLine != null) {
                        yearHorizontalLine.setVisibility(View.GONE);
                    }
                    
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastHorizontalLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    
                    if (shoutcastHorizontalLine != null) {
                        shoutcastHorizontalLine.setVisibility(View.VISIBLE);
                    }
                    
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    
                    if (shoutcastHorizontalLine != null) {
                        shoutcastHorizontalLine.setVisibility(View.GONE);
                    }
                    
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionHorizontalLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    
                    if (descriptionHorizontalLine != null) {
                        descriptionHorizontalLine.setVisibility(View.VISIBLE);
                    }
                    
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll restore is posted so that it runs after the new text has
                            // been laid out and the scroll view knows its content height.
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
                    
                    if (descriptionHorizontalLine != null) {
                        descriptionHorizontalLine.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
	    } else if (id == 3) {
	        final AudioItem item2 = gettingTrackItem;
	        if (item2 != null) {

                // A live stream whose URI equals lastBadHtml skips the fetch and shows empty info
                // instead.
                if (item2.type.isLiveStream()) {
                    if (isNewHtml(item2.uri)) {
                        gettingTrackItem = item2;

                        ItemStatusListener itemStatusListener = new ItemStatusListener(this, item2);
                        TrackInfoFetchTask trackInfo = new TrackInfoFetchTask(itemStatusListener);
                        trackInfoTask = trackInfo;
                        trackInfo.execute(new String[]{item2.uri});
                    } else {
                        showTrackInfo(item2, TrackInfo2.empty());
                    }
                    
                } else {
                    gettingTrackItem = item2;
                    
                    TrackInfoCallback trackInfoCallback = new TrackInfoCallback(this, item2);

                    if (item2.isAsset()) {
                        final AssetInfoTask onDemandTask = new AssetInfoTask(trackInfoCallback);
                        trackInfoTask = onDemandTask;
                        
                        try
                        {
                            String assetsPath = item2.uri;
                            // Assets sit under the playlist folder when one is set; for example,
                            // folder "tones" and URI "a.mp3" open "tones/a.mp3".
                            final String playlistFolder = (playlist != null) ? playlist.folder : null;
                            if ((playlistFolder != null) && ("".equals(playlistFolder) == false))
                            {
                                assetsPath = playlistFolder + "/" + assetsPath;
                            }
                            
                            final AssetFileDescriptor assetFd = getAssets().openFd(assetsPath);
                            onDemandTask.execute(new AssetFileDescriptor[]{assetFd});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            
                            // An asset that cannot be opened clears the fetch state and posts the
                            // default-info task to the UI thread.
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            
                            if (uiHandler != null) {
                                uiHandler.post(new TrackInfoDefaultTask(this, item2));
                            }
                        }
                    } else {
                        final StreamInfoTask streamTask = new StreamInfoTask(trackInfoCallback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item2.uri});
                    }
                }
            } else {
                // No item is pending, so an error task is posted instead of a fetch.
                if (uiHandler != null) {
                    uiHandler.post(new TrackInfoErrorTask(this));
                }
            }
        }
	}
    
	/**
	 * The running fetch, so that cancel paths and onDestroy can stop it.
	 */
	TrackInfoTask trackInfoTask;
	
	/**
	 * Called when a fetch finishes. It clears the fetch state at once, then on the UI thread
	 * closes the progress dialog, fills the fields, resets the scroll and shows dialog 2.
	 */
	final void showTrackInfo(final AudioItem item, final TrackInfo2 metadata) {
        trackInfoTask = null;
        gettingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    updateTrackInfoText(item, metadata);
                    
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    
                    isNewHtml(item.uri);
                }   
            });
        }
    }
	
	private boolean ringtoneAllowed = true;
	
	/**
	 * With real metadata, the title gets the song title after a blank line, and the stream section
	 * lists online status, listeners, peak, maximum and bitrate on separate lines. Without
	 * metadata, only the item title shows. Artist, album and year are set to empty in both
	 * branches, so onPrepareDialog hides those sections.
	 */
	private void updateTrackInfoText(AudioItem item, TrackInfo2 metadata) {
        if ((metadata != null) && (metadata != TrackInfo2.empty()))
        {
            String newline = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            
            
            // Any non-zero status counts as online.
            String status = (metadata.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            trackInfoShoutcast = status + newline +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

	//******************************************************************************
	// Cache state
	//******************************************************************************

    // Brings the cache state of each playlist item in line with the player and the files on storage.
    final class CacheStateTask extends AsyncTask {
        /**
         * Runs off the UI thread and reports whether any cache entry changed. For each item the
         * cache service knows, a cached mark is dropped when caching is disabled or the file is
         * gone. Queued entries start downloading when auto-download is on, and a PLAYING or
         * STREAMING mark on any item other than the current one becomes STOPPED. The current item
         * then takes STREAMING, PLAYING or PAUSED from the service.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (playlist != null && cacheService != null) {
                boolean storageReadable = CacheSettings.isCacheEnabled();
                boolean storageWritable = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // For another playlist, items are compared against an empty item so that no
                    // row counts as current.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    // Checks cancellation on every item so that onStop's cancel ends the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.matches(currentItem);
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.cached && !(storageReadable && isCacheFilePresent(uri))) {
                                    cacheService.setItemCached(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (storageWritable && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        cacheService.downloadFile(audioItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the cached marks are checked against
                    // storage.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cacheService.hasItem(uri) && cacheService.getItem(uri).cached
                                    && !(storageReadable && isCacheFilePresent(uri))) {
                                cacheService.setItemCached(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Redraws the list only after a run that completed without cancellation and changed
         * something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
	
	//******************************************************************************
	// Toast
	//******************************************************************************
	
	private Toast toast = null;
	
}
