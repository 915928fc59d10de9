/*
 * Checks TimeFormatter's m:ss text and that BlinkTimer runs its task on the main looper until it
 * is stopped.
 */
package com.bralara.lagu.malaysia.lengkap;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    @Test
    public void timeFormatterWritesMinutesAndSeconds() {
        assertEquals("0:00", TimeFormatter.format(0));
        // Milliseconds are cut off, not rounded: 65999 is 65 seconds, which gives "1:05".
        assertEquals("1:05", TimeFormatter.format(65999));
        // Minutes do not roll over into hours: 3725 seconds gives "62:05".
        assertEquals("62:05", TimeFormatter.format(3725000));
    }

    @Test
    public void blinkTimerTicksUntilStopped() {
        final int[] ticks = {0};
        BlinkTimer timer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                ticks[0]++;
            }
        });
        timer.start();
        // start is called twice on purpose; the count must still be 2 after one second.
        timer.start();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(2, ticks[0]);

        timer.stop();
        // After stop no more ticks come, however long the looper runs.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals(2, ticks[0]);
    }
}
