/*
 * Warns once when a publication was made with a newer publisher version than the reader's
 * configured one. showVersionWarningIfNeeded compares the publication settings' version with the
 * reader's version property through a numeric encoding and shows an alert dialog. The static
 * didShow flag suppresses further warnings until resetDidShow clears it, which also dismisses the
 * dialog.
 */
package com.allalin.androidreader.util;

import android.app.Activity;
import android.app.AlertDialog;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;

public class VersionUtil {
    public static String TAG = "com.allalin.androidreader.util.VersionUtil";

    private static final String TWIXL_PUBLISHER_VERSION = "twixlPublisherVersion";
    /**
     * The last dialog shown, kept so that isShowing and resetDidShow can reach it.
     */
    private static AlertDialog versionDialog;
    private static boolean didShow = false;


    /**
     * Returns early once shown or when no reader version is configured. A mismatch is logged and
     * shown in a dialog once.
     */
    public static void showVersionWarningIfNeeded(Activity ctx) throws Exception {
        TMLog.ed(VersionUtil.class, "showVersionWarningIfNeeded");

        // The flag is static, so the warning appears at most once per process until resetDidShow
        // is called.
        if(didShow){
            return;
        }

        if (ReaderApplication.properties.containsKey(TWIXL_PUBLISHER_VERSION) == false) {
            return;
        }

        String pubVersionString = TwixlReaderAndroidActivity.publicationsettings.getVersion();
        String readerVersionString = String.valueOf(ReaderApplication.properties.get(TWIXL_PUBLISHER_VERSION));

        if (diffVersion(pubVersionString, readerVersionString)) {

            TMLog.i(VersionUtil.class, "Publication is created with " + pubVersionString + " while the reader is " + readerVersionString);
            TMLog.i(VersionUtil.class, "Not all interactive features might work as expected");
            versionDialog = new AlertDialog.Builder(ctx).setMessage("Publication is created with " + pubVersionString + " while the reader is "
                    + readerVersionString + ". Not all interactive features might work as expected").setPositiveButton("Ok", null).show();
            didShow = true;
        }
    }

    private static boolean diffVersion(String pubVersion, String readerVersion) {
        TMLog.ed(VersionUtil.class, "diffVersion");

        int pubVersionInt = 0;
        int readerVersionInt = 0;
        // A publication without a version never triggers the warning.
        if (pubVersion == null || pubVersion.isEmpty())   return false;

            pubVersionInt = versionsFromString(pubVersion);
            readerVersionInt = versionsFromString(readerVersion);

            // Only a reader encoding strictly below the publication's warns: reader 2.9
            // (200009000) against publication 3.0 (300000000) warns, while equal versions do not.
            return readerVersionInt < pubVersionInt;

    }

    private static int versionsFromString(String versionString) {
        TMLog.ed(VersionUtil.class, "versionsFromString");

        String[] versions = new String[1];
        // Anything after the first hyphen is dropped, so 3.2-beta is read as 3.2.
        if (versionString.contains("-")) {
            versions = versionString.split("-");
        } else {
            versions[0] = versionString;
        }
        String[] versionParts = versions[0].split("\\.");
        if (versionParts.length >= 2) {
            // Major and minor are each multiplied by 1000, zero-padded to four and five digits and
            // concatenated: "3.2.1" becomes "3000" + "02000" = 300002000, with the patch ignored,
            // and "3.10" gives 300010000, below "4.0" (400000000).
            // Fewer than two parts gives -1. Non-numeric parts, or a result beyond int range,
            // throw NumberFormatException.
            String majorS = String.format("%04d", (Integer.parseInt(versionParts[0]) * 1000));
            String minorS = String.format("%05d", (Integer.parseInt(versionParts[1]) * 1000));
            return Integer.parseInt(majorS + minorS);
        } else {
            // A one-part string encodes as -1, so a one-part reader version counts as older than a
            // two-part publication version such as 1.0.
            return -1;
        }
    }

    public static boolean isShowing() {
        // True only while the last dialog is still on screen.
        return versionDialog != null && versionDialog.isShowing();
    }

    public static void resetDidShow() {
        TMLog.ed(VersionUtil.class, "resetDidShow");

        didShow = false;
        if (versionDialog != null) versionDialog.dismiss();
    }

}
