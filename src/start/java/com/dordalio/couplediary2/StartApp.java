/*
 * Walks one first start of the app from end to end and prints what each screen shows. Each next
 * activity is taken from the one that started it, not from a real task stack.
 */
package com.dordalio.couplediary2;

import static com.dordalio.couplediary2.RobolectricHost.follow;
import static com.dordalio.couplediary2.RobolectricHost.screen;
import static com.dordalio.couplediary2.RobolectricHost.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

/**
 * Starts the app as a device would, in Robolectric, against the server replacement: the splash,
 * the guide of a first start, then the main screen once the guide is done. Prints each screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        RobolectricHost.startServer();
        RobolectricHost.prepareDevice("start-device");

        Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        System.out.print(screen(launch));
        // Advances the main looper's clock two seconds so the splash's delayed work runs and it
        // starts the next activity.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);

        Activity guide = follow(launch);
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        System.out.print(screen(guide));

        ViewPager pager = guide.findViewById(R.id.vpGuide);
        // Jumps straight to the guide's last page without animation, where tapping rlView ends the
        // guide.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        guide.findViewById(R.id.rlView).performClick();

        final Activity main = follow(guide);
        // The couple code appears only once the server replacement's answer is handled, so this
        // polls instead of idling for a fixed time.
        waitUntil(() -> main.findViewById(R.id.tvCoupleCode) != null
                && ((TextView) main.findViewById(R.id.tvCoupleCode)).getText().length() > 0);
        System.out.print(screen(main));
    }
}
