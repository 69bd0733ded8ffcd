/*
 * Checks where the splash screen goes after its delay. The first launch moves to the guide, and a
 * later launch in the same test moves to the main screen. The delay is pinned down by seeing
 * nothing started at 1900 ms and a start at 2000 ms.
 */
package com.dordalio.couplediary2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

public class LaunchTest extends AppTest {

    @Test
    public void splashLeavesAfterTwoSecondsForTheGuideFirstThenTheMainScreen() {
        LaunchActivity first = start(LaunchActivity.class);
        // Nothing has started at 1900 ms; 100 ms later the guide starts. Together these place the
        // switch at 2000 ms.
        idleFor(1900);
        assertNull(shadowOf(first).getNextStartedActivity());
        idleFor(100);
        assertEquals(GuideActivity.class.getName(), nextActivity(first));

        // The second launch runs in the same test, so whatever the first launch recorded leads it
        // to the main screen instead of the guide.
        LaunchActivity later = start(LaunchActivity.class);
        idleFor(2000);
        assertEquals(MainActivity.class.getName(), nextActivity(later));
    }

    /**
     * Returns the class name of the next intent that the activity started. The caller must be sure
     * that one was started, because a missing intent would make the getComponent call fail.
     */
    private static String nextActivity(LaunchActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getComponent().getClassName();
    }
}
