/*
 * Drives AudioService and its SoundboardService subtype through the START bind and the
 * onStartCommand actions the screens use, then checks the ordered broadcasts of state, now-playing
 * text and error message. bind creates the service, reads it back through its binder and hands it
 * the Playlist built in setUp. send delivers one action and runs what is due on the main looper.
 * broadcasts() drains the recorded intents, so each assertion sees only what happened since the
 * previous call. Playback time passes only through playFor, against one-second tracks.
 */
package com.welviro.ringtonesmotorola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.welviro.ringtonesmotorola.Playlist.RepeatMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AudioService and SoundboardService bound as the screens bind them and driven by their actions,
 * over Audio275498's two asset tracks (1 s each for the MediaPlayer shadow).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefixes that are joined with a suffix to form the extras, broadcast actions and soundboard
     * actions; they have to match the strings the service reads and sends.
     */
    private static final String EXTRA = "com.welviro.ringtonesmotorola.extra.";
    private static final String BROADCAST = "com.welviro.ringtonesmotorola.broadcast.";
    private static final String SOUNDBOARD = "com.welviro.ringtonesmotorola.soundboard.action.";
    private static final String FOLDER = "Audio275498/playlist_759630_417767_275498";

    private final Application app = RuntimeEnvironment.getApplication();
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every source the shadow player is given gets a 1000 ms duration and a preparation delay
        // of 0, so preparing finishes as soon as the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Rebuilt before each test, so a repeat mode or index changed by one test does not carry
        // into the next; the two tracks are announced as "Tone 1" and "Tone 2".
        playlist = new Playlist.PlaylistBuilder(FOLDER, FOLDER).fromResources(app,
                R.array.Audio275498_track_files, R.array.Audio275498_track_titles,
                R.array.Audio275498_track_descriptions, R.array.Audio275498_track_types).build();
    }

    /** Binds the service with the screens' START intent and hands it the playlist. */
    private <T extends AudioService> T bind(Class<T> type, Playlist list) {
        // The same START intent, with PLAYER_TYPE 0, serves both to create the service and to bind
        // it.
        Intent start = new Intent("com.welviro.ringtonesmotorola.audio.action.START", null, app,
                type).putExtra(EXTRA + "PLAYER_TYPE", 0);
        // create() runs only onCreate; no start command is delivered until send is called.
        T created = Robolectric.buildService(type, start).create().get();
        // The binder is treated as a ServiceBinder and the service is read back through its
        // serviceRef, as a bound screen reaches it.
        @SuppressWarnings("unchecked")
        T service = ((ServiceBinder<T>) created.onBind(start)).serviceRef.get();
        // The playlist is handed over after binding and before any action is sent.
        service.setPlaylist(list);
        return service;
    }

    /** Sends an action as the screens do and lets the main looper run. */
    private static void send(AudioService service, String action, int trackIndex) {
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(),
                service.getClass());
        // A negative index leaves out TRACK_INDEX, for actions such as pause, next and stop that
        // name no track.
        if (trackIndex >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        }
        // Flags are 0 and the start id is always 1.
        service.onStartCommand(intent, 0, 1);
        // idle() runs only messages that are already due and does not advance the clock, so
        // preparation completes but no playback time passes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The states and now-playing texts broadcast since the last call, in order. */
    private List<String> broadcasts() {
        List<String> seen = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Three broadcast kinds are merged into one list of strings in arrival order; every
            // other broadcast action is skipped.
            if (intent.getAction().equals(BROADCAST + "STATE_CHANGED")) {
                seen.add(intent.getStringExtra(EXTRA + "STATE"));
            } else if (intent.getAction().equals(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")) {
                seen.add(intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
            } else if (intent.getAction().equals(BROADCAST + "ERROR")) {
                seen.add(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            }
        }
        // Clearing here is why binding alone is expected to report an empty list.
        shadowOf(app).clearBroadcastIntents();
        return seen;
    }

    private static void playFor(long ms) {
        // Moves the paused main looper's clock forward; playFor(1000) reaches the end of a
        // one-second track and triggers whatever follows completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playPauseNextAndStopDriveThePlayerAndTheScreensBroadcasts() {
        AudioService service = bind(AudioService.class, playlist);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(Arrays.asList(), broadcasts());

        // A play of track 0 announces the title first, then Preparing, then Playing.
        send(service, service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Tone 1", "Preparing", "Playing"), broadcasts());
        assertEquals(1000, service.getDuration());
        // The playlist's playerState is kept in step with the service's state.
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        playFor(300);
        // 300 ms of looper time gives a position of exactly 300.
        assertEquals(300, service.getPosition());
        // Play on the track that is already playing changes nothing and broadcasts nothing.
        send(service, service.getPlayAction(), 0);
        assertEquals(Arrays.asList(), broadcasts());

        send(service, service.getPauseAction(), -1);
        assertEquals(Arrays.asList("Paused"), broadcasts());
        send(service, service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Playing"), broadcasts());
        // Resuming after the pause keeps the 300 ms position instead of restarting.
        assertEquals(300, service.getPosition());

        send(service, service.getNextAction(), -1);
        assertEquals(Arrays.asList("Tone 2", "Preparing", "Playing"), broadcasts());
        assertEquals(1, playlist.getCurrentIndex());
        // Previous from index 1 goes back to index 0 and repeats the full announce, prepare and
        // play sequence.
        send(service, service.getPreviousAction(), -1);
        assertEquals(Arrays.asList("Tone 1", "Preparing", "Playing"), broadcasts());

        send(service, service.getStopAction(), -1);
        assertEquals(Arrays.asList("Stopped", app.getString(R.string.no_track)), broadcasts());
        // After stop the position reads -1 and there is no current item.
        assertEquals(-1, service.getPosition());
        assertNull(service.getCurrentItem());
    }

    @Test
    public void aFinishedTrackIsFollowedByThePlaylistsRepeatMode() {
        AudioService service = bind(AudioService.class, playlist);
        send(service, service.getPlayAction(), 0);
        playFor(1000);
        // Under the playlist's initial repeat mode, the first track's end moves on to the second.
        assertEquals(Arrays.asList("Tone 1", "Preparing", "Playing", "Tone 2", "Preparing",
                "Playing"), broadcasts());

        // The repeat mode set directly on the playlist is honoured at the next completion, just
        // like one set through setRepeatMode.
        playlist.repeatMode = RepeatMode.ONE_TRACK;
        playFor(1000);
        assertEquals(Arrays.asList("Tone 2", "Preparing", "Playing"), broadcasts());

        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        playFor(1000);
        assertEquals(Arrays.asList("Tone 1", "Preparing", "Playing"), broadcasts());

        service.setRepeatMode(RepeatMode.OFF);
        // Trace: Tone 1 ends at 1000 ms and Tone 2 starts; Tone 2 ends at 2000 ms and, as the last
        // track with repeat OFF, playback stops.
        playFor(2000);
        assertEquals(Arrays.asList("Tone 2", "Preparing", "Playing", "Stopped",
                app.getString(R.string.no_track)), broadcasts());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
    }

    @Test
    public void aMissingAssetStopsWithAnError() {
        // The four parallel arrays are file, title, description and type; "missing.wav" is not
        // among the assets.
        Playlist broken = new Playlist.PlaylistBuilder(FOLDER, FOLDER).addTracks(
                new String[] {"missing.wav"}, new String[] {"Lost"}, new String[] {""},
                new String[] {"LOCAL_AUDIO"}).build();
        AudioService service = bind(AudioService.class, broken);
        send(service, service.getPlayAction(), 0);
        // The error text, formatted with the track's title, arrives after the Stopped state and
        // the no_track text.
        assertEquals(Arrays.asList("Lost", "Preparing", "Stopped", app.getString(R.string.no_track),
                app.getString(R.string.unable_to_play, "Lost")), broadcasts());
    }

    @Test
    public void withoutFocusPlaybackWaitsAndAMomentsLossPausesUntilFocusComesBack() {
        AudioService service = bind(AudioService.class, playlist);
        ShadowAudioManager audio = shadowOf(app.getSystemService(AudioManager.class));
        // Only the next focus request is refused, so play leaves the service paused instead of
        // playing.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        send(service, service.getPlayAction(), 0);
        assertTrue(service.isPaused());
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        // Play is sent again with focus granted, and the service records ACQUIRED.
        send(service, service.getPlayAction(), 0);
        assertEquals(AudioService.FocusState.ACQUIRED, service.focusState);
        // A transient loss pauses, and the gain that follows resumes playback.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        // After an explicit pause, a later focus gain leaves the service paused.
        send(service, service.getPauseAction(), -1);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    @Test
    public void theSoundboardRestartsAPlayingSoundAndAnswersItsOwnActions() {
        // Bound exactly like AudioService, but it answers the soundboard actions.
        SoundboardService service = bind(SoundboardService.class, playlist);
        send(service, SOUNDBOARD + "PLAY", 0);
        playFor(400);
        // A second PLAY of the same sound after 400 ms restarts it at position 0 and adds no
        // broadcasts.
        send(service, SOUNDBOARD + "PLAY", 0);
        assertEquals(0, service.getPosition());
        assertEquals(Arrays.asList("Tone 1", "Preparing", "Playing"), broadcasts());

        send(service, SOUNDBOARD + "PAUSE", -1);
        // PAUSE_IF_PLAYING while already paused broadcasts nothing; PLAY_IF_PAUSED resumes, SKIP
        // moves to Tone 2 and REWIND back to Tone 1.
        send(service, SOUNDBOARD + "PAUSE_IF_PLAYING", -1);
        send(service, SOUNDBOARD + "PLAY_IF_PAUSED", -1);
        send(service, SOUNDBOARD + "SKIP", -1);
        send(service, SOUNDBOARD + "REWIND", -1);
        send(service, SOUNDBOARD + "STOP", -1);
        assertEquals(Arrays.asList("Paused", "Playing", "Tone 2", "Preparing", "Playing", "Tone 1",
                "Preparing", "Playing", "Stopped", app.getString(R.string.no_track)), broadcasts());
    }
}
