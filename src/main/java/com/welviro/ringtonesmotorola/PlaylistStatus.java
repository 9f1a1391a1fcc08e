package com.welviro.ringtonesmotorola;

/**
 * Where a playlist manager stands with its playlist: loading it from its file, expanding it from
 * the track arrays, or saving it. The managers keep it by name in their preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
