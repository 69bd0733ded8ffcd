package com.dordalio.couplediary2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.dordalio.couplediary2.databases.NotificationDBHelper;
import com.dordalio.library.models.BaseHttpModel;
import com.dordalio.library.utils.SingletonContainer;
import com.google.firebase.FirebaseApp;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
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

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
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

    /** device-a's main screen, connected with device-b as a couple. */
    protected static MainActivity coupleScreen() throws InterruptedException {
        String partnerCode = text(mainScreen("device-b"), R.id.tvCoupleCode);
        final MainActivity main = mainScreen("device-a");
        ((EditText) main.findViewById(R.id.etCoupleCode)).setText(partnerCode);
        main.findViewById(R.id.ivSearch).performClick();
        RobolectricHost.waitUntil(() -> main.findViewById(R.id.rlNextQuestion).getVisibility() == View.VISIBLE);
        return main;
    }

    /** Taps the next-question button and waits for the day list to grow. */
    protected static void nextDay(MainActivity main) throws InterruptedException {
        final ListView list = main.findViewById(R.id.lvDiaryList);
        final int count = list.getAdapter().getCount();
        main.findViewById(R.id.rlNextQuestion).performClick();
        RobolectricHost.waitUntil(() -> list.getAdapter().getCount() > count);
    }

    /** The write screen of the given day, once its question and both entries have arrived. */
    protected static WriteActivity writeScreen(int orderNum) throws InterruptedException {
        return writeScreenController(orderNum).get();
    }

    /** The same, with its controller, to take it through its lifecycle. */
    protected static ActivityController<WriteActivity> writeScreenController(int orderNum) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WriteActivity.class);
        intent.putExtra(WriteActivity.KEY_ORDER_NUM, orderNum);
        ActivityController<WriteActivity> controller = Robolectric.buildActivity(WriteActivity.class, intent).setup();
        final WriteActivity write = controller.get();
        RobolectricHost.waitUntil(() -> text(write, R.id.tvQuestion).length() > 0
                && write.findViewById(R.id.llContent) != null
                && ((ViewGroup) write.findViewById(R.id.llContent)).getChildCount() == 2);
        return controller;
    }

    /** The shown dialog fragment of that type, once its view is there. */
    protected static <T extends Fragment> T dialogFragment(AppCompatActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        return null;
    }

    /** Asks the server replacement directly, as the given device, as another app would. */
    protected String post(String device, String name, String... keysAndValues) throws IOException {
        StringBuilder form = new StringBuilder("language=en&token=" + device);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            form.append('&').append(keysAndValues[i]).append('=').append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port()
                + "/api/couple_diary/" + name + ".php").openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
        try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        }
    }

    /**
     * Waits until the app's requests have all been answered and their answers handled: JSON answers
     * are parsed on a thread of their own after the request is done, so it stays quiet a while.
     */
    protected static void settle() throws Exception {
        Field client = BaseHttpModel.class.getDeclaredField("httpClient");
        Field requestMap = AsyncHttpClient.class.getDeclaredField("requestMap");
        client.setAccessible(true);
        requestMap.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<Context, List<RequestHandle>> requests = (Map<Context, List<RequestHandle>>) requestMap.get(client.get(null));
        int[] quietChecks = {0};
        RobolectricHost.waitUntil(() -> (quietChecks[0] = allFinished(requests) ? quietChecks[0] + 1 : 0) >= 10);
    }

    private static boolean allFinished(Map<Context, List<RequestHandle>> requests) {
        synchronized (requests) {
            return requests.values().stream().flatMap(List::stream).allMatch(h -> h.isFinished() || h.isCancelled());
        }
    }

    /** The view's text; empty while the view is not there yet. */
    protected static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    protected static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ShadowToast.getTextOfLatestToast();
    }
}
