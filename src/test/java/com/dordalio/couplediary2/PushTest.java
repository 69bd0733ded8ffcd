/*
 * Tests the push pipeline from delivery to display. receive builds an FCM-style intent with a
 * message, the sender's nickname and an optional target page, and deliverThroughFcm runs it
 * through FCM's own receiver and the service it starts. The tests check storage in
 * NotificationDBHelper, the system notifications and their target intents, and the view-update
 * broadcast. They also check the partner-alarm switch, the notification list screen and the
 * registration of a new push token.
 */
package com.dordalio.couplediary2;

import static com.dordalio.couplediary2.RobolectricHost.follow;
import static com.dordalio.couplediary2.RobolectricHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dordalio.couplediary2.databases.NotificationDBHelper;
import com.dordalio.couplediary2.models.UserInfo;
import com.dordalio.couplediary2.push.MyFirebaseInstanceIDService;

import com.google.firebase.iid.FirebaseInstanceIdReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PushTest extends AppTest {

    @Test
    public void receivedPushesAreStoredNotifiedWithTheirOwnPagesAndUpdateTheViews() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The page_params order_num is zero-based. A push for order_num 3 therefore names question
        // 4.
        receive("Your partner answered question 4.", "WriteActivity", "{\"order_num\":3}");
        receive("Your partner answered question 2.", "WriteActivity", "{\"order_num\":1}");

        // The stored list comes back newest first, so index 0 is the second push received.
        assertEquals("Your partner answered question 2.", NotificationDBHelper.getInstance(app).select().get(0).message);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            Intent page = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(WriteActivity.class.getName(), page.getComponent().getClassName());
            // Each notification's title is rebuilt from its own intent's order_num plus one. With
            // order 3 this gives "question 4", which shows that each notification kept its own
            // page.
            int question = page.getIntExtra(WriteActivity.KEY_ORDER_NUM, -1) + 1;
            assertEquals("Your partner answered question " + question + ".", shadowOf(notification).getContentTitle().toString());
        }
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> BaseActivity.BROADCAST_VIEW_UPDATE_ACTION.equals(intent.getAction())));

        // With the partner alarm turned off, a further push is neither stored nor notified. Both
        // counts stay at 2.
        UserInfo.putBoolean(app, UserInfo.KEY_PARTNER_ALARM, false);
        receive("muted", null, null);
        assertEquals(2, NotificationDBHelper.getInstance(app).select().size());
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void notificationListShowsStoredPushesNewestFirstReloadsAndOpensTheirPage() throws Exception {
        receive("first", "WriteActivity", "{\"order_num\":0}");
        MainActivity main = mainScreen("device-a");
        main.findViewById(R.id.ivBell).performClick();
        NotificationListActivity notifications = follow(main);
        ListView list = notifications.findViewById(R.id.lvNotifications);
        assertEquals(1, list.getAdapter().getCount());

        // This push has no page. It is received while the list is open, and the list only shows it
        // after ivReload is tapped.
        receive("second", null, null);
        notifications.findViewById(R.id.ivReload).performClick();
        assertEquals(2, list.getAdapter().getCount());
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("second", ((TextView) newest.findViewById(R.id.tvMessage)).getText().toString());
        assertEquals("Partner", ((TextView) newest.findViewById(R.id.tvNickname)).getText().toString());
        assertTrue(((TextView) newest.findViewById(R.id.tvDate)).getText().length() > 0);

        // Row 0 ("second") has no page and opens LaunchActivity. Row 1 ("first") opens
        // WriteActivity with order_num 0.
        list.performItemClick(null, 0, 0);
        assertEquals(LaunchActivity.class.getName(), shadowOf(notifications).getNextStartedActivity().getComponent().getClassName());
        list.performItemClick(null, 1, 1);
        Intent page = shadowOf(notifications).getNextStartedActivity();
        assertEquals(WriteActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(0, page.getIntExtra(WriteActivity.KEY_ORDER_NUM, -1));
    }

    @Test
    public void newPushTokenIsStoredAndRegisteredAndTheMainScreenSendsItAgain() throws Exception {
        // The NEW_TOKEN intent is wrapped by deliverThroughFcm. Handling it stores the token
        // locally and registers it for device-a.
        deliverThroughFcm(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "push-token-1"));
        assertEquals("push-token-1", MyFirebaseInstanceIDService.getPushToken(RuntimeEnvironment.getApplication()));
        assertEquals("push-token-1", server.pushIdOf("device-a"));

        // Opening the main screen as device-b sends the stored token again, now under device-b.
        mainScreen("device-b");
        waitUntil(() -> "push-token-1".equals(server.pushIdOf("device-b")));
    }

    private static void receive(String message, String pageName, String pageParams) throws Exception {
        // Every push carries "Partner" as from_nickname, which the notification list shows in
        // tvNickname.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message).putExtra("from_nickname", "Partner");
        // page_name and page_params are added only together. A push without a page leaves both
        // out.
        if (pageName != null) push.putExtra("page_name", pageName).putExtra("page_params", pageParams);
        deliverThroughFcm(push);
    }

    /**
     * Delivers an event, high priority, as FCM does: a message as Google Play services' broadcast, a
     * new token wrapped in one to FCM's receiver, as its token refresh sends it. FCM's starter starts
     * the one service that the manifest resolves for its action; Android's part, running that
     * service, is done here, until it has handled the event on FCM's thread and stopped itself.
     */
    @SuppressWarnings("unchecked")
    private static void deliverThroughFcm(Intent event) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // FLAG_RECEIVER_FOREGROUND gives the broadcast foreground priority, matching the
        // high-priority delivery described above.
        event.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        // Messages keep their RECEIVE action and go to this app's package. Any other event is
        // wrapped as wrapped_intent in an explicit MESSAGING_EVENT intent to
        // FirebaseInstanceIdReceiver.
        app.sendBroadcast("com.google.android.c2dm.intent.RECEIVE".equals(event.getAction()) ? event.setPackage(app.getPackageName())
                : new Intent(app, FirebaseInstanceIdReceiver.class).setAction("com.google.firebase.MESSAGING_EVENT").putExtra("wrapped_intent", event));
        // The receiver starts the service asynchronously, so the test waits until an intent for it
        // has been recorded.
        waitUntil(() -> shadowOf(app).peekNextStartedService() != null);
        Intent start = shadowOf(app).getNextStartedService();
        // The service class comes from the recorded intent's component, and it is created and
        // given one start command with start ID 1.
        Service service = Robolectric.buildService((Class<Service>) Class.forName(start.getComponent().getClassName()), start)
                .create().startCommand(0, 1).get();
        // The test returns only after the service calls stopSelf, so the event has been fully
        // handled before any assertions run.
        waitUntil(() -> shadowOf(service).isStoppedBySelf());
    }
}
