/*
 * Saves the audio cache map between runs: the caller passes the map as a parcelable extra, the map
 * writes its own versioned layout through writeTo, and AudioCacheLoader reads that file back with
 * readFrom.
 */
package com.welviro.ringtonesmotorola;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap in extra.AUDIO_CACHE to the application-private file named by
 * extra.FILENAME, on its worker thread, and answers with a SAVED or ERROR broadcast carrying the
 * file name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("com.welviro.ringtonesmotorola.extra.FILENAME");
        final AudioCacheMap map = intent.getParcelableExtra("com.welviro.ringtonesmotorola.extra.AUDIO_CACHE");
        // The result starts as ERROR, so a missing file name, a missing map or a failed write each
        // end in the ERROR broadcast.
        String result = "ERROR";

        if (filename != null && filename.length() > 0 && map != null) {
            // MODE_PRIVATE replaces any earlier file of that name rather than appending to it.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    openFileOutput(filename, Context.MODE_PRIVATE)))) {
                map.writeTo(out);
                result = "SAVED";
            } catch (IOException e) {
                // A partly written file is deleted, so the loader later finds no file and starts
                // from an empty map instead of failing on broken data.
                deleteFile(filename);
            }
        }

        Intent resultIntent = new Intent("com.welviro.ringtonesmotorola.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast stays inside this app, and it carries the file name even when that is null
        // or empty.
        resultIntent.setPackage(getPackageName());
        resultIntent.putExtra("com.welviro.ringtonesmotorola.extra.FILENAME", filename);
        sendBroadcast(resultIntent);
    }
}
