/*
 * Registers the app's single notification channel and hands out builders tied to it, so
 * notifications made through Builder go to that channel. The constructor must run before such
 * notifications are posted on Android O and later.
 */
package com.dordalio.couplediary2.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.dordalio.couplediary2.R;

public class NotificationHelper {

    private static final String CHANNEL_ID = "couple_diary";

    /**
     * Makes the app's notification channel.
     */
    public NotificationHelper(Context context) {
        // Channels exist only from Android O, so older versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    public static NotificationCompat.Builder Builder(Context context) {
        return new NotificationCompat.Builder(context, CHANNEL_ID);
    }
}
