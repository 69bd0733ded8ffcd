/*
 * Builds and reads the page link carried by push messages. sendPushMessage posts a message, an
 * optional page name and its Bundle arguments (as a JSON string) to
 * HTTP_PATH.PUSH_CONNECTION_MEMBER. On receipt, parsePage turns a payload's page_name and
 * page_params back into an Intent. The name picks WriteActivity if it equals that class's simple
 * name and LaunchActivity otherwise. Each JSON entry becomes an int extra when it parses as one
 * and a string extra otherwise.
 */
package com.dordalio.couplediary2.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.loopj.android.http.RequestParams;
import com.dordalio.couplediary2.HTTP_PATH;
import com.dordalio.couplediary2.LaunchActivity;
import com.dordalio.couplediary2.WriteActivity;
import com.dordalio.couplediary2.models.HttpModel;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessageSender {

    public static void sendPushMessage(Context context, String message) {
        sendPushMessage(context, message, null, null);
    }

    public static void sendPushMessage(Context context, String message, String page_name, Bundle params) {
        RequestParams requestParams = HttpModel.defaultRequestParams(context);

        requestParams.put("message", message);

        // page_params is sent only alongside a page name; a Bundle passed with a null page_name is
        // dropped.
        if (page_name != null) {
            requestParams.put("page_name", page_name);

            if (params != null)
                requestParams.put("page_params", toParamsJSON(params).toString());
        }

        HttpModel.post(context, HTTP_PATH.PUSH_CONNECTION_MEMBER, requestParams, null);
    }

    public static Intent parsePage(Context context, Map<String, String> data) {
        return parsePage(context, data.get("page_name"), data.get("page_params"));
    }

    public static Intent parsePage(Context context, String page_name, String params_json) {
        Intent intent = parsePageIntent(context, page_name);

        return applyParsePageParamsJSON(intent, params_json);
    }

    private static Intent parsePageIntent(Context context, String page_name) {
        Class cls = LaunchActivity.class;

        // The sender must pass exactly "WriteActivity"; a null or any other name opens
        // LaunchActivity.
        if (WriteActivity.class.getSimpleName().equals(page_name))
            cls = WriteActivity.class;

        return new Intent(context, cls);
    }

    private static Intent applyParsePageParamsJSON(Intent intent, String params_json) {
        Bundle bundle = toParams(params_json);

        if (bundle != null) {
            for (String key : bundle.keySet()) {
                String val = bundle.getString(key);
                // Numeric values are passed as int extras, everything else as strings
                try {
                    // Example: "12" becomes int extra 12, while "abc" or "3.5" throws here and is
                    // stored as a string.
                    intent.putExtra(key, Integer.parseInt(val));
                } catch (NumberFormatException e) {
                    intent.putExtra(key, val);
                }
            }
        }

        return intent;
    }

    /**
     * A null or malformed JSON string yields an empty Bundle. Each value is read with getString,
     * so numbers arrive as text.
     */
    private static Bundle toParams(String json) {
        Bundle bundle = new Bundle();

        if (json != null) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()){
                    String key = iterator.next();
                    bundle.putString(key, jsonObject.getString(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return bundle;
    }

    /**
     * Values keep their Bundle type in the JSON, so an int goes out as a JSON number; the receiver
     * reads it back as text and re-parses it as an int.
     */
    private static JSONObject toParamsJSON(Bundle bundle) {
        JSONObject jsonObject = new JSONObject();

        if (bundle != null) {
            Set<String> set = bundle.keySet();

            for (String key : set) {
                try {
                    jsonObject.put(key, bundle.get(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return jsonObject;
    }
}
