package com.bralara.lagu.malaysia.lengkap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * The screens whose progress dialog, prepared with no track pending (as after a restart), gives
 * way to a toast saying the info could not be had. Audio437287 only closes the dialog.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoToastTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Audio437288.class},
                {Audio437291.class},
                {Audio437293.class},
                {Audio437302.class},
                {Audio437352.class},
                {Audio437354.class},
                {Audio437357.class},
                {Audio437308.class},
                {Audio437312.class},
                {Audio437319.class},
                {Audio437314.class},
                {Audio437395.class},
        });
    }

    private final Class<? extends Activity> screen;
    private final ServiceRunner runner = new ServiceRunner();

    public TrackInfoToastTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @After
    public void tearDown() {
        runner.close();
    }

    @Test
    public void progressWithoutATrackEndsInAToast() {
        runner.allowBind(AudioService.class, "com.bralara.lagu.malaysia.lengkap.audio.action.START");
        runner.allowBind(AudioCacheService.class, "com.bralara.lagu.malaysia.lengkap.AudioCache.action.START");
        Activity a = Robolectric.buildActivity(screen).setup().get();
        runner.run();
        a.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
