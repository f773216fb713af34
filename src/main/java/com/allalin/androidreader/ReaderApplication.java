package com.allalin.androidreader;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;

import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Publication;

import java.util.HashMap;
import java.util.Map;

/**
 * The application: holds the reader's global state, shared by the reader and the kiosk.
 */
public class ReaderApplication extends Application {

	private static Context mContext;

	/** The settings read from settings.plist (Util.readPlist). */
	public static Map<String, Object> properties = new HashMap<String, Object>();
	public static Publication.Type appType = Publication.Type.magazine;

	/** Screen size in px for the current orientation. */
	public static double width;
	public static double height;
	public static double scale = 1;
	public static double offsetX;
	public static double offsetY;

	public static int currentArticle = 0;
	public static String currentArticleType = "default";
	/** article index to the index of its current page */
	public static Map<Integer, Integer> articlemap = new HashMap<Integer, Integer>();
	public static int previousItem = 0;
	public static boolean showAnoyingScreen = false;

	/** The open kiosk publication's folder below the kiosk root, e.g. "12/publication/". */
	public static String subPath = "";
	public static String productTitle;
	public static TwixlReaderAndroidActivity readeractivity;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
	}

	public static Context getAppContext() {
		return mContext;
	}

	public static void setWidthHeight(Activity activity) {
		TMLog.ed(ReaderApplication.class, "setWidthHeight");
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		width = metrics.widthPixels;
		height = metrics.heightPixels;
	}

	public static int getCurrentPagePosition() {
		Integer position = articlemap.get(currentArticle);
		return position == null ? 0 : position;
	}
}
