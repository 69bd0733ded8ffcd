/*
 * Checks and requests runtime permissions through the AndroidX compat helpers.
 */
package com.dordalio.library.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class Permission {
    public static boolean check(Context context, String permission){
        // Below Marshmallow, permissions are granted at install time, so the check always passes
        // there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void request(Activity activity, String[] permissions){
        request(activity, permissions, 0);
    }

    /**
     * The result arrives asynchronously in the activity's onRequestPermissionsResult, tagged with
     * requestCodes, which defaults to 0.
     */
    public static void request(Activity activity, String[] permissions, int requestCodes){
        ActivityCompat.requestPermissions(activity, permissions, requestCodes);
    }

}
