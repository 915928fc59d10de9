package com.bralara.lagu.malaysia.lengkap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The branches this screen has and Audio437287 lacks; its other jobs run in ScreenTest. */
@RunWith(RobolectricTestRunner.class)
public class Audio437431Test {
    private final ServiceRunner runner = new ServiceRunner();
    private ActivityController<Audio437431> controller;
    private Audio437431 a;

    @Before
    public void setUp() {
        runner.allowBind(AudioService.class, "com.bralara.lagu.malaysia.lengkap.audio.action.START");
        runner.allowBind(AudioCacheService.class, "com.bralara.lagu.malaysia.lengkap.AudioCache.action.START");
        controller = Robolectric.buildActivity(Audio437431.class).setup();
        runner.run();
        a = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        runner.close();
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsTheStreamOffline() {
        ((PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter()).getItem(0).uri = "missing.wav";

        a.onContextItemSelected(new ContextMenuBuilder(a).add(6, 0, 0, "info"));
        runner.run();
        TextView status = ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text);
        assertEquals(a.getString(R.string.metadata_status_offline), status.getText().toString());
    }

    @Test
    public void progressWithoutATrackEndsInAToast() {
        a.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }
}
