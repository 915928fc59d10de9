package com.bralara.lagu.malaysia.lengkap;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import com.android.internal.view.menu.ContextMenuBuilder;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The branch this screen has and Audio437287 lacks; its other jobs run in ScreenTest. */
@RunWith(RobolectricTestRunner.class)
public class Audio437332Test {
    private final ServiceRunner runner = new ServiceRunner();

    @After
    public void tearDown() {
        runner.close();
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedOnlyClosesTheProgress() {
        runner.allowBind(AudioService.class, "com.bralara.lagu.malaysia.lengkap.audio.action.START");
        runner.allowBind(AudioCacheService.class, "com.bralara.lagu.malaysia.lengkap.AudioCache.action.START");
        Audio437332 a = Robolectric.buildActivity(Audio437332.class).setup().get();
        runner.run();
        ((PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter()).getItem(0).uri = "missing.wav";

        a.onContextItemSelected(new ContextMenuBuilder(a).add(6, 0, 0, "info"));
        runner.run();
        // The progress dialog is removed and no info dialog is made.
        assertNull(shadowOf(a).getDialogById(3));
        assertNull(shadowOf(a).getDialogById(2));
    }
}
