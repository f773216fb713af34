package com.allalin.androidreader.extra;

import android.util.Log;

/**
 * Logging helper. Method-entry traces (ed) run on hot paths and are only written when the
 * "TMLog" tag is loggable at VERBOSE.
 */
public class TMLog {

	private static final String TAG = "TMLog";

	public static void ed(Class<?> c, String method) {
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(c.getSimpleName(), method);
		}
	}

	public static void d(Class<?> c, String message) {
		Log.d(c.getSimpleName(), String.valueOf(message));
	}

	public static void i(Class<?> c, String message) {
		Log.i(c.getSimpleName(), String.valueOf(message));
	}

	public static void w(Class<?> c, String message) {
		Log.w(c.getSimpleName(), String.valueOf(message));
	}

	public static void e(Class<?> c, String message) {
		Log.e(c.getSimpleName(), String.valueOf(message));
	}

	public static void e(Class<?> c, Throwable t) {
		Log.e(c.getSimpleName(), t == null ? "unknown error" : String.valueOf(t.getMessage()), t);
	}

	public static void e(Class<?> c, String message, Throwable t) {
		Log.e(c.getSimpleName(), String.valueOf(message), t);
	}
}
