/*
 * Builds the app's HTTP requests and reads the database's date strings. post adds a failure
 * handler that shows a toast for some status codes. defaultRequestParams adds the user's email,
 * token and UI language to every request. The date helpers all use the "yyyy-MM-dd HH:mm:ss"
 * pattern, and parsing reads it as UTC unless told otherwise.
 */
package com.dordalio.couplediary2.models;

import android.content.Context;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.dordalio.couplediary2.R;
import com.dordalio.library.models.BaseHttpModel;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class HttpModel extends BaseHttpModel {
    public static String DATABASE_TIME_ZONE = "UTC";
    private static String DATABASE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    public static RequestHandle post(Context context, String url, RequestParams requestParams, AsyncHttpResponseHandler responseHandler) {
        return BaseHttpModel.post(context, url, requestParams, responseHandler, new HttpFailureMessageHandler());
    }

    public static RequestParams defaultRequestParams(Context context) {
        return defaultRequestParams(context, null);
    }

    /**
     * Starts from the base parameters when none are given, then adds email, token and the language
     * string resource. Subclasses that put "language" again overwrite this value.
     */
    public static RequestParams defaultRequestParams(Context context, RequestParams requestParams) {
        if (requestParams == null)
            requestParams = BaseHttpModel.defaultRequestParams(context);

        requestParams = UserInfo.applyEmail(requestParams, context);
        requestParams.put("token", UserInfo.getToken(context));
        requestParams.put("language", context.getString(R.string.language));
        return requestParams;
    }

    /**
     * Parses the text as UTC into a Calendar that uses the default time zone, so the same moment
     * is shown in local time. Returns null when the text cannot be parsed.
     */
    public static Calendar utcToLocal(String datetime) {
        SimpleDateFormat utcFormat = new SimpleDateFormat(DATABASE_PATTERN);
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        Calendar calendar = null;
        try {
            calendar = Calendar.getInstance();
            calendar.setTime(utcFormat.parse(datetime));
        } catch (ParseException e) {
            calendar = null;
            e.printStackTrace();
        }
        return calendar;
    }

    public static Calendar parseDateFormat(String datetime) {
        return parseDateFormat(datetime, DATABASE_TIME_ZONE);
    }

    /**
     * A null or empty timezone leaves the format in the device's default zone. Returns null on a
     * ParseException.
     */
    public static Calendar parseDateFormat(String datetime, String timezone) {
        DateFormat dateFormat = buildDatabaseDateFormat();
        if (timezone != null && !"".equals(timezone))
            dateFormat.setTimeZone(TimeZone.getTimeZone(timezone));

        Calendar calendar = null;
        try {
            calendar = Calendar.getInstance();
            calendar.setTime(dateFormat.parse(datetime));
        } catch (ParseException e) {
            calendar = null;
            e.printStackTrace();
        }
        return calendar;
    }

    /**
     * No time zone is set on this format, so the calendar is written in the device's default zone.
     */
    public static String calendarTimestampString(Calendar calendar) {
        DateFormat dateFormat = buildDatabaseDateFormat();

        return dateFormat.format(calendar.getTime());
    }

    public static DateFormat buildDatabaseDateFormat() {
        return new SimpleDateFormat(DATABASE_PATTERN);
    }

    /**
     * Status 412 and 401 each show their own toast and return true. Every other code gets the base
     * handler's result.
     */
    public static class HttpFailureMessageHandler extends BaseHttpFailureMessageHandler {
        @Override
        public boolean onFailure(Context context, int statusCode) {
            switch (statusCode) {
                case 412:
                    Toast.makeText(context, R.string.http_status_code_412, Toast.LENGTH_SHORT).show();
                    return true;
                case 401:
                    Toast.makeText(context, R.string.http_status_code_401, Toast.LENGTH_SHORT).show();
                    return true;
                default:
                    return super.onFailure(context, statusCode);
            }
        }
    }
}
