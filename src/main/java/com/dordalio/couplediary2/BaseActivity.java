/*
 * Shared base for the app's screens: it wraps the context with a locale wrapper, initializes
 * Mobile Ads and a notification helper in onCreate, and relays a view-update broadcast to
 * subclasses. A receiver is registered in onResume and removed in onPause, so the broadcast only
 * reaches a screen while it is in the foreground, where it calls the empty onReceiverViewUpdate
 * hook that subclasses override. checkAppraisal counts its calls in shared preferences and shows a
 * Play Store rating prompt on the 31st call.
 */
package com.dordalio.couplediary2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.MobileAds;
import com.dordalio.couplediary2.utils.NotificationHelper;
import com.dordalio.library.LocaleContextWrapper;

public class BaseActivity extends BaseAdActivity {

    private NotificationHelper notificationHelper;

    /**
     * Action string matched by the receiver's filter; a broadcast with this action triggers
     * onReceiverViewUpdate on each resumed subclass screen.
     */
    public static String BROADCAST_VIEW_UPDATE_ACTION = "com.dordalio.couplediary2.view_update";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MobileAds.initialize(this, getString(R.string.ADMOB_APP_ID));

        notificationHelper = new NotificationHelper(this);
    }

    @Override
    public void onResume() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BROADCAST_VIEW_UPDATE_ACTION);

        // Must stay paired with the unregister in onPause, because Android throws when
        // unregistering a receiver that is not registered.
        registerReceiver(receiver, filter);
        super.onResume();
    }

    @Override
    public void onPause() {
        unregisterReceiver(receiver);

        super.onPause();
    }

    /**
     * 언어 적용
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    // 앱 평가하기
    void checkAppraisal() {
        final SharedPreferences appraisalInfo = getSharedPreferences("appraisal", MODE_PRIVATE);

        // The count starts at 0 and grows by one per call until it reaches 31. The dialog shows
        // when the stored value is 30, which is the 31st call; that call stores 31, and after that
        // neither the dialog nor the increment runs again.
        int count = appraisalInfo.getInt("appraisal_count", 0);
        Log.i("##", "mbs_checkAppraisal : checkAppraisal");
        if (count == 30) {

            new AlertDialog.Builder(this)
                    .setMessage(R.string.message_appraisal)
                    .setPositiveButton(R.string.btn_appraisal, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.dordalio.couplediary2");
                            Intent it = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(it);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create()
                    .show();
        }

        if (count <= 30) {
            count++;
            appraisalInfo.edit().putInt("appraisal_count", count).apply();
        }
    }

    public void onReceiverViewUpdate() {

    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiverViewUpdate();
        }
    };

}
