package com.allalin.androidreader.model;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.extra.TMLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Publication settings from settings.plist, read from ReaderApplication.properties.
 */
public class Properties {
	public static final String SCROLLER_BACKGROUND = "scrollerBackground";
	public static final String EXPIRY_DATE = "expiryDate";

	/**
	 * Colour behind the pages, RRGGBB without "#"; "" when not set.
	 */
	public String getScrollerBackground() {
		TMLog.ed(getClass(), "getScrollerBackground");
		Object value = get(SCROLLER_BACKGROUND);
		return (value == null) ? "" : String.valueOf(value);
	}

	/**
	 * The date after which the publication no longer opens, or null when there is none. A plist
	 * date arrives as a Date, or as text in the plist format (2030-12-31T00:00:00Z) or as a day
	 * (2030-12-31), both read as UTC.
	 */
	public Date getExpiryDate() {
		TMLog.ed(getClass(), "getExpiryDate");
		Object value = get(EXPIRY_DATE);
		if (value instanceof Date) {
			return (Date) value;
		}
		if (value == null || String.valueOf(value).trim().length() == 0) {
			return null;
		}
		String text = String.valueOf(value).trim();
		String[] patterns = { "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd" };
		for (String pattern : patterns) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			format.setLenient(false);
			try {
				return format.parse(text);
			} catch (ParseException e) {
				// try the next pattern
			}
		}
		TMLog.e(getClass(), "Unreadable expiryDate " + text);
		return null;
	}

	private static Object get(String key) {
		Map<String, ?> properties = ReaderApplication.properties;
		return (properties == null) ? null : properties.get(key);
	}
}
