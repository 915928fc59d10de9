package com.bralara.lagu.malaysia.lengkap;

import static org.junit.Assert.assertEquals;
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
public class Audio437443Test {
    private final ServiceRunner runner = new ServiceRunner();

    @After
    public void tearDown() {
        runner.close();
    }

    @Test
    public void progressWithoutATrackSaysNoInfoWasFound() {
        runner.allowBind(AudioService.class, "com.bralara.lagu.malaysia.lengkap.audio.action.START");
        runner.allowBind(AudioCacheService.class, "com.bralara.lagu.malaysia.lengkap.AudioCache.action.START");
        Audio437443 a = Robolectric.buildActivity(Audio437443.class).setup().get();
        runner.run();
        a.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.no_info_found), ShadowToast.getTextOfLatestToast());
    }
}
