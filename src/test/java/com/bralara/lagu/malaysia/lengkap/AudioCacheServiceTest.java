/*
 * Runs AudioCacheService against a loopback HTTP server serving two small bodies, binds to it as
 * the screens do, and drives its intents through ServiceRunner. The tests cover downloads into
 * per-URL files, saving and reloading the map, and picking a file after records exist. They also
 * cover a save that spans a file switch, merging an old file, deletion, not-found and cancel
 * paths, a repeated download, and a download that ends after the current file changed. Most waits
 * end when the service leaves the foreground, which marks the end of its download work.
 */
package com.bralara.lagu.malaysia.lengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Each test uses its own cache file names: the service's registry of maps is static. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final byte[] A = "first song".getBytes();
    private static final byte[] B = "second song".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceRunner runner = new ServiceRunner();
    private HttpServer server;
    private String base;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serve("/a.mp3", A);
        serve("/b.mp3", B);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        runner.close();
        server.stop(0);
    }

    private void serve(String path, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The body length is sent in the headers, so the client knows the full size before
            // reading.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /** Binds and selects the cache file as the screens' onServiceConnected does. */
    private void connect(String cacheFile) {
        runner.allowBind(AudioCacheService.class);
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder keeps a reference to the service; this yields the instance the tests
                // call directly.
                service = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Delivers onServiceConnected, so service is set before setCurrentFile is called on it.
        runner.run();
        if (cacheFile != null) {
            service.setCurrentFile(cacheFile);
            // The file switch finishes through queued work; running it loads the chosen file
            // before the test goes on.
            runner.run();
        }
    }

    private void start(String action, String uri) {
        app.startService(new Intent(app, AudioCacheService.class).setAction(action)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri).putExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
    }

    private CacheItem.CacheState state(String uri) {
        CacheItem item = service.getCacheItem(uri);
        // Null means the service holds no record of the URL, which tests tell apart from any
        // state.
        return item == null ? null : item.state;
    }

    private void download(String... uris) {
        for (String uri : uris) {
            start(AudioCacheService.ACTION_DOWNLOAD, uri);
        }
        // Waits for every queued URL, since the service leaves the foreground once its download
        // work is done.
        runner.runUntil(() -> shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadsEachUrlIntoItsFile() throws IOException {
        connect("download.dat");
        download(base + "/a.mp3", base + "/b.mp3");

        assertEquals(CacheItem.CacheState.DOWNLOADED, state(base + "/a.mp3"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, state(base + "/b.mp3"));
        assertTrue(service.getCacheItem(base + "/a.mp3").downloaded);
        // The file at getCachePath must hold exactly the bytes the server sent.
        assertArrayEquals(A, Files.readAllBytes(new File(service.getCachePath(base + "/a.mp3")).toPath()));
        assertArrayEquals(B, Files.readAllBytes(new File(service.getCachePath(base + "/b.mp3")).toPath()));
    }

    @Test
    public void mapSurvivesSaveThenLoad() {
        connect("saved.dat");
        service.setItemStatus("http://x/q.mp3", CacheItem.CacheState.QUEUED);
        service.setItemFlag("http://x/q.mp3", true);
        service.setItemProgress("http://x/q.mp3", 42);
        // ACTION_SAVE_CACHE writes the current map to its file; run() lets the write complete.
        app.startService(new Intent(app, AudioCacheService.class).setAction(AudioCacheService.ACTION_SAVE_CACHE));
        runner.run();

        // A new process: a new service and an empty registry.
        runner.stop(AudioCacheService.class);
        // Clears the static registry entry for the file, so the next connect must read the map
        // back from disk.
        AudioCacheService.registerMap("saved.dat", null);
        connect("saved.dat");

        CacheItem item = service.getCacheItem("http://x/q.mp3");
        assertEquals(CacheItem.CacheState.QUEUED, item.state);
        assertTrue(item.downloaded);
        assertEquals(42, item.progress);
    }

    @Test
    public void recordsMadeBeforeAFileIsChosenJoinIt() {
        connect(null);
        service.setItemStatus("http://x/early.mp3", CacheItem.CacheState.QUEUED);
        // The record above was made with no file chosen; choosing one must keep it.
        service.setCurrentFile("early.dat");
        runner.run();

        assertEquals(CacheItem.CacheState.QUEUED, state("http://x/early.mp3"));
    }

    @Test
    public void aChangeMadeWhileTheOldFileSavesIsSavedToo() throws IOException {
        connect("old.dat");
        service.setItemStatus("http://x/old.mp3", CacheItem.CacheState.QUEUED);
        service.setCurrentFile("new.dat");
        // This change lands on the new file while the old file's save may still be pending.
        service.setItemStatus("http://x/new.mp3", CacheItem.CacheState.QUEUED);
        // The old file's save is confirmed after the change.
        runner.run();
        app.startService(new Intent(app, AudioCacheService.class).setAction(AudioCacheService.ACTION_SAVE_CACHE)
                .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
        runner.run();

        // Reads new.dat straight from disk, not from the service's map.
        assertEquals(CacheItem.CacheState.QUEUED, AudioCacheLoader.load(app, "new.dat").getStatus("http://x/new.mp3"));
    }

    @Test
    public void mergeAndDeleteTakesInAnOldCacheFile() throws IOException {
        // A map built and saved outside the service serves as an older cache file.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setStatus("http://x/old.mp3", CacheItem.CacheState.QUEUED);
        AudioCacheSaver.save(app, "legacy.dat", old);
        connect("merged.dat");

        service.mergeAndDelete("legacy.dat");
        // The old file is deleted once its records are merged, so its absence marks the end of the
        // merge.
        runner.runUntil(() -> !app.getFileStreamPath("legacy.dat").exists());

        assertEquals(CacheItem.CacheState.QUEUED, state("http://x/old.mp3"));
    }

    @Test
    public void deleteRemovesFileAndRecord() {
        connect("delete.dat");
        download(base + "/a.mp3");
        File file = new File(service.getCachePath(base + "/a.mp3"));

        start(AudioCacheService.ACTION_DELETE, base + "/a.mp3");
        // Waits until the URL no longer counts as cached; the record itself stays, with downloaded
        // false.
        runner.runUntil(() -> !service.isInCache(base + "/a.mp3"));

        assertFalse(file.exists());
        assertFalse(service.getCacheItem(base + "/a.mp3").downloaded);
    }

    @Test
    public void notFoundEndsInErrorAndReleasesTheNotification() {
        connect("missing.dat");
        download(base + "/missing.mp3");

        assertEquals(CacheItem.CacheState.ERROR, state(base + "/missing.mp3"));
        // A failed download leaves no partial file behind.
        assertFalse(new File(service.getCachePath(base + "/missing.mp3")).exists());
    }

    @Test
    public void cancelStopsARunningDownload() {
        CountDownLatch release = new CountDownLatch(1);
        server.createContext("/slow.mp3", exchange -> {
            // Announces twice A's length but sends only the first copy until release is counted
            // down, which holds the download in DOWNLOADING.
            exchange.sendResponseHeaders(200, 2 * A.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(A);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(A);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        connect("cancel.dat");
        start(AudioCacheService.ACTION_DOWNLOAD, base + "/slow.mp3");
        // Cancels only once the service is reading, so the cancel hits a running download.
        runner.runUntil(() -> state(base + "/slow.mp3") == CacheItem.CacheState.DOWNLOADING);

        service.cancelDownload(base + "/slow.mp3");
        runner.run();
        // Lets the server write the rest; the download must still end as CANCELLED and leave no
        // file.
        release.countDown();
        runner.runUntil(() -> shadowOf(service).isForegroundStopped());

        assertEquals(CacheItem.CacheState.CANCELLED, state(base + "/slow.mp3"));
        assertFalse(new File(service.getCachePath(base + "/slow.mp3")).exists());
    }

    @Test
    public void downloadOfACachedFileReleasesTheNotification() {
        connect("again.dat");
        download(base + "/a.mp3");

        start(AudioCacheService.ACTION_DOWNLOAD, base + "/a.mp3");
        runner.run();

        // A URL already on disk goes straight to READY with no new download, and the foreground
        // ends at once.
        assertEquals(CacheItem.CacheState.READY, state(base + "/a.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws IOException {
        connect("first.dat");
        service.download(base + "/a.mp3");
        // Switches file while the download runs; the result must be recorded in first.dat, where
        // the download began.
        service.setCurrentFile("second.dat");
        runner.runUntil(() -> shadowOf(service).isForegroundStopped());

        // The second file's map has no record of the URL.
        assertFalse(service.hasItem(base + "/a.mp3"));
        AudioCacheMap first = AudioCacheLoader.load(app, "first.dat");
        assertTrue(first.isCached(base + "/a.mp3"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, first.getStatus(base + "/a.mp3"));
    }
}
