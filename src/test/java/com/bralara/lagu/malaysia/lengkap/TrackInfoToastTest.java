/*
 * Runs one parameterized test per screen, each paired with the string resource its toast is
 * expected to show. The test binds the audio and cache services with the actions the screens use,
 * sets up the activity, and runs the service starts that setup recorded. It then opens dialog 3
 * with no track pending, idles the looper and compares the latest toast with the expected string.
 */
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
 * way to a toast saying the info could not be had, each with its own words. Audio437287 only
 * closes the dialog.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoToastTest {
    /**
     * The test name is the screen class, so a failure names the screen.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Audio437288.class, R.string.unable_to_get_track_info},
                {Audio437291.class, R.string.unable_to_get_track_info},
                {Audio437293.class, R.string.unable_to_get_track_info},
                {Audio437302.class, R.string.unable_to_get_track_info},
                {Audio437352.class, R.string.unable_to_get_track_info},
                {Audio437354.class, R.string.unable_to_get_track_info},
                {Audio437357.class, R.string.unable_to_get_track_info},
                {Audio437308.class, R.string.unable_to_get_track_info},
                {Audio437312.class, R.string.unable_to_get_track_info},
                {Audio437319.class, R.string.unable_to_get_track_info},
                {Audio437314.class, R.string.unable_to_get_track_info},
                {Audio437395.class, R.string.unable_to_get_track_info},
                {Audio437403.class, R.string.track_has_no_url},
                {Audio437406.class, R.string.error_could_not_get_selected_item},
                {Audio437415.class, R.string.unable_to_fetch_track_info},
                {Audio437431.class, R.string.error_could_not_get_selected_item},
                {Audio437443.class, R.string.no_info_found},
        });
    }

    private final Class<? extends Activity> screen;
    private final int toast;
    /**
     * A fresh runner per parameter row; tearDown closes it so no service outlives the test.
     */
    private final ServiceRunner runner = new ServiceRunner();

    public TrackInfoToastTest(Class<? extends Activity> screen, int toast) {
        this.screen = screen;
        this.toast = toast;
    }

    @After
    public void tearDown() {
        runner.close();
    }

    @Test
    public void progressWithoutATrackEndsInAToast() {
        // allowBind matches by action and class, so these actions must equal the ones in the
        // screens' bind intents or the bind never connects.
        runner.allowBind(AudioService.class, "com.bralara.lagu.malaysia.lengkap.audio.action.START");
        runner.allowBind(AudioCacheService.class, "com.bralara.lagu.malaysia.lengkap.AudioCache.action.START");
        Activity a = Robolectric.buildActivity(screen).setup().get();
        // Delivers the service starts recorded during setup before the dialog is opened.
        runner.run();
        a.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        // The empty argument fills a %s placeholder where the string has one; strings without a
        // placeholder ignore it, so a single comparison fits every row.
        assertEquals(a.getString(toast, ""), ShadowToast.getTextOfLatestToast());
    }
}
