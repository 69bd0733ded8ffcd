package com.dordalio.couplediary2;

import static com.dordalio.couplediary2.RobolectricHost.follow;
import static com.dordalio.couplediary2.RobolectricHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.dordalio.couplediary2.databases.NotificationDBHelper;
import com.dordalio.couplediary2.models.UserInfo;
import com.dordalio.couplediary2.push.MyFirebaseInstanceIDService;
import com.dordalio.couplediary2.push.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PushTest extends AppTest {

    @Test
    public void receivedPushIsStoredNotifiedWithItsPageAndUpdatesTheViews() {
        Context app = RuntimeEnvironment.getApplication();
        receive("Your partner answered question 4.", "WriteActivity", "{\"order_num\":3}");

        assertEquals("Your partner answered question 4.", NotificationDBHelper.getInstance(app).select().get(0).message);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        Intent page = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(WriteActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(3, page.getIntExtra(WriteActivity.KEY_ORDER_NUM, -1));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> BaseActivity.BROADCAST_VIEW_UPDATE_ACTION.equals(intent.getAction())));

        UserInfo.putBoolean(app, UserInfo.KEY_PARTNER_ALARM, false);
        receive("muted", null, null);
        assertEquals(1, NotificationDBHelper.getInstance(app).select().size());
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void notificationListShowsStoredPushesNewestFirstReloadsAndOpensTheirPage() throws Exception {
        receive("first", "WriteActivity", "{\"order_num\":0}");
        MainActivity main = mainScreen("device-a");
        main.findViewById(R.id.ivBell).performClick();
        NotificationListActivity notifications = follow(main);
        ListView list = notifications.findViewById(R.id.lvNotifications);
        assertEquals(1, list.getAdapter().getCount());

        receive("second", null, null);
        notifications.findViewById(R.id.ivReload).performClick();
        assertEquals(2, list.getAdapter().getCount());
        TextView message = list.getAdapter().getView(0, null, list).findViewById(R.id.tvMessage);
        assertEquals("second", message.getText().toString());
        TextView nickname = list.getAdapter().getView(0, null, list).findViewById(R.id.tvNickname);
        assertEquals("Partner", nickname.getText().toString());
        assertTrue(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tvDate)).getText().length() > 0);

        list.performItemClick(null, 0, 0);
        assertEquals(LaunchActivity.class.getName(), shadowOf(notifications).getNextStartedActivity().getComponent().getClassName());
        list.performItemClick(null, 1, 1);
        Intent page = shadowOf(notifications).getNextStartedActivity();
        assertEquals(WriteActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(0, page.getIntExtra(WriteActivity.KEY_ORDER_NUM, -1));
    }

    @Test
    public void newPushTokenIsStoredAndRegisteredAndTheMainScreenSendsItAgain() throws Exception {
        Robolectric.setupService(MyFirebaseInstanceIDService.class).onNewToken("push-token-1");
        assertEquals("push-token-1", MyFirebaseInstanceIDService.getPushToken(RuntimeEnvironment.getApplication()));
        assertEquals("push-token-1", server.pushIdOf("device-a"));

        mainScreen("device-b");
        waitUntil(() -> "push-token-1".equals(server.pushIdOf("device-b")));
    }

    private static void receive(String message, String pageName, String pageParams) {
        RemoteMessage.Builder push = new RemoteMessage.Builder("to").addData("message", message).addData("from_nickname", "Partner");
        if (pageName != null) push.addData("page_name", pageName).addData("page_params", pageParams);
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(push.build());
    }
}
