/*
 * Starts the launcher screen under Robolectric and checks three things: its list holds 43 entries,
 * entry 14 carries the Audio437319 screen's title, and clicking that entry starts the Audio437319
 * activity by class name.
 */
package com.bralara.lagu.malaysia.lengkap;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Starts the app's launcher as the host does and prints what it shows. */
    @Test
    public void launcherListsEveryScreenAndOpensTheChosenOne() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView list = activity.getListView();
        assertEquals(43, list.getAdapter().getCount());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println(list.getAdapter().getItem(i));
        }
        assertEquals(activity.getString(R.string.Audio437319_activity_title), list.getAdapter().getItem(14));

        // The click goes through the list's own item-click handling, so the checked intent is the
        // one the activity builds for that position. Position 14 is also where Audio437319 sits in
        // ScreenTest's parameter list.
        Shadows.shadowOf(list).performItemClick(14);
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals("com.bralara.lagu.malaysia.lengkap.Audio437319", started.getComponent().getClassName());
    }
}
