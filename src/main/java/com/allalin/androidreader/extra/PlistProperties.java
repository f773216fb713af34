/*
 * Every getter goes through one shared lookup in ReaderApplication.properties and always returns a
 * string, never null. Only the key name differs between getters.
 */
package com.allalin.androidreader.extra;

import com.allalin.androidreader.ReaderApplication;

/**
 * Typed access to the settings read from settings.plist. Each getter reads the key named after
 * it and returns "" when the key is absent.
 */
public class PlistProperties {

	/**
	 * A null value counts the same as an absent key. Anything else is turned into text with
	 * String.valueOf, so a number or a boolean comes back in its string form.
	 */
	private static String get(String key) {
		Object value = ReaderApplication.properties.get(key);
		return value == null ? "" : String.valueOf(value);
	}

	/**
	 * An unset key gives "" rather than null, so callers should test for an empty string, not for
	 * null.
	 */
	public static String getServerUrl() {
		return get("serverUrl");
	}

	public static String getAppKey() {
		return get("appKey");
	}

	public static String getPublicKey() {
		return get("publicKey");
	}

	public static String getEntitlementsUrl() {
		return get("entitlementsUrl");
	}

	public static String getEntitlementsUrlStyle() {
		return get("entitlementsUrlStyle");
	}

	public static String getAppVersion() {
		return get("appVersion");
	}

	public static String getTwixlPublisherVersion() {
		return get("twixlPublisherVersion");
	}

	public static String getTwixlPublisherBuild() {
		return get("twixlPublisherBuild");
	}

	public static String getTwixlUuid() {
		return get("twixlUuid");
	}

	public static String getNavigationBarBackgroundColor() {
		return get("navigationBarBackgroundColor");
	}

	public static String getNavigationBarForegroundColor() {
		return get("navigationBarForegroundColor");
	}
}
