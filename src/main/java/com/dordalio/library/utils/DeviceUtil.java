/*
 * Returns the device's ANDROID_ID secure setting, which the tests set to choose the device.
 */
package com.dordalio.library.utils;

import android.content.Context;
import android.provider.Settings;

public class DeviceUtil {
    public static String getAndroidID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
