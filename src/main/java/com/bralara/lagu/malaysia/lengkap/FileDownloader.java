/*
 * Each download request runs on one worker thread, so requests queue in the order they arrive.
 * Cancels are recorded on the calling thread as soon as they arrive. A download checks the cancel
 * map before it starts, after every buffer read, and once the body ends. It streams the body into
 * a side file, which is renamed onto the target path only when complete. Every outcome is sent as
 * a local broadcast whose action is the BROADCAST prefix plus the result name.
 */
package com.bralara.lagu.malaysia.lengkap;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a URL over HTTP to a file, one request at a time. Broadcasts DOWNLOADING and PROGRESS,
 * then one of DOWNLOADED, CANCELLED or ERROR, each carrying the request's extras. A CANCEL takes
 * effect at once, also on the running download.
 */
public class FileDownloader extends Service {

    private static final String BROADCAST = "com.bralara.lagu.malaysia.lengkap.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.bralara.lagu.malaysia.lengkap.FileDownloader.action.CANCEL";
    private static final String EXTRA_PROGRESS_BYTES = "com.bralara.lagu.malaysia.lengkap.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.bralara.lagu.malaysia.lengkap.extra.TOTAL_BYTES";
    private static final String EXTRA_ACCEPT_HEADER = "com.bralara.lagu.malaysia.lengkap.extra.ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP = "com.bralara.lagu.malaysia.lengkap.extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.bralara.lagu.malaysia.lengkap.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * One thread: a second request waits until the first has finished, been cancelled or failed.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** Time of the last cancel per URI; it cancels the requests made up to then. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Recorded here rather than on the worker, so a download already running there sees
            // the cancel at its next read. A later cancel for the same URI replaces the earlier
            // time, and a cancel without a timestamp is stored as 0.
            cancels.put(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, 0));
        }

        // Cancels are queued as well, though they do no work there, so that their start id is
        // passed to stopSelf in order with the downloads.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                if (!ACTION_CANCEL.equals(intent.getAction())) {
                    download(intent);
                }

                // stopSelf(startId) stops the service only when this is the latest start request,
                // so requests still queued keep it alive.
                stopSelf(startId);
            }
        });

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts the worker, and queued requests that never ran send no broadcast.
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void download(Intent request) {
        final String fromUri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        final File file = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // Written aside and renamed when complete, since a file at the path counts as cached.
        final File part = new File(file.getPath() + ".part");

        if (isCancelled(request, fromUri)) {
            send("CANCELLED", request);
            return;
        }

        send("DOWNLOADING", request);
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra(EXTRA_ACCEPT_HEADER));

            final int code = connection.getResponseCode();
            final String type = connection.getContentType();
            final ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);

            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + fromUri);
            }

            // Only the media type before any parameters is compared: "audio/mpeg; charset=x" is
            // checked as "audio/mpeg".
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException(type + " " + fromUri);
            }

            // getContentLength gives -1 when the length is unknown; it is clamped to 0, which
            // PROGRESS then carries as the total.
            final long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            long lastProgress = 0;
            // Asking for the app's external directory makes the system create it (Android 11+).
            getExternalFilesDir(null);
            file.getParentFile().mkdirs();

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                final byte[] buffer = new byte[8192];

                for (int n; (n = in.read(buffer)) > 0; ) {
                    // A cancel only stops the writing; the stream is closed normally, and the
                    // check after the loop deletes the part file.
                    if (isCancelled(request, fromUri)) {
                        break;
                    }

                    out.write(buffer, 0, n);
                    done += n;

                    // At most one PROGRESS every 500 ms; since lastProgress starts at 0, the first
                    // chunk always sends one.
                    if (System.currentTimeMillis() - lastProgress >= 500) {
                        lastProgress = System.currentTimeMillis();
                        send("PROGRESS", new Intent(request).putExtra(EXTRA_PROGRESS_BYTES, done).putExtra(EXTRA_TOTAL_BYTES, total));
                    }
                }
            }

            if (isCancelled(request, fromUri)) {
                part.delete();
                send("CANCELLED", request);
            } else if (part.renameTo(file)) {
                send("DOWNLOADED", request);
            } else {
                throw new IOException("Cannot rename " + part);
            }
        } catch (IOException e) {
            // Any failure, including the status and type checks thrown above, removes the partial
            // file, and the exception message goes out in the ERROR broadcast.
            part.delete();
            send("ERROR", new Intent(request).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(Intent request, String fromUri) {
        final Long cancelled = cancels.get(fromUri);
        // A request stamped 1000 is cancelled by a cancel stamped 1000 or 1200, but not by one
        // stamped 900. A request without a stamp counts as 0, so any recorded cancel for its URI
        // stops it.
        return cancelled != null && cancelled >= request.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    private void send(String result, Intent request) {
        final Intent i = new Intent(BROADCAST + result);
        i.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
