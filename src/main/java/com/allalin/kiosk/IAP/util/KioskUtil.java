package com.allalin.kiosk.IAP.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.allalin.androidreader.extra.TMLog;
import com.allalin.kiosk.IAP.model.Product;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Static helpers of the kiosk: SKU lists, the values kept in preferences (install date, entitlement
 * token, selected category, device name), the zip password hash and recursive delete.
 */
public class KioskUtil {
	// DeviceUtil.getUUID keeps the uuid and the install date here
	private static final String UUID_DB = "UUID_DB";
	private static final String KIOSK_DB = "KIOSK_DB";

	/**
	 * A copy: callers remove products from the map while walking this list.
	 */
	public static List<String> skusFromProducts(Map<String, Product> products) {
		TMLog.ed(KioskUtil.class, "skusFromProducts");
		return new ArrayList<String>(products.keySet());
	}

	public static HashSet<String> skusFromProductsAsSet(Map<String, Product> products) {
		TMLog.ed(KioskUtil.class, "skusFromProductsAsSet");
		return new HashSet<String>(products.keySet());
	}

	/**
	 * Install date in seconds, stored by DeviceUtil.getUUID when it creates the uuid.
	 */
	public static long getInstallDate(Context c) {
		TMLog.ed(KioskUtil.class, "getInstallDate");
		return c.getSharedPreferences(UUID_DB, Context.MODE_PRIVATE).getLong("install_date", 0);
	}

	public static String getEntitlementsToken(Context c) {
		TMLog.ed(KioskUtil.class, "getEntitlementsToken");
		return prefs(c).getString("entitlement_token", "");
	}

	public static void setEntitlementsToken(Context c, String token) {
		TMLog.ed(KioskUtil.class, "setEntitlementsToken");
		prefs(c).edit().putString("entitlement_token", token).commit();
	}

	/**
	 * Read from the inventory's background thread, so it reads preferences, never views.
	 */
	public static String getSelectedCategory(Context c) {
		TMLog.ed(KioskUtil.class, "getSelectedCategory");
		return prefs(c).getString("selected_category", "");
	}

	public static void setSelectedCategory(Context c, String category) {
		TMLog.ed(KioskUtil.class, "setSelectedCategory");
		prefs(c).edit().putString("selected_category", category).commit();
	}

	/**
	 * The name given in the test device dialog, the device model until one is given.
	 */
	public static String getDeviceName(Context c) {
		TMLog.ed(KioskUtil.class, "getDeviceName");
		return prefs(c).getString("device_name", Build.MODEL);
	}

	public static void setDeviceName(Context c, String name) {
		TMLog.ed(KioskUtil.class, "setDeviceName");
		prefs(c).edit().putString("device_name", name).commit();
	}

	/**
	 * SHA-1 of the UTF-8 bytes, as 40 lower-case hex digits.
	 */
	public static String sha1Hash(String text) throws Exception {
		TMLog.ed(KioskUtil.class, "sha1Hash");
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder();
		for (byte b : digest) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	public static void deleteRecursive(File fileOrDirectory) {
		TMLog.ed(KioskUtil.class, "deleteRecursive");
		File[] children = fileOrDirectory.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursive(child);
			}
		}
		fileOrDirectory.delete();
	}

	private static SharedPreferences prefs(Context c) {
		return c.getSharedPreferences(KIOSK_DB, Context.MODE_PRIVATE);
	}
}
