package com.bralara.lagu.malaysia.lengkap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import com.android.internal.view.menu.ContextMenuBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The branches this screen has and Audio437287 lacks; its other jobs run in ScreenTest. */
@RunWith(RobolectricTestRunner.class)
public class Audio437415Test {
    private final ServiceRunner runner = new ServiceRunner();
    private ActivityController<Audio437415> controller;
    private Audio437415 a;

    @Before
    public void setUp() {
        runner.allowBind(AudioService.class, "com.bralara.lagu.malaysia.lengkap.audio.action.START");
        runner.allowBind(AudioCacheService.class, "com.bralara.lagu.malaysia.lengkap.AudioCache.action.START");
        controller = Robolectric.buildActivity(Audio437415.class).setup();
        runner.run();
        a = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        runner.close();
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedNamesTheTrack() {
        AudioItem item = ((PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter()).getItem(0);
        item.uri = "missing.wav";

        a.onContextItemSelected(new ContextMenuBuilder(a).add(6, 0, 0, "info"));
        runner.run();
        assertEquals(a.getString(R.string.unable_to_fetch_file_based_track_info, item.title), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void progressWithoutATrackEndsInAToast() {
        a.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.unable_to_fetch_track_info, ""), ShadowToast.getTextOfLatestToast());
    }
}
