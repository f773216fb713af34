package com.allalin.androidreader.model;

import android.content.Context;
import android.webkit.URLUtil;
import android.widget.RelativeLayout;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.UIBase.TMBuilder;
import com.allalin.androidreader.extra.TMLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base of every positioned publication element. Geometry is in publication units, already
 * multiplied by the xml type's multiplier by the parser; on screen it is multiplied by
 * ReaderApplication.scale.
 */
public class TwixlElement {
	private double mX, mY, mW, mH;
	private String mAnalyticsName = "";

	/**
	 * Only absolute http, https and file URLs count. A string without a scheme is not a web URL.
	 */
	public static boolean isValidWebUrl(String url) {
		TMLog.ed(TwixlElement.class, "isValidWebUrl");
		return url != null && (URLUtil.isNetworkUrl(url) || URLUtil.isFileUrl(url));
	}

	/**
	 * Tests that a publication-relative file is there: an asset under "magazine/" for magazine
	 * apps, otherwise the file FileLocator resolves.
	 */
	protected static boolean fileExists(Context context, String path) {
		TMLog.ed(TwixlElement.class, "fileExists");
		if (path == null || path.length() == 0) {
			return false;
		}
		if (ReaderApplication.appType == Publication.Type.magazine) {
			Context ctx = (context != null) ? context : ReaderApplication.getAppContext();
			try {
				InputStream is = ctx.getAssets().open("magazine/" + path);
				is.close();
				return true;
			} catch (IOException e) {
				TMLog.d(TwixlElement.class, "Missing asset magazine/" + path);
				return false;
			}
		}
		File file = FileLocator.getPathForUrl(path);
		return file != null && file.exists();
	}

	/**
	 * True when the element has an area; a missing or zero width or height leaves it without one.
	 */
	protected boolean hasSize() {
		return mW > 0 && mH > 0;
	}

	/**
	 * Layout parameters for the interactive container: position and size scaled to the screen,
	 * with width and height kept at 1 px or more so that 0 never turns into MATCH_PARENT or
	 * WRAP_CONTENT.
	 */
	public RelativeLayout.LayoutParams getAboveZeroLayoutParams() {
		TMLog.ed(getClass(), "getAboveZeroLayoutParams");
		double scale = ReaderApplication.scale;
		int w = Math.max(1, (int) Math.round(mW * scale));
		int h = Math.max(1, (int) Math.round(mH * scale));
		boolean defaultPage = !"long".equals(ReaderApplication.currentArticleType);
		return TMBuilder.getRelativeParam((int) Math.round(mX * scale), (int) Math.round(mY * scale), w, h, defaultPage);
	}

	public double getX() {
		return mX;
	}

	public void setX(double x) {
		mX = x;
	}

	public double getY() {
		return mY;
	}

	public void setY(double y) {
		mY = y;
	}

	public double getW() {
		return mW;
	}

	public void setW(double w) {
		mW = w;
	}

	public double getH() {
		return mH;
	}

	public void setH(double h) {
		mH = h;
	}

	public String getAnalyticsName() {
		return mAnalyticsName;
	}

	public void setAnalyticsName(String analyticsName) {
		mAnalyticsName = (analyticsName == null) ? "" : analyticsName;
	}
}
