package com.welviro.ringtonesmotorola;

import android.content.Context;

import java.io.File;

/**
 * The conditions the audio cache works under. The app has no cache preferences, so both follow
 * the storage the cache directory lives on (the application's private files).
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    private static File storage() {
        final Context context = AndromoApplication.getAppContext();
        return (context != null) ? context.getFilesDir() : null;
    }

    /**
     * True while the cache's storage can be read: downloads and deletes are taken, and items keep
     * their cached flag.
     */
    public static boolean isCacheEnabled() {
        final File storage = storage();
        return storage != null && storage.canRead();
    }

    /**
     * True while the cache's storage can be written, so queued downloads may resume.
     */
    public static boolean isAutoDownloadEnabled() {
        final File storage = storage();
        return storage != null && storage.canWrite();
    }
}
