/*
 * Static helpers shared by the reader: turning hex colour strings into ARGB ints, testing for a
 * connected Wi-Fi or mobile network, loading settings into ReaderApplication.properties, locking
 * and releasing screen orientation, hit-testing taps against rectangles, choosing a page list for
 * the current orientation, seeding the article map and showing an expiry dialog. The class holds
 * no fields; its methods read and write static fields of ReaderApplication and
 * TwixlReaderAndroidActivity, such as properties, scale, offsets, isPortrait and articlemap.
 * getProperty reads the map that readPlist fills. lockRotation pairs with
 * resetSensorToOrientation, which hands orientation back to the sensor.
 */
package com.allalin.androidreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.allalin.androidreader.extra.Resource;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Article;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.model.Properties;
import com.allalin.androidreader.tasks.SettingsPlistHandler;

import java.util.ArrayList;
import java.util.Date;

public class Util {

    /**
     * c is a hex colour without the leading '#'. Its own alpha is dropped and replaced by 255 ×
     * opacity, truncated, so "FF0000" with 0.5 gives alpha 127 on pure red. Any parse failure
     * yields fully transparent 0.
     */
    public static int getColorFromStringWithOpacity(String c, double opacity) {
        TMLog.ed(Util.class, "getColorFromStringWithOpacity");
        int color;
        int r;
        int g;
        int b;

        try {
            final int parsedColor = Color.parseColor("#" + c);
            r = Color.red(parsedColor);
            g = Color.green(parsedColor);
            b = Color.blue(parsedColor);
            color = Color.argb((int) (255 * opacity), r, g, b);
        } catch (Exception e) {
            TMLog.e(Util.class, "Error when getting color from string " + c);
            e.printStackTrace();
            // Transparent the object, and invisible.
            color = Color.argb(0, 0, 0, 0);
        }
        return color;
    }

