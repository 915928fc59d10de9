/*
 * Checks that the ringtone service makes an audio item the default sound of a given type and
 * reports the outcome by local broadcast. setUp registers a receiver for the two result actions
 * and records each action without the shared prefix. set() builds the intent as a screen would,
 * runs onHandleIntent on the test thread, idles the main looper so the queued broadcast arrives,
 * then reads back the new default. The tests compare the recorded actions with the expected ones,
 * and check the registered file's MediaStore flag and byte count.
 */
package com.bralara.lagu.malaysia.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the action names and extra keys, so "…SetRingtoneService.ERROR" is recorded
     * as "ERROR".
     */
    private static final String P = "com.bralara.lagu.malaysia.lengkap.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // An intent with no categories matches this filter either way; one carrying
        // CATEGORY_DEFAULT matches only because the category is added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction().substring(P.length()));
            }
        }, filter);
    }

    /** Starts the service as the screens do and returns the new default for the type. */
    private Uri set(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", "Audio437287/playlist_862328_245788_437287");
        intent.putExtra(P + "RINGTONE_TYPE", type);
        // handleIntent runs the service's work synchronously, so the ringtone is already set when
        // the call returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // LocalBroadcastManager.sendBroadcast queues delivery on the main looper, so results stays
        // empty until this idle.
        shadowOf(Looper.getMainLooper()).idle();
        // Null when no default of this type was set; the error test relies on that.
        return RingtoneManager.getActualDefaultRingtoneUri(app, type);
    }

    /** Checks that MediaStore marks the registered file with the flag column; returns its size. */
    private long sizeIfFlagged(Uri uri, String flag) throws Exception {
        // Queries only the flag column, so column 0 is the flag and must read 1 on the first row.
        try (Cursor cursor = app.getContentResolver().query(uri, new String[] {flag}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(1, cursor.getInt(0));
        }
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            // Counts the stream byte by byte so the size is that of the stored copy, not of the
            // source.
            long size = 0;
            while (in.read() != -1) size++;
            return size;
        }
    }

    @Test
    public void anAssetTrackBecomesTheNotificationSound() throws Exception {
        Uri uri = set(new AudioItem("track1.wav", "Lagu 1", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(Arrays.asList("RINGTONE_SET"), results);
        assertEquals(844, sizeIfFlagged(uri, MediaStore.Audio.Media.IS_NOTIFICATION));
    }

    @Test
    public void aRemoteFileIsDownloadedForTheAlarm() throws Exception {
        byte[] body = new byte[300];
        // Port 0 lets the system pick a free port, read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/alarm.mp3", exchange -> {
            // The Content-Length sent matches the 300 bytes written, so the download is expected
            // to store exactly 300 bytes.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/alarm.mp3";
            Uri uri = set(new AudioItem(url, "Alarm", "", AudioItem.TrackType.URL), RingtoneManager.TYPE_ALARM);

            assertEquals(Arrays.asList("RINGTONE_SET"), results);
            assertEquals(300, sizeIfFlagged(uri, MediaStore.Audio.Media.IS_ALARM));
        } finally {
            // Stops the server at once, even when an assertion above fails.
            server.stop(0);
        }
    }

    /**
     * Each failed start appends one ERROR, and neither start leaves a default ringtone, so the
     * lookup stays null.
     */
    @Test
    public void aLiveStreamOrAFailedCopyIsAnError() {
        set(new AudioItem("http://localhost/stream", "Radio", "", AudioItem.TrackType.STREAM), RingtoneManager.TYPE_RINGTONE);
        set(new AudioItem("missing.wav", "Gone", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_RINGTONE);

        assertEquals(Arrays.asList("ERROR", "ERROR"), results);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
