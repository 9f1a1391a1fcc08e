package com.welviro.ringtonesmotorola;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service. For now it holds only the playback state a {@link Playlist} carries.
 */
public class AudioService extends Service {

    /** The player's state, copied into {@link Playlist#playerState} for the play and pause marks. */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
