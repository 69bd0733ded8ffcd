package com.dordalio.couplediary2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import stubserver.DiaryServer;

/**
 * Does the host's part of running the app in Robolectric: the device, the manifest's provider,
 * the proxy setting that points the app at the server replacement, and following the activities
 * the app starts.
 */
public class RobolectricHost {

    /** Starts the server replacement on this machine and points the app's HTTP clients at it. */
    public static DiaryServer startServer() throws IOException {
        DiaryServer server = DiaryServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        return server;
    }

    /** What Android does before the app's first activity: its content provider and the device id. */
    public static void prepareDevice(String androidId) {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.dordalio.couplediary2.firebaseinitprovider");
        setDevice(androidId);
    }

    public static void setDevice(String androidId) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, androidId);
    }

    /** Creates and shows the activity that the given one started last. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main thread until the condition holds, as answers from the server arrive. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for the app");
            Thread.sleep(20);
        }
    }

    /** The activity's visible texts, a line each. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName() + "\n");
        appendTexts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void appendTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) appendTexts(group.getChildAt(i), out);
        }
    }
}