    public static boolean hasNetworkConnection(Context c) {
        TMLog.ed(Util.class, "hasNetworkConnection");
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;

        // Returns true if any network whose type name is WIFI or MOBILE (case ignored) is
        // connected; networks of other type names never count.
        final ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI")) {
                if (ni.isConnected()) {
                    haveConnectedWifi = true;
                }
            }
            if (ni.getTypeName().equalsIgnoreCase("MOBILE")) {
                if (ni.isConnected()) {
                    haveConnectedMobile = true;
                }
            }
        }
        return haveConnectedWifi || haveConnectedMobile;
    }

    /**
     * Replaces the whole properties map with the parsed settings. Any exception, from parsing or
     * from the URL handling below, is logged and swallowed.
     */
    public static void readPlist(Context mContext) {
        TMLog.ed(Util.class, "readPlist");
        try {
            final SettingsPlistHandler settingsPlistHandler = new SettingsPlistHandler(mContext);
            ReaderApplication.properties = settingsPlistHandler.get();

            // An entitlements URL on the platform host is moved from http to https and written
            // back. Any https URL on that host then gets entitlementsUrlStyle set to path.
            if (ReaderApplication.properties.containsKey("entitlementsUrl")) {
                String entitlementsUrl = (String) ReaderApplication.properties.get("entitlementsUrl");
                if (entitlementsUrl.startsWith("http://platform.reader.example/")) {
                    entitlementsUrl = entitlementsUrl.replaceAll("http://platform.reader.example/", "https://platform.reader.example/");
                    ReaderApplication.properties.put("entitlementsUrl", entitlementsUrl);
                }

                if (getProperty("entitlementsUrl").startsWith("https://platform.reader.example/")) {
                    ReaderApplication.properties.put("entitlementsUrlStyle", "path");
                }
            }
        } catch (Exception e) {
            TMLog.e(Util.class, "XmlParseException in Plist " + e.getMessage());
        }

    }

    /**
     * Returns the empty string, not null, when the key is absent.
     */
    public static String getProperty(String key) {
        TMLog.ed(Util.class, "getProperty");
        String propertyString = "";

        if (ReaderApplication.properties.containsKey(key)) {
            propertyString = (String) ReaderApplication.properties.get(key);
        }

        return propertyString;
    }

    /**
     * Pins the activity to its current orientation. rotation and defaultrot are read from the same
     * display, so they hold the same value; the remaps below depend on that value together with
     * isPortrait.
     */
    public static void lockRotation(Activity activity) {
        int rotation;
        TMLog.ed(Util.class, "lockRotation");
        // Get screen rotation
        final Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        rotation = display.getRotation();

        int defaultrot = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        // In portrait with rotation 0 or 180, the rotation is remapped: 0 becomes 270 (PORTRAIT) and
        // 180 becomes 90 (REVERSE_PORTRAIT).
        if ((defaultrot == Surface.ROTATION_0 || defaultrot == Surface.ROTATION_180) && TwixlReaderAndroidActivity.isPortrait) {
            if (rotation == Surface.ROTATION_0)
                rotation = Surface.ROTATION_270;
            else
                rotation = Surface.ROTATION_90;
        }
        // In landscape with rotation 90 or 270, the rotation is remapped: 90 becomes 0 (LANDSCAPE)
        // and 270 becomes 180 (REVERSE_LANDSCAPE).
        if ((defaultrot == Surface.ROTATION_90 || defaultrot == Surface.ROTATION_270) && !TwixlReaderAndroidActivity.isPortrait) {
            if (rotation == Surface.ROTATION_90)
                rotation = Surface.ROTATION_0;
            else
                rotation = Surface.ROTATION_180;
        }

        // Final mapping: 0 locks landscape, 270 portrait, 90 reverse portrait and 180 reverse
        // landscape. For example, rotation 0 with isPortrait true was remapped to 270 and locks
        // portrait, while rotation 0 in landscape stays 0 and locks landscape.
        if (rotation == Surface.ROTATION_0) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (Surface.ROTATION_270 == rotation) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (Surface.ROTATION_90 == rotation) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        } else if (Surface.ROTATION_180 == rotation) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        }

    }

    /**
     * Bounds are strict, so the edges miss: with areax 10 and w 20, x 10 and x 30 miss while x 15
     * hits. Height is passed before width.
     */
    public static boolean tapAreaCheck(double x, double y, double areax, double areay, double h, double w) {
        TMLog.ed(Util.class, "tapAreaCheck");
        return x > areax && x < (areax + w) && y > areay && y < (areay + h);
    }

    /**
     * Scales the area by ReaderApplication.scale and, when hasOffset is set, shifts it by offsetX
     * and offsetY. For example, scale 2, offsetX 5 and areax 10 give left 25, or 20 without the
     * offset.
     */
    public static boolean tapAreaCheckWithScale(double x, double y, double areax, double areay, double h, double w, boolean hasOffset) {
        TMLog.ed(Util.class, "tapAreaCheckWithScale");
        double left;
        double top;

        if (hasOffset) {
            left = ReaderApplication.offsetX + (ReaderApplication.scale * areax);
            top = ReaderApplication.offsetY + (ReaderApplication.scale * areay);
        } else {
            left = areax * ReaderApplication.scale;
            top = areay * ReaderApplication.scale;
        }

        h = h * ReaderApplication.scale;
        w = w * ReaderApplication.scale;

        return x > left && x < (left + w) && y > top && y < (top + h);
    }

    /**
     * Prefers the page list for the current orientation and falls back to the other list when it
     * is null; if both are null, it returns null.
     */
    public static ArrayList<Page> getCorrectPages(Article art) {
        TMLog.ed(Util.class, "getCorrectPages");
        return TwixlReaderAndroidActivity.isPortrait ?
                (art.getPortpages() == null ? art.getLandpages() : art.getPortpages()) :
                (art.getLandpages() == null ? art.getPortpages() : art.getLandpages());
    }

    /**
     * Releases the lock set by lockRotation. A portrait or landscape setting keeps the sensor
     * within that orientation, any other value allows full sensor rotation, and width and height
     * are then recomputed.
     */
    public static void resetSensorToOrientation(TwixlReaderAndroidActivity activity) {
        TMLog.ed(Util.class, "resetSensorToOrientation");
        if (TwixlReaderAndroidActivity.publicationsettings.getBothOrientations().equals("portrait"))
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        else if (TwixlReaderAndroidActivity.publicationsettings.getBothOrientations().equals("landscape"))
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        else
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

        ReaderApplication.setWidthHeight(activity);
    }

    /**
     * Maps each article index from 0 to size−1 to 0, overwriting earlier values for those keys;
     * keys at or above the size are left as they are.
     */
    public static void createEmptyHashMap() {
        TMLog.ed(Util.class, "createEmptyHashMap");
        int articlelength = TwixlReaderAndroidActivity.articles.size();
        for (int i = 0; i < articlelength; i++) {
            ReaderApplication.articlemap.put(i, 0);
        }
    }

    /**
     * The expiry date comes from a new Properties object. A date strictly before now sets
     * showAnoyingScreen and shows a non-cancelable dialog whose Ok button finishes the activity.
     */
    public static boolean isPublicationExpired(final TwixlReaderAndroidActivity activity) {
        TMLog.ed(Util.class, "isPublicationExpired");
        boolean expired = false;
        Properties properties = new Properties();
        final Date expireDate = properties.getExpiryDate();
        if (expireDate != null && expireDate.before(new Date())) {
            ReaderApplication.showAnoyingScreen = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            String expiredstring = activity.getString(Resource.getStringInt(activity, "publicationexpired"));
            builder.setMessage(expiredstring)
                    .setCancelable(false)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            activity.finish();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
            // Returns true at once, while the dialog is still showing; the method does not wait
            // for Ok.
            expired = true;
        }
        return expired;

    }
}
