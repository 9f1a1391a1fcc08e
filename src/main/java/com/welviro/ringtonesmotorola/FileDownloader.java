/*
 * Each accepted request is counted in pending on the main thread and queued on a single-thread
 * executor, so downloads run one at a time in arrival order. When one ends, a message posted back
 * to the main thread lowers pending and stops the service once nothing is left. Cancels reach the
 * worker through the cancelled set, which the main thread adds to and the worker checks and
 * removes from. Results leave only as broadcasts to this package.
 */
package com.welviro.ringtonesmotorola;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads extra.FROM_URI over HTTP to extra.TO_PATH, one request after another on a worker
 * thread. Sends extra.ACCEPT_HEADER as the Accept header and refuses answers whose content type is
 * in extra.UNACCEPTABLE_MIME_TYPES. Broadcasts DOWNLOADING when the transfer starts, PROGRESS (in
 * percent, when the length is known), then DOWNLOADED, CANCELLED or ERROR. The CANCEL action stops
 * the download of its extra.FROM_URI, whether running or still waiting.
 */
public class FileDownloader extends Service {

    private static final String BROADCAST = "com.welviro.ringtonesmotorola.FileDownloader.broadcast.";
    private static final String EXTRA = "com.welviro.ringtonesmotorola.extra.";

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Concurrent because the main thread adds uris while the worker thread tests them inside its
     * read loop.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Requests taken and not finished yet; read and written on the main thread only. */
    private int pending;
    /**
     * stopSelf(lastStartId) does nothing if a newer start arrived after it, so a request delivered
     * while the last one finishes keeps the service alive.
     */
    private int lastStartId;

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        lastStartId = startId;
        final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");

        if (fromUri == null) {
            stopWhenIdle();
        } else if ("com.welviro.ringtonesmotorola.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // With nothing pending there is no download the entry could stop, so the uri is not
            // recorded.
            if (pending > 0) {
                cancelled.add(fromUri);
            }
            stopWhenIdle();
        } else {
            // A fresh request clears an earlier cancel of the same uri, so the stale entry does
            // not cancel the new download.
            cancelled.remove(fromUri);
            pending++;
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent, fromUri);
                    // The count is lowered through the main-thread handler, never on the worker,
                    // keeping every access to pending on the main thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            pending--;
                            stopWhenIdle();
                        }
                    });
                }
            });
        }
        // If the process is killed, the service is not recreated, so onStartCommand never sees a
        // redelivered or null intent.
        return START_NOT_STICKY;
    }

    private void stopWhenIdle() {
        if (pending == 0) {
            stopSelf(lastStartId);
        }
    }

    @Override
    public void onDestroy() {
        // Drops the downloads still queued and interrupts the worker thread.
        worker.shutdownNow();
    }

    /*
     * Runs on the worker thread. The file is written next to the target as ".part" and renamed
     * when complete; a cancelled or failed transfer leaves no file behind.
     */

    private void download(final Intent intent, final String fromUri) {
        final String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
        final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
        final File target = new File(toPath);
        final File part = new File(toPath + ".part");
        HttpURLConnection connection = null;

        try {
            // A cancel that arrived while the request waited in the queue ends it here, before any
            // connection is opened.
            if (cancelled.remove(fromUri)) {
                broadcast("CANCELLED", fromUri, null);
                return;
            }
            if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
                throw new IOException("File exists: " + toPath);
            }

            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String type = connection.getContentType();
            // Parameters and case are dropped before the lookup: "Audio/MPEG; charset=x" becomes
            // "audio/mpeg". A missing type becomes "", which matches only if the list holds "".
            type = (type != null) ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            if (unacceptable != null && unacceptable.contains(type)) {
                throw new IOException("Unacceptable content type " + type + " for " + fromUri);
            }

            broadcast("DOWNLOADING", fromUri, new Intent().putExtra(EXTRA + "TO_PATH", toPath));

            final long length = connection.getContentLengthLong();
            long done = 0;
            int percent = -1;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                final byte[] buffer = new byte[8192];
                int count;
                // Cancellation is tested before every read, so a running transfer stops within one
                // 8192-byte buffer.
                while (!cancelled.contains(fromUri) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    // A broadcast goes out only when the whole percent changes. With length
                    // 1,000,000, the first 8192 bytes give 0, which differs from the initial -1
                    // and is sent; 1 follows at 10,000 bytes. With an unknown (-1) or zero length
                    // none are sent.
                    if (length > 0 && (int) (done * 100 / length) != percent) {
                        percent = (int) (done * 100 / length);
                        broadcast("PROGRESS", fromUri, new Intent().putExtra(EXTRA + "PROGRESS", percent));
                    }
                }
            }

            if (cancelled.remove(fromUri)) {
                part.delete();
                broadcast("CANCELLED", fromUri, null);
            } else if (part.renameTo(target)) {
                broadcast("DOWNLOADED", fromUri, new Intent().putExtra(EXTRA + "TO_PATH", toPath)
                        .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false)));
            } else {
                // A failed rename goes to the catch below, which deletes the part file and
                // broadcasts ERROR.
                throw new IOException("Cannot write " + toPath);
            }
        } catch (IOException e) {
            // Reached from any step that throws an IOException, including the existing-file check
            // and a failed connection, read or write.
            part.delete();
            broadcast("ERROR", fromUri, new Intent().putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcast(final String result, final String fromUri, final Intent extras) {
        final Intent intent = new Intent(BROADCAST + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Limits delivery to receivers in this app's own package.
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA + "FROM_URI", fromUri);
        if (extras != null) {
            intent.putExtras(extras);
        }
        sendBroadcast(intent);
    }
}
