/*
 * Tests three background tasks that fetch track details: one parses a statistics page served by a
 * local HTTP server, and two read tags through Robolectric's shadowed MediaMetadataRetriever, from
 * a file descriptor and from a URL. setUp swaps the AsyncTask executor for one that runs work
 * inline, so doInBackground finishes during execute and only the result callbacks wait on the main
 * looper. Each test starts its tasks, idles the looper, then inspects the shared events list.
 * Listeners append to that list in arrival order, so an error shows as url, then code, then
 * whatever result follows.
 */
package com.bralara.lagu.malaysia.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private HttpServer server;
    private String page;
    private String streamUrl;
    private final List<Object> events = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        // doInBackground runs on the test thread; the results wait on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            // Running the task inline leaves nothing on a background thread, so one looper idle is
            // enough to deliver every result.
            @Override public void execute(Runnable r) { r.run(); }
        });
        // Bound to loopback on a free port; each test builds a fresh server and tearDown stops it.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override public void handle(HttpExchange exchange) throws IOException {
                // page is read when a request arrives, so each test sets it before calling fetch.
                byte[] body = page.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        // The server only answers /7.html, so the parsing test passes only if the task reaches
        // that page on the same host and port from this stream URL.
        streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void fetch() {
        new MetadataFetchTask(new MetadataFetchTask.ResultListener() {
            @Override public void onResult(TrackMetadata metadata) { events.add(metadata); }
            // An error adds two entries, the url and then the code, which is why an error followed
            // by an empty result makes three events.
            @Override public void onError(String url, int code) { events.add(url); events.add(code); }
        }).execute(streamUrl);
        // Delivers onPostExecute, and with it the listener calls, on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void parsesTheStatisticsPage() {
        // Fields are split by commas in order: 12 current, 1 online, 40 peak, 100 max, 9 unique,
        // 128 bitrate. Everything after the sixth comma is the title, so "Rock &amp; Roll, Part 2"
        // keeps its comma and has the entity decoded to "&".
        page = "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "12,1,40,100,9,128,Rock &amp; Roll, Part 2</body></html>";
        fetch();
        assertEquals(1, events.size());
        TrackMetadata m = (TrackMetadata) events.get(0);
        assertEquals(12, m.currentListeners);
        assertEquals(1, m.online);
        assertEquals(40, m.peakListeners);
        assertEquals(100, m.maxListeners);
        assertEquals(9, m.uniqueListeners);
        assertEquals(128, m.bitrate);
        assertEquals("Rock & Roll, Part 2", m.getSongTitle());
    }

    @Test
    public void anUnparsablePageIsErrorMinus3ThenEmpty() {
        // A body with no comma-separated fields is expected to give error code -3 and then the
        // empty metadata.
        page = "<html><body>Invalid resource</body></html>";
        fetch();
        assertEquals(3, events.size());
        assertEquals(streamUrl, events.get(0));
        assertEquals(-3, events.get(1));
        // assertSame requires empty() to hand back one shared instance, not an equal copy.
        assertSame(TrackMetadata.empty(), events.get(2));
    }

    @Test
    public void aServerThatIsDownIsErrorMinus1ThenEmpty() {
        // Stopping the server before the fetch makes the connection fail, which is expected to
        // give code -1.
        server.stop(0);
        fetch();
        assertEquals(3, events.size());
        assertEquals(streamUrl, events.get(0));
        assertEquals(-1, events.get(1));
        assertSame(TrackMetadata.empty(), events.get(2));
    }

    /**
     * Each callback appends the TrackInfo it gets, or null, so order in events follows delivery
     * order.
     */
    private TrackInfoCallback record() {
        return new TrackInfoCallback() {
            @Override public void onTrackInfo(TrackInfo info) { events.add(info); }
        };
    }

    @Test
    public void assetInfoTaskHandsBackTheTagsOrNull() throws IOException {
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        // Offset 0 and length 10 must match the DataSource below, because the shadow looks up
        // metadata by file descriptor, offset and length.
        AssetFileDescriptor tagged = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 10);
        DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), 0, 10);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        new AssetInfoTask(record()).execute(tagged);
        // Opening the same file again gives a different file descriptor, so no registered metadata
        // matches and this task is expected to hand back null.
        new AssetInfoTask(record()).execute(new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 10));
        shadowOf(Looper.getMainLooper()).idle();
        // Inline execution plus in-order delivery makes the tagged task's result the first event.
        TrackInfo info = (TrackInfo) events.get(0);
        assertEquals("Song", info.title);
        assertEquals("Singer", info.artist);
        assertEquals("Album", info.album);
        assertEquals("1999", info.year);
        assertNull(events.get(1));
        assertEquals(2, events.size());
    }

    @Test
    public void streamInfoTaskHandsBackTheTagsOrNull() {
        // Registered by URL string; the title is never added, so it is expected to stay null.
        ShadowMediaMetadataRetriever.addMetadata("http://host/a.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        // setDataSource for this URL throws, and the task is expected to turn that into a null
        // result rather than an exception.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://host/gone.mp3"),
                new IllegalArgumentException());
        new StreamInfoTask(record()).execute("http://host/a.mp3");
        new StreamInfoTask(record()).execute("http://host/gone.mp3");
        shadowOf(Looper.getMainLooper()).idle();
        TrackInfo info = (TrackInfo) events.get(0);
        assertEquals("Singer", info.artist);
        assertNull(info.title);
        assertNull(events.get(1));
        assertEquals(2, events.size());
    }
}
