package com.welviro.ringtonesmotorola;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an AudioCacheMap from the application-private file named by extra.FILENAME, on its worker
 * thread. Answers LOADED with the file name and the map in extra.AUDIO_CACHE (an empty map when
 * the file does not exist yet), or ERROR with the file name when it cannot be read.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("com.welviro.ringtonesmotorola.extra.FILENAME");
        AudioCacheMap map = null;

        if (filename != null && filename.length() > 0) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
                map = AudioCacheMap.readFrom(in);
            } catch (FileNotFoundException e) {
                map = new AudioCacheMap();
            } catch (IOException | IllegalArgumentException e) {
                // An unreadable file, or a state name this build does not know.
                map = null;
            }
        }

        Intent resultIntent = new Intent("com.welviro.ringtonesmotorola.AudioCacheLoader.broadcast."
                + ((map != null) ? "LOADED" : "ERROR"));
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.setPackage(getPackageName());
        resultIntent.putExtra("com.welviro.ringtonesmotorola.extra.FILENAME", filename);
        if (map != null) {
            resultIntent.putExtra("com.welviro.ringtonesmotorola.extra.AUDIO_CACHE", map);
        }
        sendBroadcast(resultIntent);
    }
}
