package com.welviro.ringtonesmotorola;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file that is not an asset, given as its URL or path.
 */
final class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    StreamInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The form with headers takes remote URLs as well as local paths.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
