package com.bralara.lagu.malaysia.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import com.android.internal.view.menu.ContextMenuBuilder;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio437352 reports an asset whose info cannot be read in a toast and closes the progress
 * dialog, where Audio437287 shows the info dialog without tags.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio437352Test {
    private final ServiceRunner runner = new ServiceRunner();
    private ActivityController<Audio437352> controller;

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        runner.close();
    }

    @Test
    public void unreadableAssetEndsInAToast() {
        runner.allowBind(AudioService.class, "com.bralara.lagu.malaysia.lengkap.audio.action.START");
        runner.allowBind(AudioCacheService.class, "com.bralara.lagu.malaysia.lengkap.AudioCache.action.START");
        controller = Robolectric.buildActivity(Audio437352.class).setup();
        runner.run();
        Activity a = controller.get();
        RecyclerView list = a.findViewById(R.id.recycler);
        ((PlaylistAdapter) list.getAdapter()).getItem(0).uri = "missing.wav";
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        list.findViewHolderForAdapterPosition(0).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == 6) {
                a.onContextItemSelected(item);
            }
        }
        runner.run();
        assertEquals(a.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getDialogById(3));
    }
}
