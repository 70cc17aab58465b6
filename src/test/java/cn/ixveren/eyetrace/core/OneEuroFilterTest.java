/*
 * Checks OneEuroFilter at 30 Hz: a first sample passes through, alternating jitter is damped, a
 * steady value is reached, and a non-zero second argument lets fast changes through sooner.
 */
package cn.ixveren.eyetrace.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OneEuroFilterTest {
    @Test
    public void smoothsJitterAndFollowsASteadyValue() {
        OneEuroFilter filter = new OneEuroFilter(1.6, 0.02);
        assertEquals(10.0, filter.filter(10.0, 1.0 / 30), 0.0);
        double swing = 0;
        for (int i = 0; i < 30; i++) {
            // The input alternates between 12 and 8, a swing of ±2 around 10.
            double out = filter.filter(i % 2 == 0 ? 12.0 : 8.0, 1.0 / 30);
            swing = Math.max(swing, Math.abs(out - 10.0));
        }
        assertTrue("jitter of +-2 is damped", swing < 1.0);
        double out = 0;
        for (int i = 0; i < 60; i++) out = filter.filter(20.0, 1.0 / 30);
        assertEquals(20.0, out, 0.01);
        OneEuroFilter fast = new OneEuroFilter(1.6, 0.02);
        fast.filter(0, 1.0 / 30);
        OneEuroFilter slow = new OneEuroFilter(1.6, 0.0);
        slow.filter(0, 1.0 / 30);
        // Both filters start at 0 and jump to 100. Only the one with a non-zero second argument
        // raises its cutoff with speed, so it moves further.
        assertTrue("speed raises the cutoff", fast.filter(100, 1.0 / 30) > slow.filter(100, 1.0 / 30));
    }
}
