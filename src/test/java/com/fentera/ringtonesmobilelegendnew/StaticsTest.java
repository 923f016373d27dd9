/*
 * Checks the text TimeFormat.format gives for player times in milliseconds, and that Blinker runs
 * its task on the main looper until stopped.
 */
package com.fentera.ringtonesmobilelegendnew;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StaticsTest {

    /**
     * A field, so the anonymous Runnable can increment it.
     */
    private int ticks;

    @Test
    public void formatsPlayerTimes() {
        assertEquals("0:00", TimeFormat.format(-1));
        // 59999 ms is 59.999 s, shown as 0:59, so partial seconds are dropped, not rounded.
        assertEquals("0:59", TimeFormat.format(59999));
        assertEquals("12:05", TimeFormat.format(725000));
        // 3607000 ms is 1 h 0 min 7 s; past an hour the hours appear and minutes get a leading
        // zero.
        assertEquals("1:00:07", TimeFormat.format(3607000));
    }

    @Test
    public void blinksUntilStopped() {
        Blinker blinker = new Blinker(new Runnable() {
            @Override
            public void run() {
                ticks++;
            }
        });
        blinker.start();
        // A second start must not add another schedule: one second of idling gives 3 ticks, not 6.
        blinker.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(3, ticks);

        blinker.stop();
        // After stop, another second of idle time adds no ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(3, ticks);
    }
}
