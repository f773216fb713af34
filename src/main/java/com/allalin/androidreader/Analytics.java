package com.allalin.androidreader;

import android.text.TextUtils;

import com.allalin.androidreader.extra.TMLog;

/**
 * Analytics hook. No analytics service is configured in this app, so page views are logged.
 */
public class Analytics {

	public static void trackPageView(boolean isPage, String... labels) {
		TMLog.i(Analytics.class, (isPage ? "page " : "event ") + TextUtils.join("/", labels));
	}
}
