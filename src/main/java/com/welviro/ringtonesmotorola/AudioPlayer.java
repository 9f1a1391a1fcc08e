package com.welviro.ringtonesmotorola;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * One track in an {@link android.media.MediaPlayer} for AudioService: it opens the track, prepares
 * it in the background and tells the service once prepared, with the duration already known. A new
 * player serves each track; release() ends it.
 */
public class AudioPlayer implements MediaPlayer.OnPreparedListener {

    /** What a player may or may not be able to do with its track. */
    public enum Command { SEEK_TO }

    private final MediaPlayer player = new MediaPlayer();
    private final AudioService service;
    private final boolean liveStream;
    private volatile boolean prepared;
    private volatile int duration = -1;

    /** A player on the given audio stream; a live stream has no length to seek in. */
    AudioPlayer(AudioService service, int streamType, boolean liveStream) {
        this.service = service;
        this.liveStream = liveStream;
        player.setAudioStreamType(streamType);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(service);
        player.setOnErrorListener(service);
    }

    /** Opens an asset and starts preparing it; the descriptor is closed here. */
    void open(AssetFileDescriptor descriptor) throws IOException {
        try {
            player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
        } finally {
            descriptor.close();
        }
        player.prepareAsync();
    }

    /** Opens a URL and starts preparing it. */
    void open(String url) throws IOException {
        player.setDataSource(url);
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (service.audioPlayer != this) {
            return;
        }
        duration = mediaPlayer.getDuration();
        prepared = true;
        service.onPrepared(mediaPlayer);
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean supports(Command command) {
        return command == Command.SEEK_TO && prepared && !liveStream && duration > 0;
    }

    void start() {
        player.start();
    }

    void pause() {
        player.pause();
    }

    public void seekTo(int position) {
        player.seekTo(position);
    }

    /** The length in ms, -1 before the track is prepared or when it has none. */
    int getDuration() {
        return prepared ? duration : -1;
    }

    /** The position in ms, -1 before the track is prepared. */
    int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    void release() {
        prepared = false;
        player.release();
    }
}
