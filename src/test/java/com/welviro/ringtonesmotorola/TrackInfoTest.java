/*
 * Tests two background tasks. AssetInfoTask reads tags through Robolectric's shadow metadata
 * retriever, and TrackInfoFetchTask reads a status page from a local HttpServer. The server
 * answers /7.html from the volatile page field and can hold its answer on a latch. The listener
 * records each callback in order in calls. finish pumps the main looper until a task reaches
 * FINISHED, because results are only delivered there.
 */
package com.welviro.ringtonesmotorola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;
    private String streamUrl;
    /** The 7.html the server sends; null answers 404. */
    private volatile String page;
    /** When set, the server holds its answer until this opens. */
    private volatile CountDownLatch answer;
    /**
     * Opens on the first request, so the cancel test knows the fetch has reached the server before
     * it cancels.
     */
    private final CountDownLatch asked = new CountDownLatch(1);

    /** What the fetch listener got, in order. */
    private final List<String> calls = new ArrayList<>();
    private TrackInfo2 fetched;
    private final TrackInfoFetchTask.AudioItemListener listener = new TrackInfoFetchTask.AudioItemListener() {
        @Override
        public void onTrackInfo(TrackInfo2 info) {
            fetched = info;
            // Compared by identity, so "empty" is recorded only when the task passes the very
            // object TrackInfo2.empty() returns.
            calls.add(info == TrackInfo2.empty() ? "empty" : "info");
        }

        @Override
        public void onError(String html, int code) {
            calls.add(code + " " + html);
        }
    };

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            asked.countDown();
            try {
                if (answer != null) {
                    // The wait is bounded to 5 seconds, so a latch that never opens cannot hang
                    // the server thread.
                    answer.await(5, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
            // With no body the length is -1, which HttpServer treats as a response with no body; a
            // 0 here would mean chunked.
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Only /7.html is served, so an "info" result shows the task derived the status page at
        // the server root from the "/;stream.mp3" path.
        streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Runs the main looper until the task has delivered its result or been cancelled. */
    private static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 seconds, giving the worker thread time while idle()
        // runs the posted completion on the main looper.
        for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    private static AssetFileDescriptor assetFd() throws Exception {
        File file = File.createTempFile("tone", ".mp3");
        // The 16 zero bytes are never parsed; the shadow retriever answers by descriptor, offset
        // and length instead.
        Files.write(file.toPath(), new byte[16]);
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 16);
    }

    private static TrackInfo readTags(AssetFileDescriptor fd) throws Exception {
        TrackInfo[] got = {null};
        // The one-element array lets the lambda hand its result out of the callback.
        AssetInfoTask task = new AssetInfoTask(info -> got[0] = info);
        task.execute(fd);
        finish(task);
        return got[0];
    }

    @Test
    public void assetInfoTaskGivesTheTagsOfAnAssetAndNullForAnUnreadableOne() throws Exception {
        AssetFileDescriptor tagged = assetFd();
        // Keyed on the same descriptor, offset 0 and length 16 as the asset descriptor, so the
        // retriever finds these values when the task reads that asset.
        DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), 0, 16);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Bell");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Welviro");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Ringtone");
        TrackInfo info = readTags(tagged);
        assertEquals(Arrays.asList("Bell", "Welviro", "Tones", "2016", "Ringtone"),
                Arrays.asList(info.title, info.artist, info.album, info.year, info.genre));

        AssetFileDescriptor broken = assetFd();
        // Makes the retriever throw for this descriptor, which the task must turn into a null
        // result.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken.getFileDescriptor(), 0, 16),
                new IllegalArgumentException("not audio"));
        assertNull(readTags(broken));
    }

    @Test
    public void fetchTaskReadsTheStatusPageAtTheStreamServersRoot() throws Exception {
        // The six numbers map in order to current listeners, status, peak, max, unique listeners
        // and bitrate; everything after the sixth comma, comma included, is the song title.
        page = "<html><body>12,1,30,100,9,128,Artist - Song, Live</body></html>";
        TrackInfoFetchTask task = new TrackInfoFetchTask(listener);
        task.execute(streamUrl);
        finish(task);
        assertEquals(Arrays.asList("info"), calls);
        assertEquals(Arrays.asList(12, 1, 30, 100, 9, 128), Arrays.asList(fetched.currentListeners,
                fetched.status, fetched.peakListeners, fetched.maxListeners, fetched.uniqueListeners, fetched.bitrate));
        assertEquals("Artist - Song, Live", fetched.getSongTitle());
    }

    @Test
    public void fetchTaskReportsAPageItCannotParseOrRead() throws Exception {
        page = "<html><body>Not a status page</body></html>";
        TrackInfoFetchTask task = new TrackInfoFetchTask(listener);
        task.execute(streamUrl);
        finish(task);

        page = null;
        task = new TrackInfoFetchTask(listener);
        task.execute(streamUrl);
        finish(task);

        // Each failure calls both callbacks, error first and then the empty info. The unparseable
        // page gives code -1 with its HTML, and the 404 gives code -3 with a null HTML.
        assertEquals(Arrays.asList("-1 <html><body>Not a status page</body></html>", "empty", "-3 null", "empty"),
                calls);
    }

    @Test
    public void cancelledFetchCallsNoListener() throws Exception {
        page = "<html><body>12,1,30,100,9,128,Song</body></html>";
        // Holds the server's answer so the task is still waiting on the network when it is
        // cancelled.
        answer = new CountDownLatch(1);
        TrackInfoTask<String, TrackInfo2> task = new TrackInfoFetchTask(listener);
        task.execute(streamUrl);
        assertTrue(asked.await(5, TimeUnit.SECONDS));
        task.cancel(true);
        // Releases the server thread so it does not sit out its 5-second wait before stopServer
        // runs.
        answer.countDown();
        finish(task);
        // Neither onTrackInfo nor onError may run after cancel, even though the server did answer.
        assertTrue(calls.isEmpty());
    }
}
