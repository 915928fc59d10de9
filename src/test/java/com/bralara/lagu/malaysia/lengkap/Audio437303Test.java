package com.bralara.lagu.malaysia.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.view.MenuItem;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.IOException;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** What Audio437303 does that Audio437287 does not: an asset it cannot open gets an error message. */
@RunWith(RobolectricTestRunner.class)
public class Audio437303Test {
    private static final String P = "com.bralara.lagu.malaysia.lengkap";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceRunner runner = new ServiceRunner();
    private ActivityController<Audio437303> controller;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        runner.allowBind(AudioService.class, P + ".audio.action.START");
        runner.allowBind(AudioCacheService.class, P + ".AudioCache.action.START");
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        runner.close();
    }

    private Audio437303 start() {
        controller = Robolectric.buildActivity(Audio437303.class).setup();
        runner.run();
        return controller.get();
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedIsAnErrorMessage() throws IOException {
        // The first start saves the expanded list; the asset is then made to point at no file.
        start();
        controller.pause().stop().destroy();
        runner.run();
        int asset = Arrays.asList(app.getResources().getStringArray(R.array.Audio437303_track_types)).indexOf("asset");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "Audio437303_playlist.json");
        Playlist playlist = loader.toPlaylist(app);
        playlist.getItem(asset).uri = "missing.mp3";
        new Playlist.PlaylistLoader(playlist).save(app, "Audio437303_playlist.json");
        Audio437303 a = start();

        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        a.onCreateItemContextMenu(menu, asset);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == 6) {
                a.onContextItemSelected(item);
            }
        }
        runner.run();

        Dialog message = ShadowDialog.getLatestDialog();
        String title = app.getResources().getStringArray(R.array.Audio437303_track_titles)[asset];
        assertEquals(a.getString(R.string.could_not_get_info_on_invalid_track, title),
                ((TextView) message.findViewById(android.R.id.message)).getText().toString());
        // The progress dialog gave way to the message.
        assertNull(shadowOf(a).getDialogById(3));
    }
}
