package com.allalin.kiosk.entitlements;

import android.net.Uri;

import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;

/**
 * URLs of the publisher's entitlements server (settings entitlementsUrl). Style "path" puts the
 * action in the path (base/action?name=value); any other style uses base?do=action&name=value.
 */
public class EntitlementsUtil {

	public static String urlForAction(String action) {
		TMLog.ed(EntitlementsUtil.class, "urlForAction");
		String base = PlistProperties.getEntitlementsUrl();
		if ("path".equals(PlistProperties.getEntitlementsUrlStyle())) {
			return (base.endsWith("/") ? base : base + "/") + action;
		}
		return base + (base.contains("?") ? "&" : "?") + "do=" + Uri.encode(action);
	}

	public static String urlForAction(String action, String name, String value) {
		TMLog.ed(EntitlementsUtil.class, "urlForAction");
		String url = urlForAction(action);
		return url + (url.contains("?") ? "&" : "?") + Uri.encode(name) + "=" + Uri.encode(value);
	}
}
