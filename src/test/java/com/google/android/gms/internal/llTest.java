/*
 * Feeds a throttle SurfaceTexture frames whose timestamps the test sets, then counts how often the
 * listener is called. The anonymous SurfaceTexture reads the shared timestamp field, and each
 * frame idles the main looper so a posted hand-on has run before the count is checked.
 */
package com.google.android.gms.internal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class llTest {
    private long timestamp;
    private int handedOn;

    private void frame(ll throttle, long nanos, le listener) {
        timestamp = nanos;
        throttle.a(new SurfaceTexture(0) {
            @Override
            public long getTimestamp() {
                return timestamp;
            }
        }, listener);
        // Runs work posted to the main looper, so the listener has been called before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void handsOnFramesAtLeastTheFlagsIntervalApart() {
        // The ads SDK's video view creates the throttle; this test plays that part.
        ll throttle = new ll();
        le listener = () -> handedOn++;
        // The flag store gives alp.t's default of 100 ms, so interval is 100,000,000 ns and start
        // is 1,000,000,000 ns.
        long interval = TimeUnit.MILLISECONDS.toNanos(aik.f().a(alp.t));
        long start = 10 * interval;

        frame(throttle, start, listener);
        assertEquals(1, handedOn);
        // One nanosecond short of the interval is expected to be dropped; exactly one interval
        // later passes.
        frame(throttle, start + interval - 1, listener);
        assertEquals(1, handedOn);
        frame(throttle, start + interval, listener);
        assertEquals(2, handedOn);
        // A timestamp before the last passed frame is expected to pass, and one 1 ns after it not.
        frame(throttle, start, listener);
        assertEquals(3, handedOn);
        frame(throttle, start + 1, listener);
        assertEquals(3, handedOn);

        // After the no-argument call, a frame only 2 ns after start is expected to pass.
        throttle.a();
        frame(throttle, start + 2, listener);
        assertEquals(4, handedOn);
        // With a null listener the count is expected to stay at 4, even three intervals on.
        frame(throttle, start + 3 * interval, null);
        assertEquals(4, handedOn);
    }
}
