package com.welviro.ringtonesmotorola;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of an audio file. A tag the file does not carry is null.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;
    final String genre;

    /** Reads the tags from a retriever whose data source is set. */
    TrackInfo(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
    }

    /** Sets the data source of the retriever a read uses. */
    interface Source {
        void setOn(MediaMetadataRetriever retriever);
    }

    /** Reads the tags of the source; null when it cannot be read. */
    static TrackInfo read(Source source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.setOn(retriever);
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
}
