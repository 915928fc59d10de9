package com.bralara.lagu.malaysia.lengkap;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The screens whose track info, for an asset that cannot be opened, only closes the progress
 * dialog, where Audio437287 shows the info dialog without tags.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class UnopenedAssetTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Audio437355.class},
                {Audio437358.class},
        });
    }

    private final Class<? extends Activity> screen;
    private final ServiceRunner runner = new ServiceRunner();
    private ActivityController<? extends Activity> controller;

    public UnopenedAssetTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        runner.close();
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedOnlyClosesTheProgress() {
        runner.allowBind(AudioService.class, "com.bralara.lagu.malaysia.lengkap.audio.action.START");
        runner.allowBind(AudioCacheService.class, "com.bralara.lagu.malaysia.lengkap.AudioCache.action.START");
        controller = Robolectric.buildActivity(screen).setup();
        runner.run();
        Activity a = controller.get();
        ((PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter()).getItem(0).uri = "missing.wav";

        a.onContextItemSelected(new ContextMenuBuilder(a).add(6, 0, 0, "info"));
        runner.run();
        assertNull(shadowOf(a).getDialogById(3));
        assertNull(shadowOf(a).getDialogById(2));
    }
}
