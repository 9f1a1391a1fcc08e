package com.welviro.ringtonesmotorola;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status of a SHOUTcast live stream, given as the stream's URL, from the 7.html page at
 * the root of its server. A page that cannot be read or parsed is reported to the listener's
 * {@code onError}, after which {@code onTrackInfo} gets {@link TrackInfo2#empty()}.
 */
final class TrackInfoFetchTask extends TrackInfoTask<String, TrackInfo2> {

    /** Receives the outcome of a fetch on the main thread. */
    interface AudioItemListener {
        /** The stream's status, or TrackInfo2.empty() when there is none. */
        void onTrackInfo(TrackInfo2 info);

        /**
         * The page is not a status page (code -1, with its HTML) or could not be read (code -3, no
         * HTML).
         */
        void onError(String html, int code);
    }

    private static final int INVALID_PAGE = -1;
    private static final int UNREADABLE_PAGE = -3;

    private final AudioItemListener listener;
    private int errorCode;
    private String errorHtml;

    TrackInfoFetchTask(AudioItemListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo2 doInBackground(String... streamUrls) {
        String html;
        try {
            // For example, stream http://host:8000/;stream.mp3 has its page at http://host:8000/7.html.
            URL streamUrl = new URL(streamUrls[0]);
            URL pageUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) pageUrl.openConnection();
            // The server sends the page only to browsers; any other client gets the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                html = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = UNREADABLE_PAGE;
            return TrackInfo2.empty();
        }

        TrackInfo2 info = parse(html);
        if (info == null) {
            errorCode = INVALID_PAGE;
            errorHtml = html;
            return TrackInfo2.empty();
        }
        return info;
    }

    @Override
    protected void onPostExecute(TrackInfo2 info) {
        if (errorCode != 0) {
            listener.onError(errorHtml, errorCode);
        }
        listener.onTrackInfo(info);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Parses the page's text, the tags taken out: current listeners, server status, peak listeners,
     * max listeners, unique listeners, bitrate and the song title, which may itself hold commas.
     * Returns null when the text is not that.
     */
    private static TrackInfo2 parse(String html) {
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new TrackInfo2(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
