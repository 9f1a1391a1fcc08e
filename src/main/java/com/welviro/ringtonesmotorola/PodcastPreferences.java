package com.welviro.ringtonesmotorola;

import android.content.Context;

/** The player settings a screen reads when it starts. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The app has no setting that picks another way to play, so tracks always stream. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
