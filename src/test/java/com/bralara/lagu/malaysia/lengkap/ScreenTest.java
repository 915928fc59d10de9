/*
 * Runs each playlist screen named in screens() through Robolectric end to end. The test builds the
 * activity by class name, lets the runner carry out the audio and cache services the screen starts
 * or binds, and checks rows, player state, dialogs, toasts and files. A loopback HTTP server
 * answers remote-track and statistics requests. The screen is pointed at that server by rewriting
 * its saved playlist file and starting it again. Every action helper calls runner.run() after
 * acting, so the services have handled what the screen sent before any assertion. Tests look up
 * asset, url and stream rows by type, so each screen's arrays need at least one of each.
 */
package com.bralara.lagu.malaysia.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Every job of a playlist screen, run through the real screen, playlist manager and services,
 * the screen started as the launcher starts it. Remote tracks are served from this machine.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
    /** The screens in the build, one line each. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each name creates one test instance. The name must be a class in package P and also the
        // prefix of that screen's arrays, so Audio437287 gives R.array.Audio437287_track_titles.
        return Arrays.asList(new Object[][] {
                {"Audio437287"},
                {"Audio437288"},
                {"Audio437291"},
                {"Audio437293"},
                {"Audio437296"},
                {"Audio437297"},
                {"Audio437299"},
                {"Audio437300"},
                {"Audio437302"},
                {"Audio437303"},
                {"Audio437308"},
                {"Audio437312"},
                {"Audio437314"},
                {"Audio437315"},
                {"Audio437319"},
                {"Audio437322"},
                {"Audio437327"},
                {"Audio437329"},
                {"Audio437332"},
                {"Audio437334"},
                {"Audio437338"},
                {"Audio437352"},
                {"Audio437354"},
                {"Audio437355"},
                {"Audio437357"},
                {"Audio437358"},
                {"Audio437385"},
                {"Audio437390"},
                {"Audio437392"},
                {"Audio437395"},
                {"Audio437400"},
                {"Audio437402"},
                {"Audio437403"},
                {"Audio437406"},
                {"Audio437407"},
                {"Audio437413"},
                {"Audio437415"},
                {"Audio437420"},
                {"Audio437422"},
                {"Audio437431"},
                {"Audio437443"},
                {"Audio437446"},
                {"Audio437447"},
        });
    }

    /**
     * Body served for every path except the statistics page; a downloaded cache file must equal
     * these bytes exactly.
     */
    private static final byte[] SONG = "not really an mp3".getBytes();
    private static final String P = "com.bralara.lagu.malaysia.lengkap";

    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceRunner runner = new ServiceRunner();
    private ActivityController<? extends Activity> controller;
    private HttpServer server;
    /**
     * Reply served for /7.html. The info-dialog test expects its last field, Some Song, to be
     * appended to the stream title; a test may replace it before starting the screen.
     */
    private String statsPage = "12,1,40,100,9,128,Some Song";
    /**
     * Counts statistics requests, so a test can show that a failed fetch is not repeated.
     */
    private int statsRequests;
    /**
     * Shadow of the most recently created MediaPlayer, used to check which data source was played.
     */
    private ShadowMediaPlayer lastPlayer;
    private String[] titles;
    private List<String> types;

    public ScreenTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws IOException {
        // AsyncTasks run at once on the calling thread, so their results are in place when each
        // helper returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source plays for a minute and is prepared at once; the last player made is kept.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
        // The cache registry is static and would carry records over from the previous test.
        AudioCacheService.registerMap("audio_cache.dat", null);
        // Port 0 lets the system choose a free loopback port; startOnLocalServer reads it back
        // through getAddress().
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Only the exact path /7.html counts as a statistics request; every other path gets
            // the song bytes as audio.
            boolean stats = exchange.getRequestURI().getPath().equals("/7.html");
            byte[] body = stats ? statsPage.getBytes("UTF-8") : SONG;
            statsRequests += stats ? 1 : 0;
            exchange.getResponseHeaders().set("Content-Type", stats ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The runner is told which service answers each start action; the last test sets these
        // again after a simulated process end.
        runner.allowBind(AudioService.class, P + ".audio.action.START");
        runner.allowBind(AudioCacheService.class, P + ".AudioCache.action.START");
        // Expected titles and types come from the screen's own arrays, indexed the same way as the
        // list rows.
        titles = app.getResources().getStringArray(array("_track_titles"));
        types = Arrays.asList(app.getResources().getStringArray(array("_track_types")));
    }

    @After
    public void tearDown() {
        // controller is null after close(), so only a screen that is still open is torn down here.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        runner.close();
        server.stop(0);
    }

    private int array(String suffix) {
        // getIdentifier returns 0 when the screen has no array with that suffix, and the resource
        // lookup that follows then fails.
        return app.getResources().getIdentifier(screen + suffix, "array", P);
    }

    /** Starts the screen as the launcher does and runs what it starts. */
    private Activity start() {
        // An intent without extras; open() fills in the component.
        return start(new Intent());
    }

    /** Starts the screen with the intent's extras, as the notification does, and runs what it starts. */
    private Activity start(Intent intent) {
        open(intent);
        runner.run();
        return controller.get();
    }

    private void open(Intent intent) {
        open(intent, null);
    }

    /** With a saved state, the screen is created again as after a turn of the device. */
    private void open(Intent intent, Bundle state) {
        try {
            // The screen class is found by name in package P, and the intent's component is set to
            // that class before the activity is built.
            controller = Robolectric.buildActivity(Class.forName(P + "." + screen).asSubclass(Activity.class),
                    intent.setClassName(app, P + "." + screen));
            // setup(state) passes the bundle as saved instance state, as when the screen is
            // recreated.
            controller = state == null ? controller.setup() : controller.setup(state);
        } catch (ClassNotFoundException e) {
            // A name in screens() that has no class fails the test as an assertion.
            throw new AssertionError(e);
        }
    }

    private void close() {
        // Nulling controller stops tearDown from destroying the screen a second time; runner.run()
        // then lets the services handle what the closing screen sent.
        controller.pause().stop().destroy();
        controller = null;
        runner.run();
    }

    /**
     * Closes the screen (started first if need be), puts its saved playlist through change, then
     * starts the screen again, which loads it.
     */
    private Activity startWithSavedPlaylist(PlaylistChange change) throws IOException {
        // A first start expands the arrays and writes the playlist file that is read next.
        if (controller == null) {
            start();
        }
        // The screen is closed before its file is edited, and started again afterwards so the new
        // instance loads the changed file.
        close();
        String file = screen + "_playlist.json";
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, file);
        Playlist playlist = loader.toPlaylist(app);
        change.apply(playlist);
        // Writes to the same name the screen uses, screen + "_playlist.json", through a loader
        // made from the changed playlist.
        new Playlist.PlaylistLoader(playlist).save(app, file);
        return start();
    }

    interface PlaylistChange {
        void apply(Playlist playlist);
    }

    /** The remote tracks are served by the local server. */
    private Activity startOnLocalServer() throws IOException {
        return startWithSavedPlaylist(playlist -> {
            for (int i = 0; i < playlist.size(); i++) {
                AudioItem item = playlist.getItem(i);
                // Assets stay as they are. Any other item keeps only its path, with scheme, host
                // and port replaced by the loopback server's, so the same path is served locally.
                if (!item.isAsset()) {
                    item.uri = "http://127.0.0.1:" + server.getAddress().getPort() + Uri.parse(item.uri).getPath();
                }
            }
        });
    }

    private View row(Activity a, int position) {
        RecyclerView list = a.findViewById(R.id.recycler);
        // The list is measured and laid out at 480 by 4000 pixels so view holders exist.
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, which
        // would throw on the next call.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private int rows(Activity a) {
        return ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    /** Long-presses the row and picks the entry of the menu group, as a user does. */
    private void pick(Activity a, int position, int group) {
        // createContextMenu fills the builder through the row's context-menu listener. The first
        // entry in the group is handed to the activity, as a user's choice would be.
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        row(a, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                a.onContextItemSelected(item);
                runner.run();
                return;
            }
        }
        // Reached only when no entry in the menu has that group id.
        fail("no menu entry of group " + group);
    }

    private void click(Activity a, int id) {
        a.findViewById(id).performClick();
        runner.run();
    }

    private void menu(Activity a, int id) {
        shadowOf(a).clickMenuItem(id);
        runner.run();
    }

    private AudioService player() {
        // The audio service instance the runner holds, so tests can ask the player about its state
        // directly.
        return runner.get(AudioService.class);
    }

    @Test
    public void listIsExpandedFromTheArraysSavedAndLoadedLater() throws IOException {
        Activity a = start();
        // A first start expands the arrays into one row per title and writes the playlist file.
        assertEquals(titles.length, rows(a));
        assertEquals(titles[0], text(row(a, 0), R.id.row_title));
        assertTrue(app.getFileStreamPath(screen + "_playlist.json").exists());

        // The edited title shows after the restart, so the second start loaded the file instead of
        // expanding the arrays again.
        a = startWithSavedPlaylist(playlist -> playlist.getItem(0).title = "Saved title");
        assertEquals("Saved title", text(row(a, 0), R.id.row_title));
    }

    @Test
    public void refreshRebuildsTheListFromTheArrays() throws IOException {
        Activity a = startWithSavedPlaylist(playlist -> playlist.getItem(0).title = "Saved title");
        // Refresh drops the saved title and rebuilds row 0 from the arrays.
        menu(a, R.id.refresh);
        assertEquals(titles[0], text(row(a, 0), R.id.row_title));
    }

    @Test
    public void tappedTrackPlays() {
        Activity a = start();
        row(a, 1).performClick();
        runner.run();
        assertTrue(player().isPlaying());
        assertEquals(titles[1], player().getCurrentItem().title);
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        // Only the playing row shows its indicator.
        assertEquals(View.VISIBLE, row(a, 1).findViewById(R.id.row_indicator).getVisibility());
        assertEquals(View.INVISIBLE, row(a, 0).findViewById(R.id.row_indicator).getVisibility());
    }

    @Test
    public void turningTheScreenDoesNotReplayTheTrackTheNotificationOpenedItWith() {
        // AutoPlayTrack 0 plays the first track at start. After the stop, recreation must not act
        // on that extra again, so playback stays off.
        start(new Intent().putExtra("AutoPlayTrack", 0));
        assertTrue(player().isPlaying());
        menu(controller.get(), R.id.stop);
        controller.recreate();
        runner.run();
        assertFalse(player().isPlaying());
    }

    @Test
    public void rowMenuPlaysPausesRewindsAndStopsItsTrack() {
        Activity a = start();
        // Each pick on row 1 is checked by the player state it must leave behind: playing the
        // row's track, paused, playing again, back at position 0, then stopped.
        pick(a, 1, 15);
        assertTrue(player().isPlaying());
        assertEquals(titles[1], player().getCurrentItem().title);
        pick(a, 1, 16);
        assertTrue(player().isPaused());
        pick(a, 1, 15);
        assertTrue(player().isPlaying());
        // Seeks to 1000 ms first, so the return to 0 after the next pick can be seen.
        player().seekTo(1000);
        pick(a, 1, 18);
        assertEquals(0, player().getPosition());
        pick(a, 1, 17);
        assertFalse(player().isPlaying());
    }

    @Test
    public void controlsPlayPauseSkipSeekAndStop() {
        Activity a = start();
        click(a, R.id.play);
        assertTrue(player().isPlaying());
        assertEquals(titles[0], player().getCurrentItem().title);
        click(a, R.id.pause);
        assertTrue(player().isPaused());
        click(a, R.id.play);
        click(a, R.id.next);
        assertEquals(titles[1], player().getCurrentItem().title);
        click(a, R.id.prev);
        assertEquals(titles[0], player().getCurrentItem().title);

        SeekBar bar = a.findViewById(R.id.seekbar);
        // Calls the bar's listener as a user drag does, with fromUser true; progress 1000 becomes
        // player position 1000.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1000, true);
        runner.run();
        assertEquals(1000, player().getPosition());

        menu(a, R.id.stop);
        assertFalse(player().isPlaying());
        // After the stop, the play button is visible again.
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAndTheIndicators() {
        Activity a = start();
        menu(a, R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getPlaylist().shuffleMode);
        // A tap on the shuffle indicator turns shuffle back off and shows a toast saying so.
        click(a, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getPlaylist().shuffleMode);
        assertEquals(a.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());

        menu(a, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        // Each tap on the repeat indicator moves one step: ALL_TRACKS to OFF, then OFF to
        // ONE_TRACK.
        click(a, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, player().getRepeatMode());
        click(a, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());

        // After a restart, the playlist the player holds still has ONE_TRACK, so the repeat mode
        // is kept with the playlist.
        close();
        start();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getPlaylist().repeatMode);
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        Activity a = start();
        // Nothing has been played yet, so there is no current track to go to.
        menu(a, R.id.goto_current_track);
        assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheTrack() {
        Activity a = start();
        menu(a, R.id.share);
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // Nothing has been played, so the share text names the first track.
        assertEquals(a.getString(R.string.listening_to, titles[0]), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The info dialog's view. */
    private View trackInfo() {
        // Root of the latest dialog's views, reached through its title field.
        return ShadowDialog.getLatestDialog().findViewById(R.id.title_text).getRootView();
    }

    @Test
    public void trackInfoOfAnAsset() {
        Activity a = start();
        // indexOf finds the first asset row; it is -1 for a screen with no asset track.
        int asset = types.indexOf("asset");
        pick(a, asset, 6);
        assertEquals(titles[asset], text(trackInfo(), R.id.title_text));
        assertEquals(app.getResources().getStringArray(array("_track_descriptions"))[asset], text(trackInfo(), R.id.description_text));
    }

    @Test
    public void trackInfoBeingReadSurvivesTurningTheScreen() {
        Activity a = start();
        // The reading is still running when the screen turns.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        pick(a, types.indexOf("asset"), 6);
        // Restored at once, so only this one reading is held back.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // Android keeps the showing progress dialog for the new screen; Robolectric's showDialog doesn't.
        int id = shadowOf(a).getLastShownDialogId();
        Bundle dialogs = new Bundle();
        // These are the keys Activity uses to restore managed dialogs: the id list, one bundle per
        // dialog id, and the outer bundle that holds them.
        dialogs.putIntArray("android:savedDialogIds", new int[] {id});
        dialogs.putBundle("android:dialog_" + id, shadowOf(a).getDialogById(id).onSaveInstanceState());
        state.putBundle("android:savedDialogs", dialogs);
        close();
        open(new Intent(), state);
        runner.run();
        // The screen rebuilt from the saved state, with the pending dialog carried over, still
        // lists every row.
        assertEquals(titles.length, rows(controller.get()));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsServerStatistics() throws IOException {
        Activity a = startOnLocalServer();
        int stream = types.indexOf("stream");
        pick(a, stream, 6);
        // The last field of the statistics reply is added to the title after a blank line, and the
        // status line begins with the online text.
        assertEquals(titles[stream] + "\n\nSome Song", text(trackInfo(), R.id.title_text));
        assertTrue(text(trackInfo(), R.id.shoutcast_text).startsWith(a.getString(R.string.metadata_status_online)));
    }

    @Test
    public void aStreamWhoseStatisticsFailIsNotAskedAgain() throws IOException {
        // Set before the start, so the only statistics reply the screen gets is this unusable
        // page.
        statsPage = "Invalid resource";
        Activity a = startOnLocalServer();
        int stream = types.indexOf("stream");
        pick(a, stream, 6);
        assertEquals(titles[stream], text(trackInfo(), R.id.title_text));
        pick(a, stream, 6);
        // Two dialogs but one statistics request: after the failed reply the stream is not asked
        // again.
        assertEquals(1, statsRequests);
    }

    @Test
    public void setAsRingtoneNotificationOrAlarmAsksForTheRightsFirst() {
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // Write-settings access starts out refused, so the first ringtone pick must ask for it.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), P, AppOpsManager.MODE_ERRORED);
        Activity a = start();
        int asset = types.indexOf("asset");
        pick(a, asset, 1);
        // Write-settings access first: confirmed, the system screen opens and grants it.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runner.run();
        // The confirmed dialog opens the system write-settings screen for a result; that result is
        // fed back only after access is set to allowed.
        Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), P, AppOpsManager.MODE_ALLOWED);
        shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
        // Then the storage permission.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        runner.run();
        // With both rights granted, the pick leaves a default ringtone set.
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE) != null);

        // With both rights already held, the notification and alarm picks set their defaults
        // without any further prompt being answered.
        pick(a, asset, 2);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_NOTIFICATION) != null);
        pick(a, asset, 3);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void remoteTrackIsDownloadedPlayedFromTheCacheAndDeleted() throws IOException {
        Activity a = startOnLocalServer();
        int remote = types.indexOf("url");
        // The row's URI after the rewrite; the cache is asked for the file path under this key.
        String uri = ((PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter()).getItem(remote).uri;
        // The pick downloads and plays the track; runUntil keeps running the services until
        // playback starts.
        pick(a, remote, 11);
        AudioCacheService cache = runner.get(AudioCacheService.class);
        runner.runUntil(() -> player().isPlaying());
        File cached = new File(cache.getCachePath(uri));
        assertTrue(Arrays.equals(SONG, Files.readAllBytes(cached.toPath())));
        assertEquals(titles[remote], player().getCurrentItem().title);
        // The player was given the cached file, not the remote URI.
        assertEquals(DataSource.toDataSource(cached.getPath()), lastPlayer.getDataSource());
        assertEquals(a.getString(R.string.audio_cached), text(row(a, remote), R.id.row_cache_status));

        pick(a, remote, 19);
        // Deletion may take several runs, so the test waits until the file is gone; the row's
        // cache label then reads empty.
        runner.runUntil(() -> !cached.exists());
        assertEquals("", text(row(a, remote), R.id.row_cache_status));
    }

    @Test
    public void downloadedTrackIsStillLabelledAfterARestart() throws IOException {
        Activity a = startOnLocalServer();
        int remote = types.indexOf("url");
        // This pick only downloads the track, so the test waits for the row's label to say cached.
        pick(a, remote, 12);
        String downloaded = a.getString(R.string.audio_cached);
        runner.runUntil(() -> downloaded.equals(text(row(a, remote), R.id.row_cache_status)));
        close();
        // The process ends: both services stop and the cache registry is gone.
        runner.close();
        AudioCacheService.registerMap("audio_cache.dat", null);
        // Binds are allowed again as in setUp, since the runner was closed.
        runner.allowBind(AudioService.class, P + ".audio.action.START");
        runner.allowBind(AudioCacheService.class, P + ".AudioCache.action.START");
        Activity again = start();
        // The label comes back even though the static registry was reset, so it does not depend on
        // records kept in memory before the restart.
        assertEquals(downloaded, text(row(again, remote), R.id.row_cache_status));
    }
}
