package com.welviro.ringtonesmotorola;

/** How the player reaches a track; the PLAYER_TYPE extra 0 is STREAM. */
public enum PlayerType {
    /** Played straight from its source: the assets or the URL. */
    STREAM
}
