/*
 * Stores the app's login state and settings in the private "pref" SharedPreferences file and
 * builds request parameters from it. login saves email and token, clears the shared
 * DiaryBoardModel singleton and restarts MainActivity with CLEAR_TOP. logout blanks the same two
 * keys and clears the model. A user counts as logged in whenever the stored email is non-empty, so
 * writing KEY_EMAIL through putString also changes isLogin. getToken falls back to the device's
 * Android ID when no token is stored.
 */
package com.dordalio.couplediary2.models;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.loopj.android.http.RequestParams;
import com.dordalio.couplediary2.MainActivity;
import com.dordalio.couplediary2.utils.AES_128_PHP;
import com.dordalio.library.utils.DeviceUtil;
import com.dordalio.library.utils.SingletonContainer;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

    /**
     * Key names passed to the get and put helpers; KEY_EMAIL and KEY_TOKEN also drive isLogin,
     * logout, login and getToken.
     */
    public static String KEY_EMAIL = "key_email";
    public static String KEY_PASSWORD = "key_password";
    public static String KEY_PASSWORD_INITIALIZE = "key_password_initialize";

    public static String KEY_TOKEN = "key_token";
    public static String KEY_FIRST_START = "key_first_start";
    public static String KEY_PARTNER_ALARM = "key_partner_alarm";

    public static boolean getBoolean(Context context, String key, boolean def) {
        return getSharedPreferences(context).getBoolean(key, def);
    }

    public static void putBoolean(Context context, String key, boolean val) {
        getSharedPreferences(context).edit().putBoolean(key, val).apply();
    }

    public static String getString(Context context, String key, String def) {
        return getSharedPreferences(context).getString(key, def);
    }

    /**
     * Reads the saved email, or "" if none, and delegates; with no saved email the params come
     * back unchanged.
     */
    public static RequestParams applyEmail(RequestParams params, Context context) {
        String email = getString(context, KEY_EMAIL, "");

        return applyEmail(params, email);
    }

    /**
     * Adds either secret_email (Base64 AES output) or, when encryption throws, the plain email,
     * never both. Returns the same instance it was given so calls can be chained.
     */
    public static RequestParams applyEmail(RequestParams params, String email) {
        if ("".equals(email))
            return params;

        // Send the e-mail encrypted; fall back to plain text if encryption fails
        try {
            params.put("secret_email", AES_128_PHP.openssl_encrypt(email, "AES_KEY_16_BYTES", "AES_KEY_16_BYTES"));
        } catch (Exception e) {
            params.put("email", email);
            e.printStackTrace();
        }

        return params;
    }

    public static void putString(Context context, String key, String val) {
        getSharedPreferences(context).edit().putString(key, val).apply();
    }

    public static void putLong(Context context) {

    }

    public static void putLong(Context context, String key, long val) {
        getSharedPreferences(context).edit().putLong(key, val).apply();
    }

    public static long getLong(Context context, String key, long val) {
        return getSharedPreferences(context).getLong(key, val);
    }

    /**
     * Every helper here shares this one file; the push classes keep their token in a separate
     * "push_pref" file.
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("pref", Context.MODE_PRIVATE);
    }

    public static boolean isLogin(Context context) {
        return !"".equals(getString(context, KEY_EMAIL, ""));
    }

    /**
     * Writing "" rather than removing the key is enough, because isLogin treats an empty email as
     * logged out.
     */
    public static void logout(Context context) {
        putString(context, KEY_EMAIL, "");
        putString(context, KEY_TOKEN, "");

        DiaryBoardModel diaryBoardModel = SingletonContainer.getInstance(DiaryBoardModel.class);
        diaryBoardModel.clear();
    }

    public static void logoutGotoMain(Context context) {
        logout(context);

        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Needs string fields "email" and "token"; if either is missing, the exception is only printed
     * and nothing is stored or started.
     */
    public static void login(Activity activity, JSONObject responseObject) {
        try {
            login(activity, responseObject.getString("email"), responseObject.getString("token"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Credentials are written before MainActivity starts, so the new screen already sees isLogin
     * as true.
     */
    public static void login(Activity activity, String email, String token) {
        putString(activity, KEY_EMAIL, email);
        putString(activity, KEY_TOKEN, token);

        DiaryBoardModel diaryBoardModel = SingletonContainer.getInstance(DiaryBoardModel.class);
        diaryBoardModel.clear();

        Intent intent = new Intent(activity, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * Callers get the device ID instead of an empty string when no login token has been saved.
     */
    public static String getToken(Context context) {
        String token = getString(context, KEY_TOKEN, "");
        if ("".equals(token)) {
            token = DeviceUtil.getAndroidID(context);
        }
        return token;
    }
}
