/*
 * Opens Audio437413 with its audio and cache services allowed to bind, then shows dialog 3 while
 * no track is loaded and checks that the dialog falls back to the no-title text.
 */
package com.bralara.lagu.malaysia.lengkap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The branch this screen has and Audio437287 lacks; its other jobs run in ScreenTest. */
@RunWith(RobolectricTestRunner.class)
public class Audio437413Test {
    private final ServiceRunner runner = new ServiceRunner();

    @After
    public void tearDown() {
        runner.close();
    }

    @Test
    public void progressWithoutATrackGivesWayToAnEmptyInfoDialog() {
        // Binding is allowed only for these actions, which the screen's bind intents carry.
        runner.allowBind(AudioService.class, "com.bralara.lagu.malaysia.lengkap.audio.action.START");
        runner.allowBind(AudioCacheService.class, "com.bralara.lagu.malaysia.lengkap.AudioCache.action.START");
        Audio437413 a = Robolectric.buildActivity(Audio437413.class).setup().get();
        // Delivers the pending service connections, so the screen is bound before the dialog
        // opens.
        runner.run();
        a.showDialog(3);
        // Runs the posted work so the dialog is built and showing before its views are read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
        assertEquals(a.getString(R.string.track_has_no_title), title.getText().toString());
    }
}
