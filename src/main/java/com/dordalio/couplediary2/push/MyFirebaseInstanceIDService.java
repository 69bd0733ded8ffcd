/*
 * Handles push token refresh. When Firebase issues a new token, it is saved to the private
 * "push_pref" file and posted to HTTP_PATH.UPDATE_USER_PUSH_ID as push_registration_id through
 * HttpModel.syncPost. getPushToken reads the saved value back and returns "" until a token has
 * arrived. The message-receiving service subclasses this class, so token and message handling run
 * in one service.
 */
package com.dordalio.couplediary2.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.loopj.android.http.RequestParams;
import com.dordalio.couplediary2.HTTP_PATH;
import com.dordalio.couplediary2.models.HttpModel;

public class MyFirebaseInstanceIDService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseIIDService";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.i("##", "mbs_onNewToken : " + token);

        sendRegistrationToServer(this, token);
    }

    /**
     * Stores the push token locally and registers it with the server.
     *
     * @param token The new token.
     */
    public static void sendRegistrationToServer(Context context, String token) {
        RequestParams params = HttpModel.defaultRequestParams(context);

        params.put("push_registration_id", token);

        // The token is saved before the request, so an exception in syncPost does not lose the
        // local copy.
        setPushToken(context, token);

        Log.i("##", "mbs_push_registration_id : " + token);

        HttpModel.syncPost(context, HTTP_PATH.UPDATE_USER_PUSH_ID, params, null);
    }

    private static String KEY_PUSH_TOKEN = "key_push_token";

    private static void setPushToken(Context context, String push_token) {
        getSharedPreferences(context).edit().putString(KEY_PUSH_TOKEN, push_token).apply();
    }

    public static String getPushToken(Context context) {
        return getSharedPreferences(context).getString(KEY_PUSH_TOKEN, "");
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("push_pref", Context.MODE_PRIVATE);
    }
}
