/*
 * Reads the tags of one bundled asset through TrackInfo.read and passes the result, which may be
 * null, to the listener the task was built with, so the caller learns the tags without reading the
 * file itself.
 */
package com.welviro.ringtonesmotorola;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, given as its AssetFileDescriptor, which the task closes.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assetFds) {
        // Only the first descriptor is used; any further ones passed in are neither read nor
        // closed.
        AssetFileDescriptor assetFd = assetFds[0];
        try {
            // Offset and length limit reading to this asset's own span of the file the descriptor
            // points into.
            return TrackInfo.read(retriever -> retriever.setDataSource(assetFd.getFileDescriptor(),
                    assetFd.getStartOffset(), assetFd.getLength()));
        } finally {
            // Closing runs whether the read returns or throws, and a failed close is only printed.
            try {
                assetFd.close();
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
