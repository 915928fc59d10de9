/*
 * Runs the Audio437287 playlist manager intent service directly with LOAD, SAVE, EXPAND and CANCEL
 * intents. It checks the local broadcasts the manager sends, the playlist it holds statically and
 * the status it reports. A receiver registered before each test records broadcasts in arrival
 * order. Each intent is handled on the test thread, and the main looper is then drained so those
 * broadcasts are delivered before any assertion. Tests that call save() first write a playlist
 * built from the screen's resource arrays, so their broadcast list starts with PLAYLIST_SAVED. The
 * cancel tests deliver CANCEL through onStartCommand while a LOAD or EXPAND is still waiting to be
 * handled.
 */
package com.bralara.lagu.malaysia.lengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Drives Audio437287_PlaylistManager with the intents its screen sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * ACTION ends in a dot, so intent("LOAD") yields ACTION + "action.LOAD", and broadcasts arrive
     * as ACTION + "broadcast." plus a name such as PLAYLIST_SAVED.
     */
    private static final String ACTION = "com.bralara.lagu.malaysia.lengkap.Audio437287.PlaylistManager.";
    private static final String EXTRA = "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.";
    /**
     * Name of the file in the app's files directory that the manager saves and loads; two tests
     * read or write it there directly through getFilesDir().
     */
    private static final String FILE = "Audio437287_playlist.json";
    private static final String FOLDER = "Audio437287/playlist_862328_245788_437287";
    private static final String ID = "com.bralara.lagu.malaysia.lengkap.Audio437287";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<Intent>();

    @Before
    public void listen()
    {
        IntentFilter filter = new IntentFilter();
        // Only these five broadcast actions are collected; anything else the manager sends is not
        // recorded.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
        {
            filter.addAction(ACTION + "broadcast." + name);
        }
        // Adds the default category so that broadcasts carrying it still match, since an intent
        // filter must list every category the intent has.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager posts deliveries to the main looper, so received stays empty until
        // run() idles that looper.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, filter);
    }

    private Intent intent(String action)
    {
        // The explicit component routes the intent to the manager class whatever its action
        // string.
        return new Intent(ACTION + "action." + action, null, app, Audio437287_PlaylistManager.class);
    }

    private Intent load(long maxAge)
    {
        Intent load = intent("LOAD");
        load.putExtra(EXTRA + "FILENAME", FILE);
        // Maximum age in milliseconds; the tests pass 86400000, which is 24 hours, or 0.
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return load;
    }

    private void run(Intent intent)
    {
        // create, handleIntent and destroy take the service through its whole life for one intent
        // on the test thread. Idling the main looper afterwards delivers the broadcasts queued
        // while it ran.
        Robolectric.buildIntentService(Audio437287_PlaylistManager.class, intent).create().handleIntent().destroy();
        ShadowLooper.idleMainLooper();
    }

    /** The list the screen builds when its tracks need no expansion, saved as the screen saves it. */
    private Playlist save()
    {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // The folder is set before fromResources and the id after it; both must be set before
        // build() so the built playlist carries them.
        expander.storageKey = FOLDER;
        expander.fromResources(app, R.array.Audio437287_track_files, R.array.Audio437287_track_titles,
                R.array.Audio437287_track_descriptions, R.array.Audio437287_track_types);
        expander.playlistId = ID;
        Playlist playlist = expander.build();
        Intent save = intent("SAVE");
        save.putExtra(EXTRA + "FILENAME", FILE);
        // The SAVE intent names only the file; the playlist written is the one held statically, so
        // it must be set before run().
        Audio437287_PlaylistManager.setCurrentPlaylist(playlist);
        run(save);
        // Returns the in-memory playlist so a caller can compare it with what a later load reads
        // back. The save leaves one PLAYLIST_SAVED broadcast at the head of received.
        return playlist;
    }

    private String[] actions()
    {
        String[] names = new String[received.size()];
        // Strips the shared prefix, so ACTION + "broadcast.ERROR" becomes "broadcast.ERROR".
        for (int i = 0; i < names.length; i++) names[i] = received.get(i).getAction().substring(ACTION.length());
        return names;
    }

    private static String[] tracks(Playlist playlist)
    {
        String[] tracks = new String[playlist.size()];
        for (int i = 0; i < tracks.length; i++)
        {
            AudioItem item = playlist.getItem(i);
            // Joins four fields with "|" so whole playlists compare as string arrays; a null field
            // prints as "null".
            tracks[i] = item.uri + "|" + item.title + "|" + item.description + "|" + item.type;
        }
        return tracks;
    }

    @Test
    public void expandBuildsTheTracksFromTheScreensArraysAndSavesThem()
    {
        // The template holds no tracks, only folder, id and AUTOMATIC expand mode; the EXPAND
        // intent supplies the ids of the four arrays.
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
        template.storageKey = FOLDER;
        template.expandMode = Playlist.ExpandMode.AUTOMATIC;
        template.playlistId = ID;
        Audio437287_PlaylistManager.setCurrentPlaylist(template.build());
        Intent expand = intent("EXPAND");
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio437287_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio437287_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio437287_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio437287_track_types);
        expand.putExtra(EXTRA + "FILENAME", FILE);
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);

        run(expand);

        // With SAVE_AFTER_EXPANDING set, the expand broadcast is followed by a save broadcast, in
        // that order, and the first one names the playlist id.
        assertArrayEquals(new String[] {"broadcast.PLAYLIST_EXPANDED", "broadcast.PLAYLIST_SAVED"}, actions());
        assertEquals(ID, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = Audio437287_PlaylistManager.getCurrentPlaylist();
        assertEquals(ID, expanded.id);
        assertEquals(FOLDER, expanded.folder);
        // The asset keeps its bare file name, while the download and stream entries come out as
        // absolute URIs, each with its own track type.
        assertArrayEquals(new String[] {
                "track1.wav|Lagu 1|A bundled track|ASSET",
                "http://localhost:8000/Audio437287/track2.mp3|Lagu 1 (unduh)|A track to download|URL",
                "http://localhost:8000/Audio437287/stream|Radio 1|A live stream|STREAM"}, tracks(expanded));
        assertEquals(PlaylistStatus.SAVED, Audio437287_PlaylistManager.getStatus(app));
    }

    @Test
    public void saveThenLoadGivesTheSamePlaylistBack()
    {
        Playlist saved = save();
        // Clears the held playlist, so the playlist checked next can only come from the file.
        Audio437287_PlaylistManager.setCurrentPlaylist(null);

        // The file was written moments before, well inside the 24-hour limit.
        run(load(86400000L));

        assertArrayEquals(new String[] {"broadcast.PLAYLIST_SAVED", "broadcast.PLAYLIST_LOADED"}, actions());
        Playlist loaded = Audio437287_PlaylistManager.getCurrentPlaylist();
        // A different object with equal id, folder and tracks proves the playlist was rebuilt from
        // disk.
        assertNotSame(saved, loaded);
        assertEquals(ID, loaded.id);
        assertEquals(FOLDER, loaded.folder);
        assertArrayEquals(tracks(saved), tracks(loaded));
        assertEquals(PlaylistStatus.FRESH, Audio437287_PlaylistManager.getStatus(app));
    }

    @Test
    public void loadOfAMissingFileIsNotFound()
    {
        // Nothing was saved in this test; the single broadcast carries NOT_FOUND as its STATUS
        // extra.
        run(load(86400000L));

        assertArrayEquals(new String[] {"broadcast.PLAYLIST_NOT_LOADED"}, actions());
        assertEquals("NOT_FOUND", received.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void anUnreadableFileIsALoadingErrorNotALoadInProgress() throws Exception
    {
        // A lone brace is not valid JSON, so the file exists but cannot be parsed.
        Files.write(new File(app.getFilesDir(), FILE).toPath(), "{".getBytes("UTF-8"));

        run(load(86400000L));

        assertEquals("ERROR_LOADING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        // After the failed parse, the manager must no longer report itself as busy.
        assertFalse(Audio437287_PlaylistManager.isLoadingOrExpanding(app));
    }

    @Test
    public void aPlaylistOlderThanTheMaxAgeIsStale() throws Exception
    {
        save();
        File file = new File(app.getFilesDir(), FILE);
        JSONObject stored = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // Moves the stored timestamp back 25 hours (25 × 3600000 = 90000000 ms). That is past the
        // 86400000 ms (24 h) maximum age used by the load below.
        stored.put("timestamp", stored.getLong("timestamp") - 25 * 3600000L);
        Files.write(file.toPath(), stored.toString().getBytes("UTF-8"));

        run(load(86400000L));

        // Index 1 because the save's broadcast sits at index 0.
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", actions()[1]);
        assertEquals("STALE", received.get(1).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelWinsOverALoadedPlaylist()
    {
        save();
        // The service is created but the LOAD (maximum age 0) is not handled yet; the CANCEL goes
        // straight to onStartCommand while the LOAD waits.
        IntentServiceController<Audio437287_PlaylistManager> manager =
                Robolectric.buildIntentService(Audio437287_PlaylistManager.class, load(0L)).create();
        manager.get().onStartCommand(intent("CANCEL"), 0, 1);

        manager.handleIntent();
        ShadowLooper.idleMainLooper();

        // After the save, only an ERROR with CANCELLED_LOADING follows; no PLAYLIST_LOADED is
        // sent.
        assertArrayEquals(new String[] {"broadcast.PLAYLIST_SAVED", "broadcast.ERROR"}, actions());
        assertEquals("CANCELLED_LOADING", received.get(1).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aCancelBeforeExpandingIsReportedOnce()
    {
        // This template has only an id, and the EXPAND intent carries only the files array; the
        // cancel reaches the service before it is handled.
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
        template.playlistId = ID;
        Audio437287_PlaylistManager.setCurrentPlaylist(template.build());
        Intent expand = intent("EXPAND");
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio437287_track_files);
        IntentServiceController<Audio437287_PlaylistManager> manager =
                Robolectric.buildIntentService(Audio437287_PlaylistManager.class, expand).create();
        manager.get().onStartCommand(intent("CANCEL"), 0, 1);

        manager.handleIntent();
        ShadowLooper.idleMainLooper();

        // Exactly one ERROR broadcast, so the cancel is not reported twice, and the stored status
        // ends as CANCELLED_EXPANDING.
        assertArrayEquals(new String[] {"broadcast.ERROR"}, actions());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio437287_PlaylistManager.getStatus(app));
    }
}
