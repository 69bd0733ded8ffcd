package com.dordalio.couplediary2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.dordalio.couplediary2.databases.NotificationDBHelper;
import com.dordalio.library.utils.SingletonContainer;
import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import stubserver.DiaryServer;

/**
 * Each test gets a new server replacement and a device with ANDROID_ID "device-a"; the app's
 * static state is cleared after it, as a new process would have it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected DiaryServer server;

    @Before
    public void startHost() throws Exception {
        server = RobolectricHost.startServer();
        RobolectricHost.prepareDevice("device-a");
    }

    @After
    public void stopHost() throws Exception {
        server.stop();
        FirebaseApp.clearInstancesForTest();
        setStatic(SingletonContainer.class, "clsMap", new HashMap<>());
        setStatic(NotificationDBHelper.class, "instance", null);
        setStatic(BaseLockActivity.class, "SECRET", true);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static <T extends Activity> T start(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    /** The main screen of the given device, once the server's answer shows its couple code. */
    protected static MainActivity mainScreen(String device) throws InterruptedException {
        RobolectricHost.setDevice(device);
        final MainActivity main = start(MainActivity.class);
        RobolectricHost.waitUntil(() -> text(main, R.id.tvCoupleCode).length() > 0);
        return main;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    protected static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ShadowToast.getTextOfLatestToast();
    }
}
