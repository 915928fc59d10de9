/*
 * Runs AudioService on Robolectric's fake media player with three tracks, one asset and two URLs,
 * each 1000 ms long with a 100 ms preparation delay. Each state and error broadcast is logged in
 * events. A test hands a playlist to the service as the screens do, sends an action intent, runs
 * the service work, then advances the main looper so the fake player prepares and plays. The tests
 * check the broadcast order, the notification's target screen, pause, resume and stop, skipping,
 * what each repeat mode does at track end, an unplayable track, and a play intent whose playlist
 * must be loaded first.
 */
package com.bralara.lagu.malaysia.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.bralara.lagu.malaysia.lengkap.";
    private static final String SECOND = "http://localhost/track2.mp3";
    private static final String THIRD = "http://localhost/track3.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /** State names from STATE_CHANGED, and "ERROR". */
    private final List<String> events = new ArrayList<>();
    private final ServiceRunner runner = new ServiceRunner();
    private AudioService service;

    @Before
    public void setUp() {
        // Every asset file descriptor stands for the one bundled track.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        for (String source : new String[] {"asset", SECOND, THIRD}) {
            // 1000 ms of play after a 100 ms preparation delay; the tests' idle steps are sized by
            // these two numbers.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new MediaInfo(1000, 100));
        }
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(P + "extra.STATE");
                // Error broadcasts carry no state extra, so they are logged as "ERROR".
                events.add(state != null ? state : "ERROR");
            }
        }, filter);
        service = runner.get(AudioService.class);
        // Clears the static playlist so one test's playlist does not carry into the next.
        AudioService.loadedPlaylist = null;
    }

    @After
    public void tearDown() {
        runner.close();
        DataSource.reset();
    }

    private Playlist playlist(String firstTrack) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // The storage key and id match the Audio437287 screen, whose class name the notification
        // opens.
        expander.storageKey = "Audio437287/playlist_862328_245788_437287";
        expander.playlistId = P + "Audio437287";
        // The first track is an asset and the other two are URLs; the titles give the now-playing
        // text.
        return expander.expand(new String[] {firstTrack, SECOND, THIRD}, new String[] {"One", "Two", "Three"},
                new String[] {"", "", ""}, new String[] {"asset", "url", "url"}).build();
    }

    /** Hands the playlist over as the screens do. */
    private Playlist handOver(Playlist playlist) {
        service.setPlaylist(playlist);
        // Same order as the screens: playlist, start index, then autoplay off, so nothing plays
        // until an action arrives.
        service.startIndex = 0;
        service.setAutoPlay(false);
        return playlist;
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative index means the intent carries no track index.
        if (trackIndex >= 0) intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        app.startService(intent);
        runner.run();
        // 100 ms covers the fake player's preparation delay, so a play action gets as far as
        // Playing.
        idle(100);
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsAnAssetTrackInTheForegroundWithANotificationBackToItsScreen() {
        Playlist playlist = handOver(playlist("track1.wav"));
        send(service.getPlayAction(), 0);

        assertEquals(Arrays.asList("Preparing", "Playing"), events);
        assertTrue(service.isPlaying());
        assertEquals("One", service.getNowPlayingText());
        Intent screen = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        // The notification opens the playlist's own screen, flagged as coming from the
        // notification and carrying track index 0.
        assertEquals(playlist.id, screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("fromNotification", false));
        assertEquals(0, screen.getIntExtra("AutoPlayTrack", -1));
    }

    @Test
    public void pausesResumesAndStops() {
        Playlist playlist = handOver(playlist("track1.wav"));
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        assertEquals(AudioService.PlaybackState.Paused, playlist.playbackState);
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        send(service.getStopAction(), -1);

        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), events);
        assertTrue(service.isStopped());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void skipsAndAdvancesOnCompletionByRepeatMode() {
        Playlist playlist = handOver(playlist("track1.wav"));
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        assertEquals(SECOND, service.getCurrentItem().uri);
        send(service.getPrevAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        events.clear();
        // 1000 ms ends the track and the next 100 ms covers preparing again; with ONE_TRACK index
        // 0 plays once more.
        idle(1000);
        idle(100);
        assertEquals(Arrays.asList("Preparing", "Playing"), events);
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        idle(1000);
        idle(100);
        // ALL_TRACKS wraps from the last index, 2, back to 0.
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 2);
        idle(1000);
        // With OFF, the end of the last track stops playback instead of wrapping.
        assertTrue(service.isStopped());
    }

    @Test
    public void anUnplayableTrackStopsWithAnError() {
        handOver(playlist("missing.wav"));
        send(service.getPlayAction(), 0);

        // The error broadcast comes after Stopped.
        assertEquals(Arrays.asList("Preparing", "Stopped", "ERROR"), events);
        assertTrue(service.isStopped());
    }

    @Test
    public void playIntentForAPlaylistNoLongerHeldLoadsItFirst() throws Exception {
        Playlist saved = playlist("track1.wav");
        // Saves the playlist to the file the load intent names, so the service can read it back.
        new Playlist.PlaylistLoader(saved).save(app, "Audio437287_playlist.json");
        Intent load = Audio437287_PlaylistManager.createLoadIntent(app, "Audio437287_playlist.json");
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 2);
        play.putExtra(P + "extra.PLAYLIST_ID", saved.id);
        play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio437287_PlaylistManager.getActionPrefix());
        // The service holds no playlist yet; this pending intent lets it load the playlist whose
        // id the play intent names, then play index 2.
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        app.startService(play);
        runner.run();
        idle(100);

        assertEquals(saved.id, service.getPlaylist().id);
        // Index 2 is THIRD.
        assertEquals(THIRD, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }
}
