package com.welviro.ringtonesmotorola;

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
        // The form with headers takes remote URLs as well as local paths.
        return TrackInfo.read(retriever -> retriever.setDataSource(urls[0], new HashMap<String, String>()));
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
