package com.welviro.ringtonesmotorola;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.welviro.ringtonesmotorola.Playlist.AdvanceReason;
import com.welviro.ringtonesmotorola.Playlist.RepeatMode;
import com.welviro.ringtonesmotorola.Playlist.ShuffleMode;

import java.io.IOException;
import java.util.Collections;

/**
 * The playback service. A screen binds it, hands it its playlist (the very object it holds) and
 * sends the play, pause, stop, next and previous actions; the service plays the playlist's
 * current track with a MediaPlayer, moves on by the playlist's repeat and shuffle modes when a
 * track ends, and tells the screens what happens by broadcasts. Its getters read fields only, so
 * they are safe on any thread and before anything is prepared.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {

    /** The player's state, copied into {@link Playlist#playerState} for the play and pause marks. */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Audio focus: NONE when not held, ACQUIRED while held, LOST_TRANSIENT while another app holds
     * it for a moment and playback waits paused to go on when it comes back.
     */
    public enum FocusState { NONE, ACQUIRED, LOST_TRANSIENT }

    private static final String ACTION = "com.welviro.ringtonesmotorola.audio.action.";
    private static final String BROADCAST = "com.welviro.ringtonesmotorola.broadcast.";
    private static final String EXTRA = "com.welviro.ringtonesmotorola.extra.";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /** The track auto-play starts at. */
    public int startIndex;

    volatile PlaybackState playbackState = PlaybackState.Stopped;
    /** The player of the current track; null while stopped. */
    volatile AudioPlayer audioPlayer;
    FocusState focusState = FocusState.NONE;
    AudioFocusHelper focusHelper;

    private volatile Playlist playlist;
    /** The track in the player, with the asset folder it came from; null while stopped. */
    private volatile AudioItem currentItem;
    private String currentFolder;
    private boolean autoPlay;

    @Override
    public void onCreate() {
        super.onCreate();
        focusHelper = new AudioFocusHelper(this, this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        abandonFocus();
        super.onDestroy();
    }

    /** Binding plays the track at startIndex only while auto-play is on and nothing plays. */
    @Override
    public IBinder onBind(Intent intent) {
        if (autoPlay && isStopped() && playlist != null) {
            playTrack(startIndex);
        }
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause(true);
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getSkipAction().equals(action)) {
            skip();
        } else if (getRewindAction().equals(action)) {
            rewind();
        }
        return getServiceMode();
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    /** Goes on to the next track. */
    public String getSkipAction() {
        return ACTION + "SKIP";
    }

    /** Goes back to the previous track. */
    public String getRewindAction() {
        return ACTION + "REWIND";
    }

    public String getNextAction() {
        return getSkipAction();
    }

    public String getPreviousAction() {
        return getRewindAction();
    }

    /** The audio stream the player plays on. */
    int getAudioType() {
        return AudioManager.STREAM_MUSIC;
    }

    /** What onStartCommand returns: the system starts the service again after killing it. */
    int getServiceMode() {
        return START_STICKY;
    }

    /**
     * Plays the track at TRACK_INDEX of the playlist; without a valid index, the current track or
     * else the first. The track already in the player resumes when paused and goes on when
     * playing or preparing.
     */
    void play(Intent intent) {
        Playlist list = playlist;
        if (list == null || list.size() == 0) {
            return;
        }
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        if (!list.isValidIndex(index)) {
            index = list.isValidIndex(list.getCurrentIndex()) ? list.getCurrentIndex() : 0;
        }
        if (!isStopped() && AudioItem.areSame(list.getItem(index), currentItem)
                && TextUtils.equals(list.folder, currentFolder)) {
            if (isPaused()) {
                list.setCurrentIndex(index);
                resume();
            }
            return;
        }
        playTrack(index);
    }

    /** Plays the URL in the intent's data as a playlist of its own. */
    void playUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            setPlaylist(new Playlist(url, url, null, Collections.singletonList(
                    new AudioItem(url, url, null, MediaType.REMOTE_FILE))));
            playTrack(0);
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            play(intent);
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    /**
     * Pauses a playing track. releaseFocus gives up audio focus, as the pause action does; a
     * moment's loss of focus keeps it false so playback goes on when focus comes back.
     */
    void pause(boolean releaseFocus) {
        AudioPlayer player = audioPlayer;
        if (!isPlaying() || player == null) {
            return;
        }
        player.pause();
        setPlaybackState(PlaybackState.Paused);
        onProgress(currentItem.uri, player.getPosition());
        stopForeground(true);
        if (releaseFocus) {
            abandonFocus();
        }
        onPlaybackPaused();
    }

    /** Ends playback: the player is released and the notification and audio focus go. */
    void stop() {
        releasePlayer();
        currentItem = null;
        currentFolder = null;
        stopForeground(true);
        abandonFocus();
        setPlaybackState(PlaybackState.Stopped);
        broadcastNowPlayingText();
        stopSelf();
    }

    /** Plays the next track of the play order, from the last back to the first. */
    void skip() {
        Playlist list = playlist;
        if (list != null && list.next(AdvanceReason.MANUAL)) {
            playTrack(list.getCurrentIndex());
        }
    }

    /** Plays the previous track of the play order, from the first back to the last. */
    void rewind() {
        Playlist list = playlist;
        if (list != null && list.previous()) {
            playTrack(list.getCurrentIndex());
        }
    }

    /** Makes the track at index current and starts preparing it; the state turns Preparing. */
    private void playTrack(int index) {
        Playlist list = playlist;
        AudioItem item = (list != null) ? list.getItem(index) : null;
        if (item == null) {
            return;
        }
        list.setCurrentIndex(index);
        releasePlayer();
        currentItem = item;
        currentFolder = list.folder;
        broadcastNowPlayingText();
        onTrackChanged(item.uri);
        sendBroadcast(broadcast("TRACK_CHANGED"));
        setPlaybackState(PlaybackState.Preparing);
        try {
            audioPlayer = new AudioPlayer(this, getAudioType(), item.type.isLiveStream());
            if (item.isAsset()) {
                audioPlayer.open(getAssets().openFd(list.folder + "/" + item.uri));
            } else {
                audioPlayer.open(item.uri);
            }
        } catch (IOException | RuntimeException e) {
            fail(item);
        }
    }

    /** Once prepared, the track plays. */
    @Override
    public void onPrepared(MediaPlayer player) {
        playOn();
    }

    /** A paused track plays on. */
    private void resume() {
        playOn();
        onPlaybackResumed();
    }

    /** The state turns Playing, with the notification, and the player starts. */
    private void playOn() {
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getTrackTitle() + " ("
                + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    /** Takes audio focus and starts the player; without focus, playback waits paused. */
    void startPlayer() {
        resetIdleState();
        AudioPlayer player = audioPlayer;
        if (focusState != FocusState.ACQUIRED) {
            setPlaybackState(PlaybackState.Paused);
            stopForeground(true);
            return;
        }
        if (player != null) {
            player.start();
        }
    }

    /** Leaves the idle state before playing: audio focus is asked for unless already held. */
    void resetIdleState() {
        if (focusState != FocusState.ACQUIRED && focusHelper != null
                && focusHelper.request(getAudioType())) {
            focusState = FocusState.ACQUIRED;
        }
    }

    /** A finished track is followed by the one the playlist's modes give, or playback stops. */
    @Override
    public void onCompletion(MediaPlayer player) {
        onPlaybackCompleted();
        Playlist list = playlist;
        if (list != null && list.next(AdvanceReason.TRACK_COMPLETED)) {
            playTrack(list.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        fail(currentItem);
        return true;
    }

    /** Playback stops, then the error goes out, so the screen keeps showing its message. */
    private void fail(AudioItem item) {
        stop();
        String name = (item == null) ? "" : titleOf(item);
        sendBroadcast(broadcast("ERROR")
                .putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play, name)));
    }

    @Override
    public void onAudioFocusChange(int change) {
        if (change == AudioManager.AUDIOFOCUS_GAIN) {
            boolean waiting = focusState == FocusState.LOST_TRANSIENT && isPaused();
            focusState = FocusState.ACQUIRED;
            if (waiting) {
                resume();
            }
        } else if (change == AudioManager.AUDIOFOCUS_LOSS) {
            pause(true);
            focusState = FocusState.NONE;
        } else {
            boolean playing = isPlaying();
            pause(false);
            focusState = playing ? FocusState.LOST_TRANSIENT : FocusState.NONE;
        }
    }

    private void abandonFocus() {
        if (focusHelper != null && focusState != FocusState.NONE) {
            focusHelper.abandon();
        }
        focusState = FocusState.NONE;
    }

    private void releasePlayer() {
        AudioPlayer player = audioPlayer;
        if (player != null) {
            audioPlayer = null;
            player.release();
            onPlaybackReset();
        }
    }

    /** Sets the state, copies it into the playlist and broadcasts it by name. */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        Playlist list = playlist;
        if (list != null) {
            list.playerState = state;
        }
        sendBroadcast(broadcast("STATE_CHANGED").putExtra(EXTRA + "STATE", state.name()));
    }

    private void broadcastNowPlayingText() {
        sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    private Intent broadcast(String action) {
        Intent intent = new Intent(BROADCAST + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        return intent;
    }

    /** Shows the text in the notification that keeps the service in the foreground. */
    void updateNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(open)
                .setOngoing(true)
                .build();
        startForeground(NOTIFICATION_ID, notification);
    }

    /** Called with the track's uri and position (ms) when it pauses or is sought. */
    protected void onProgress(String uri, long position) {
    }

    /** Called with the uri of a track about to be prepared. */
    protected void onTrackChanged(String uri) {
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackResumed() {
    }

    protected void onPlaybackCompleted() {
    }

    /** Called when a track's player is released. */
    protected void onPlaybackReset() {
    }

    public PlaybackState getState() {
        return playbackState;
    }

    /** True when a track is prepared, so its duration and position are known. */
    public boolean isPrepared() {
        AudioPlayer player = audioPlayer;
        return player != null && player.isPrepared();
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** True when the current track comes over the network. */
    public boolean isStreaming() {
        AudioItem item = currentItem;
        return item != null && item.isRemote();
    }

    /** The track's length in ms, -1 when none is prepared. */
    public int getDuration() {
        AudioPlayer player = audioPlayer;
        return (player != null) ? player.getDuration() : -1;
    }

    /** The position in the track in ms, -1 when none is prepared. */
    public int getPosition() {
        AudioPlayer player = audioPlayer;
        return (player != null) ? player.getPosition() : -1;
    }

    /** Moves within a prepared track that can seek, and broadcasts the new position. */
    public void seekTo(int position) {
        AudioPlayer player = audioPlayer;
        if (player != null && player.supports(AudioPlayer.Command.SEEK_TO)) {
            player.seekTo(position);
            sendBroadcast(broadcast("POSITION_CHANGED")
                    .putExtra(EXTRA + "SEEK_POSITION", position));
            onProgress(currentItem.uri, position);
        }
    }

    /** The current track's title (its uri when it has none), null when there is no track. */
    String getTrackTitle() {
        AudioItem item = currentItem;
        return (item == null) ? null : titleOf(item);
    }

    /** The item's title, its uri when it has none. */
    private static String titleOf(AudioItem item) {
        return TextUtils.isEmpty(item.title) ? item.uri : item.title;
    }

    /** The text the screens show for the track; the no_track text while there is none. */
    public String getNowPlayingText() {
        String title = getTrackTitle();
        return (title != null) ? title : getString(R.string.no_track);
    }

    /** The track in the player, null when stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Holds the screen's playlist itself, never a copy, and gives it the service's state; a
     * playlist let go shows Stopped. Playback does not start.
     */
    public void setPlaylist(Playlist playlist) {
        Playlist previous = this.playlist;
        if (previous != null && previous != playlist) {
            previous.playerState = PlaybackState.Stopped;
        }
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = playbackState;
        }
    }

    public RepeatMode getRepeatMode() {
        Playlist list = playlist;
        return (list != null) ? list.repeatMode : RepeatMode.OFF;
    }

    public ShuffleMode getShuffleMode() {
        Playlist list = playlist;
        return (list != null) ? list.shuffleMode : ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        Playlist list = playlist;
        if (list != null) {
            list.repeatMode = repeatMode;
        }
    }

    /** Whether binding starts the track at startIndex; off, binding never starts playback. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }
}
