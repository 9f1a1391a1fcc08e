/*
 * Tests AudioCacheService under Robolectric: each test starts it with an action intent, then runs
 * the helper service it asked for by taking the next started-service intent from the application's
 * shadow. A local HttpServer serves SOUND at three paths, and the slow one stalls until the
 * release latch opens, which gives a test time to cancel mid-download. A receiver registered
 * before each test collects AudioCache broadcasts into received. await idles the main looper until
 * a condition holds or ten seconds pass. One startId counter serves starts of both services.
 */
package com.welviro.ringtonesmotorola;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService started by intents as its host starts it, its helper services run from the
 * intents it starts them with, the files served over HTTP on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Action, broadcast and extra names are built by appending a suffix to these prefixes, as in
     * BROADCAST + "DOWNLOADED".
     */
    private static final String ACTION = "com.welviro.ringtonesmotorola.AudioCache.action.";
    private static final String BROADCAST = "com.welviro.ringtonesmotorola.AudioCache.broadcast.";
    private static final String EXTRA = "com.welviro.ringtonesmotorola.extra.";
    /**
     * Refilled before each test with each index cast to a byte, so its content repeats every 256
     * bytes.
     */
    private static final byte[] SOUND = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counted down once, either by the cancel test or in stop(), which frees a handler stalled in
     * the slow path.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile.
     */
    private volatile String acceptHeader;
    /**
     * Kept between starts so later intents reach the same service instance and its state.
     */
    private ServiceController<AudioCacheService> cache;
    private ServiceController<FileDownloader> downloader;
    /**
     * Shared by both services and incremented on each startCommand; in download() the cache
     * service gets one id and the downloader the next.
     */
    private int startId;
    /**
     * AudioCache broadcasts as a receiver gets them: filled on the main looper, this test's
     * thread, while FileDownloader's worker may still be adding to Robolectric's own list.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void serve() throws IOException {
        IntentFilter filter = new IntentFilter();
        // Every result a test awaits must be in this list, or its broadcast never reaches
        // received.
        for (String result : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR",
                "STATUS_CHANGE", "LOADED", "SAVED"}) {
            filter.addAction(BROADCAST + result);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        for (int i = 0; i < SOUND.length; i++) {
            SOUND[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port; url() reads the chosen one back from
        // getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/tone.wav", "audio/wav", false);
        serve("/page", "text/html; charset=utf-8", false);
        serve("/slow.wav", "audio/wav", true);
        server.start();
    }

    /** Answers with SOUND; a slow path sends its first 1000 bytes, then waits for release. */
    private void serve(String path, String type, boolean slow) {
        server.createContext(path, exchange -> {
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", type);
            // Declares a fixed length of 20000 bytes, so the two writes below must add up to
            // exactly SOUND.length: 1000 plus 19000.
            exchange.sendResponseHeaders(200, SOUND.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SOUND, 0, 1000);
                // The first 1000 bytes reach the client before any wait.
                out.flush();
                if (slow) {
                    // The result is ignored: if nothing releases the latch, the rest is sent after
                    // ten seconds anyway.
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(SOUND, 1000, SOUND.length - 1000);
            } catch (InterruptedException e) {
                // The handler may throw only IOException, so the interruption is wrapped.
                throw new IOException(e);
            }
        });
    }

    @After
    public void stop() {
        // Releasing first lets a handler stalled in the slow path return; stop(0) does not wait
        // for it.
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Starts AudioCacheService with the action, creating it on the first start. */
    private AudioCacheService start(Intent intent) {
        // The first call builds and creates the service; later calls only hand the same controller
        // a new intent, until a test sets cache to null.
        cache = (cache == null) ? Robolectric.buildService(AudioCacheService.class, intent).create()
                : cache.withIntent(intent);
        cache.startCommand(0, ++startId);
        return cache.get();
    }

    private AudioCacheService start(String action, String uri) {
        return start(new Intent(ACTION + action).putExtra(EXTRA + "FROM_URI", uri));
    }

    /** Runs the FileDownloader request AudioCacheService started last. */
    private void runDownloader() {
        // Takes the intent off the started-services queue, so each call consumes one request; the
        // assertion fails if that request was for another service.
        Intent next = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), next.getComponent().getClassName());
        downloader = (downloader == null) ? Robolectric.buildService(FileDownloader.class, next).create()
                : downloader.withIntent(next);
        downloader.startCommand(0, ++startId);
    }

    /** Idles the main looper, where broadcasts and task results arrive, until the condition holds. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 5 ms; idle() runs everything queued on the main looper, including broadcast
        // delivery, before the condition is checked.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }

    private Intent awaitBroadcast(String result) throws InterruptedException {
        // A one-element array lets the lambda hand back its match; since every poll scans the
        // whole list, the last matching broadcast wins.
        Intent[] found = new Intent[1];
        await(() -> {
            for (Intent intent : received) {
                if ((BROADCAST + result).equals(intent.getAction())) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Keeps arrival order, so the test can check the exact sequence of statuses for one URI.
     */
    private List<String> statusChanges(String uri) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : received) {
            if ((BROADCAST + "STATUS_CHANGE").equals(intent.getAction())
                    && uri.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    private File download(String uri) throws Exception {
        start("DOWNLOAD", uri);
        runDownloader();
        Intent downloaded = awaitBroadcast("DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        return new File(downloaded.getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void downloadStoresTheFileAndASecondDownloadAnswersAlreadyInCache() throws Exception {
        String uri = url("/tone.wav");
        File file = download(uri);

        assertArrayEquals(SOUND, Files.readAllBytes(file.toPath()));
        // Shows that FileDownloader asked the server for audio.
        assertEquals("audio/*", acceptHeader);
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusChanges(uri));
        assertTrue(cache.get().isCached(uri));

        start("DOWNLOAD", uri);
        Intent already = awaitBroadcast("ALREADY_IN_CACHE");
        assertEquals(file.getPath(), already.getStringExtra(EXTRA + "TO_PATH"));
        // runDownloader already consumed the first request, so null here means the second DOWNLOAD
        // started no downloader.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void deleteRemovesTheFileAndBroadcastsDeleted() throws Exception {
        String uri = url("/tone.wav");
        File file = download(uri);

        start("DELETE", uri);
        Intent deleted = awaitBroadcast("DELETED");
        assertEquals(uri, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(cache.get().isCached(uri));
    }

    @Test
    public void anHtmlAnswerEndsInError() throws Exception {
        // Same bytes as tone.wav, but served with an HTML content type.
        String uri = url("/page");
        start("DOWNLOAD", uri);
        runDownloader();

        awaitBroadcast("ERROR");
        assertEquals(CacheItem.CacheState.ERROR, cache.get().getStatus(uri));
        assertFalse(cache.get().isCached(uri));
        // No file is left at the item's path after the failure.
        assertFalse(new File(cache.get().getFilePath(uri)).exists());
    }

    @Test
    public void cancelDuringADownloadEndsInCancelled() throws Exception {
        String uri = url("/slow.wav");
        AudioCacheService service = start("DOWNLOAD", uri);
        runDownloader();
        awaitBroadcast("DOWNLOADING");

        service.cancelDownload(uri);
        // Runs the request cancelDownload started; the release that follows lets the stalled
        // transfer go on so the worker can notice the cancel.
        runDownloader();
        release.countDown();

        await(() -> service.getStatus(uri) == CacheItem.CacheState.CANCELLED);
        String path = service.getFilePath(uri);
        // Neither the finished file nor its ".part" file may remain.
        assertFalse(new File(path).exists() || new File(path + ".part").exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void saveThenLoadInANewServiceGivesBackTheItems() throws Exception {
        String uri = url("/tone.wav");
        // A first run finds no file and loads an empty map.
        AudioCacheService service = start(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "t.dat"));
        // handleIntent runs the loader synchronously on the test thread; its LOADED broadcast
        // still needs the looper, hence the await.
        Robolectric.buildIntentService(AudioCacheLoader.class, shadowOf(app).getNextStartedService()).create().handleIntent();
        awaitBroadcast("LOADED");
        assertFalse(service.hasItem(uri));

        // These three calls give the item a path, a cached flag, progress 1500 and the PAUSED
        // state, all of which must survive the save and load.
        service.setItemPath(uri, "/data/tone.wav");
        service.setItemCached(uri, true);
        service.setItemProgressStatus(uri, 1500, CacheItem.CacheState.PAUSED);
        start(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "t.dat"));
        // On a device the intent, with the map in it, crosses processes as a Parcel.
        Parcel parcel = Parcel.obtain();
        shadowOf(app).getNextStartedService().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent save = Intent.CREATOR.createFromParcel(parcel);
        // The extras are unparcelled with the test's class loader, so the item classes in the map
        // can be rebuilt.
        save.setExtrasClassLoader(getClass().getClassLoader());
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().handleIntent();
        awaitBroadcast("SAVED");

        // Clearing the list keeps awaitBroadcast("LOADED") from matching the first load's
        // broadcast.
        received.clear();
        // A null controller makes start build a fresh service, so the items can only come back
        // from the saved file.
        cache = null;
        AudioCacheService other = start(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "t.dat"));
        Robolectric.buildIntentService(AudioCacheLoader.class, shadowOf(app).getNextStartedService()).create().handleIntent();
        awaitBroadcast("LOADED");
        CacheItem item = other.getItem(uri);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheState.PAUSED, item.state);
        assertEquals(1500, item.progress);
        assertEquals("/data/tone.wav", item.path);
        assertEquals("tone.wav", item.displayName);
    }
}
