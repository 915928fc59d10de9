/*
 * Runs a small AndromoActivity subclass through Robolectric's full activity lifecycle and checks
 * what the base class gives it. The content view must be in place before the subclass's onCreate
 * body runs, and the toolbar must carry the title set there. The swatch callback must come after
 * onCreate with the theme's colorPrimary and a text colour, and the Up item must start the
 * launcher screen. Screen stores what it saw in fields so the tests can assert on them once setup
 * is done.
 */
package com.bralara.lagu.malaysia.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {
    /** Shaped like the playlist screens. */
    public static class Screen extends AndromoActivity {
        /**
         * Static, so one checker serves every Screen instance.
         */
        private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
        Object recyclerInOnCreate;
        boolean created;
        String swatch;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setToolbarTitle(R.string.Audio437287_activity_title);
            // Read here to prove the layout was set before this point; a null would mean
            // setContentView ran too late.
            recyclerInOnCreate = findViewById(R.id.recycler);
            created = true;
        }

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        protected void onToolbarSwatchReady(int primaryColor, int textColor) {
            // Keeps created as text, so the assertion also shows this callback came only after
            // onCreate had finished.
            swatch = created + " " + primaryColor + " " + textColor;
        }

        @Override
        public String[] getParentClassNamesArray() {
            return getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected boolean isParentReachable() {
            return parentChecker.isReachable(this, "material");
        }

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "Audio";
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return getString(R.string.Audio437287_activity_title);
        }

        @Override
        protected boolean getHandleCustomWindowColor() {
            return false;
        }

        @Override
        protected boolean isDetailActivity() {
            return false;
        }
    }

    @Test
    public void screenGetsContentViewToolbarTitleAndSwatchAfterOnCreate() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();

        assertNotNull(screen.recyclerInOnCreate);
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        assertEquals(screen.getString(R.string.Audio437287_activity_title), toolbar.getTitle().toString());
        // -1 is Color.WHITE as an int, the colour ThemeUtils.getTextColor picks when the primary
        // colour's luminance is 0.5 or less.
        assertEquals("true " + ThemeUtils.resolveColor(screen, R.attr.colorPrimary) + " -1", screen.swatch);
    }

    @Test
    public void upOpensTheLauncher() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();

        // android.R.id.home is the id a toolbar's Up button sends.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));

        Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
        // Up starts MainActivity; the test reads it from the queue of started activities.
        assertEquals("com.bralara.lagu.malaysia.lengkap.MainActivity", next.getComponent().getClassName());
    }
}
