package com.welviro.ringtonesmotorola;

import android.content.Context;
import android.media.AudioManager;

/** Asks the {@link AudioManager} for audio focus on behalf of a player, and gives it back. */
public class AudioFocusHelper {

    private final AudioManager audioManager;
    private final AudioManager.OnAudioFocusChangeListener listener;

    AudioFocusHelper(Context context, AudioManager.OnAudioFocusChangeListener listener) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    /** Asks for lasting focus on the stream; true when it is granted. */
    public boolean request(int streamType) {
        return audioManager.requestAudioFocus(listener, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public void abandon() {
        audioManager.abandonAudioFocus(listener);
    }
}
