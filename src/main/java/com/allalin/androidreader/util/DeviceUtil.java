/*
 * Gives device identity: a random per-install identifier kept in private preferences, a type label
 * taken from the publication layout choice, and the manufacturer plus model.
 */
package com.allalin.androidreader.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public class DeviceUtil {

    private static String mDeviceType = null;

    public static String getUUID(Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences("UUID_DB", Context.MODE_PRIVATE);
        String uuid = settings.getString("uuid", "");
        // The first call stores a new identifier together with the install time in seconds; later
        // calls return the stored one.
        if (uuid.equals("")) {
            SharedPreferences.Editor editor = settings.edit();
            uuid = UUIDUtil.randomUUID();
            editor.putString("uuid", uuid);
            editor.putLong("install_date", System.currentTimeMillis() / 1000L);
            editor.commit();
        }
        return uuid;
    }

    public static String getDeviceType() {
        mDeviceType = PublicationUtil.getDeviceType();
        return mDeviceType;
    }

    public static String getDeviceModel() {
        return Build.MANUFACTURER + " "+ Build.MODEL;
    }
}
