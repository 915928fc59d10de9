package com.bralara.lagu.malaysia.lengkap;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import com.android.internal.view.menu.ContextMenuBuilder;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The branch this screen has and Audio437287 lacks; its other jobs run in ScreenTest. */
@RunWith(RobolectricTestRunner.class)
public class Audio437315Test {
    private final ServiceRunner runner = new ServiceRunner();

    @After
    public void tearDown() {
        runner.close();
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedSaysSo() {
        runner.allowBind(AudioService.class, "com.bralara.lagu.malaysia.lengkap.audio.action.START");
        runner.allowBind(AudioCacheService.class, "com.bralara.lagu.malaysia.lengkap.AudioCache.action.START");
        Audio437315 a = Robolectric.buildActivity(Audio437315.class).setup().get();
        runner.run();
        ((PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter()).getItem(0).uri = "missing.wav";

        a.onContextItemSelected(new ContextMenuBuilder(a).add(6, 0, 0, "info"));
        runner.run();
        assertEquals(a.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }
}
