package com.bralara.lagu.malaysia.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The branch this screen has and Audio437287 lacks; its other jobs run in ScreenTest. */
@RunWith(RobolectricTestRunner.class)
public class Audio437403Test {
    private final ServiceRunner runner = new ServiceRunner();

    @After
    public void tearDown() {
        runner.close();
    }

    @Test
    public void progressWithoutATrackSaysThereIsNoUrl() {
        runner.allowBind(AudioService.class, "com.bralara.lagu.malaysia.lengkap.audio.action.START");
        runner.allowBind(AudioCacheService.class, "com.bralara.lagu.malaysia.lengkap.AudioCache.action.START");
        Audio437403 a = Robolectric.buildActivity(Audio437403.class).setup().get();
        runner.run();
        a.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.track_has_no_url), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getDialogById(3));
    }
}
