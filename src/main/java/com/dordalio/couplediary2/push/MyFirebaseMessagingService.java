/*
 * Receives data-payload push messages and turns each into a stored record, a broadcast and a
 * system notification. Messages with an empty data map are ignored, as are all messages while the
 * partner alarm setting is off (it defaults to on). sendNotification vibrates in normal or vibrate
 * ringer mode and builds the target Intent with MyFirebaseMessageSender.parsePage. It inserts the
 * message, sender nickname, page name, page params and current time into the notification
 * database. It then broadcasts BROADCAST_VIEW_UPDATE_ACTION and finally posts the notification.
 * Token handling is inherited from MyFirebaseInstanceIDService.
 */
package com.dordalio.couplediary2.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.dordalio.couplediary2.BaseActivity;
import com.dordalio.couplediary2.R;
import com.dordalio.couplediary2.databases.NotificationColumns;
import com.dordalio.couplediary2.databases.NotificationDBHelper;
import com.dordalio.couplediary2.models.UserInfo;
import com.dordalio.couplediary2.utils.NotificationHelper;

import java.util.Calendar;
import java.util.Map;

public class MyFirebaseMessagingService extends MyFirebaseInstanceIDService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from FCM.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            // This check comes before anything is stored, so turning the alarm off also skips the
            // database record.
            if (!UserInfo.getBoolean(this, UserInfo.KEY_PARTNER_ALARM, true))
                return;

            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            sendNotification(remoteMessage.getData());
        }
    }

    /**
     * Stores the received message and shows a notification for it.
     *
     * @param messageData FCM data payload received.
     */
    private void sendNotification(Map<String, String> messageData) {
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int ringMode = audio.getRingerMode();
        // Silent mode skips this 300 ms vibration; the notification sound set below is handled
        // separately.
        if (ringMode == AudioManager.RINGER_MODE_VIBRATE || ringMode == AudioManager.RINGER_MODE_NORMAL)
            ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(300);

        Intent intent = MyFirebaseMessageSender.parsePage(this, messageData);

        NotificationDBHelper dbHelper = NotificationDBHelper.getInstance(this);
        ContentValues cv = new ContentValues();
        cv.put(NotificationColumns.KEY_MESSAGE, messageData.get("message"));
        cv.put(NotificationColumns.KEY_FROM_NICKNAME, messageData.get("from_nickname"));
        cv.put(NotificationColumns.KEY_PAGE_NAME, messageData.get("page_name"));
        cv.put(NotificationColumns.KEY_PAGE_PARAMS, messageData.get("page_params"));
        cv.put(NotificationColumns.KEY_DATE, NotificationDBHelper.Companion.calendarToString(Calendar.getInstance()));
        dbHelper.insert(cv);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The current millis cast to int serves as both request code and notification ID. Each
        // message therefore gets its own PendingIntent and notification instead of replacing the
        // last one, unless two arrive in the same millisecond.
        int notificationId = (int) System.currentTimeMillis();
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The title shows the message text and the body shows the sender's nickname.
        NotificationCompat.Builder notificationBuilder = NotificationHelper.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentTitle(messageData.get("message"))
                .setContentText(messageData.get("from_nickname"))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        //보냄
        Intent localIntent = new Intent();
        localIntent.setAction(BaseActivity.BROADCAST_VIEW_UPDATE_ACTION);
        // The broadcast follows the database insert, so receivers of this action can already read
        // the new row.
        sendBroadcast(localIntent);


        notificationManager.notify(notificationId /* ID of notification */, notificationBuilder.build());
    }
}
